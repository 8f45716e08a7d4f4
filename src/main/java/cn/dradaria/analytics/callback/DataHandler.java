package cn.dradaria.analytics.callback;

import android.content.Context;
import android.os.Handler;

import java.util.List;

/**
 * All DataHandlers  have these methods for reporting and consuming data.
 */
public interface DataHandler {

    /**
     * Receives a batch of report strings; implementations decide whether and how they are
     * forwarded.
     */
    void onAppLaunch(Context context, List<String>  reports);

    /**
     * Links this handler to the next one in the chain and to the handler used for white-sheet
     * results.
     */
    void attach(DataHandler next, Handler whiteSheetHandler);

    void fetchWhiteSheet(Context context, ResultCallback resp);

}
