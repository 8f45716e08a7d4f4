/*
 * Sends report lists and white-sheet requests to the traffic control service through
 * TrafficControlManager, off the caller's thread. onAppLaunch and fetchWhiteSheet each create the
 * DataDispatcher on first use, rebind it to the current executor and this handler, and hand it the
 * work. The dispatcher's task then calls back into sendAppInfo or sendSessionData. setExecutor
 * must be called before either entry point, because the dispatcher submits its task to the
 * executor it was given. Both send methods are synchronized, so they never overlap on one
 * instance.
 */
package cn.dradaria.analytics.core;

import android.content.Context;
import android.os.Bundle;

import cn.dradaria.analytics.callback.ResultCallback;
import cn.dradaria.analytics.util.DeviceInfo;
import cn.dradaria.analytics.util.Logger;
import cn.dradaria.analytics.util.ReportBatcher;
import cn.dradaria.analytics.util.ReportBundles;
import cn.dradaria.trafficcontrol.bean.ReportInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BinderDataHandler extends BaseDataHandler {

    private ExecutorService executor = null;
    /**
     * dispatch data to binder
     */
    private DataDispatcher dispatcher = null;
    /**
     * Adjusted timestamp of the latest onAppLaunch. It is written on the caller's thread and read
     * in the success log on the send path.
     */
    protected long lastSessionTime = 0;

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void fetchWhiteSheet(Context context, ResultCallback resp) {

        if(dispatcher == null){
            dispatcher = new DataDispatcher();
        }

        // init runs on every call, not once, so the dispatcher picks up an executor that was set
        // after it was created.
        dispatcher.init(executor,this);
        dispatcher.dispatchCallback(context,resp);
    }

    @Override
    public void onAppLaunch(Context context, List<String> reports) {

        long start = System.currentTimeMillis();
        long time = DeviceInfo.adjustTimestamp(start);
        lastSessionTime = time;

        if(dispatcher == null){
            dispatcher = new DataDispatcher();
        }

        dispatcher.init(executor,this);
        dispatcher.dispatchList(context,time,reports);

        long end = System.currentTimeMillis();
        // The logged cost covers only the scheduling, because the send itself runs later on the
        // executor.
        Logger.debugTagged("BinderDataHandler","BinderDataHandler onAppLaunch COST time:"+(end-start));
    }

    @Override
    public synchronized long sendAppInfo(Context context, List<String> reports) {
        // Each batch becomes its own bundle and its own request, so the loop sends
        // listGroup.size() requests.
        ArrayList<ArrayList<ReportInfoBean>> listGroup = ReportBatcher.buildReportBatches(context, reports);
        for(int i = 0;i < listGroup.size();i++){
            Bundle bundle = ReportBundles.createReportBundle(context, listGroup.get(i));
              TrafficControlManager.getInstance(context).sendBundle(bundle, new ResultCallback() {
                @Override
                public void onSuccess(Bundle bundle) {
                    Logger.errorTagged("BinderDataHandler","send AppInfoBean to trafficcontrol success, sServerTimeOffset:" + AnalyticsConfig.serverTimeOffset);
                    if(dispatcher != null){
                        Logger.debugTagged("BinderDataHandler",
                                "now I will deal session event crash,this is the first time to send session,event,crash to trafficcontrol:"+lastSessionTime);
                    }

                }

                @Override
                public void onError(int responseCode) {
                }

                @Override
                public void onComplete() {

                }
            });
        }
        // Returns 0 without waiting for or checking any callback result.
        return 0L;
    }

    public synchronized void sendSessionData(Context context, ResultCallback callback){
        Bundle data = ReportBundles.createWhiteSheetBundle();
        TrafficControlManager.getInstance(context).sendBundle(data,callback);
    }
}
