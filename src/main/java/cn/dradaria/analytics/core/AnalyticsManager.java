/*
 * Singleton that picks a DataHandler in init and forwards report lists and white-sheet fetches to
 * it. init must run first: until it does, or if the factory returns null, reportList and
 * fetchWhiteSheet do nothing. When the handler is a BinderDataHandler, init gives it a new
 * single-thread executor, so its sends run one at a time off the caller's thread.
 */
package cn.dradaria.analytics.core;

import android.content.Context;
import android.os.Handler;

import cn.dradaria.analytics.callback.DataHandler;
import cn.dradaria.analytics.callback.ResultCallback;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static AnalyticsManager instance = new AnalyticsManager();

    private DataHandler dataHandler = null;
    private Handler handler = null;

    private Context context = null;

    private ExecutorService executor = null;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void init(final Context context) {

        this.context = context;
        this.dataHandler = HandlerFactory.createHandler(this.context);
        if (this.dataHandler != null) {
            this.dataHandler.attach(this.dataHandler, this.handler);
            if (this.dataHandler instanceof BinderDataHandler) {
                // One worker thread keeps the queued sends in the order they were submitted.
                executor = Executors.newSingleThreadExecutor();
                ((BinderDataHandler) dataHandler).setExecutor(executor);
            }
        }
    }

    public void reportList(Context context, List<String> reports) {
        if (this.dataHandler != null) {
            this.dataHandler.onAppLaunch(context, reports);
        }
    }

    public void fetchWhiteSheet(final Context context, final ResultCallback resp){
        if(this.dataHandler != null){
            this.dataHandler.fetchWhiteSheet(context,resp);
        }
    }
}
