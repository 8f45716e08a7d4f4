/*
 * Lazily created singleton that wraps one TrafficServiceConnector bound to the application
 * context. sendBundle picks a task class from the bundle's "type" key: the four known request
 * types become TransferTask, and any other value becomes AsyncTransferTask. The task is then
 * passed to the connector. setPushMode and setSendEnabled hand their flags straight to the
 * connector, so they affect every later send.
 */
package cn.dradaria.analytics.core;

import android.content.Context;
import android.os.Bundle;

import cn.dradaria.analytics.callback.ResultCallback;
import cn.dradaria.analytics.util.Logger;
import cn.dradaria.trafficcontrol.client.TrafficServiceConnector;
import cn.dradaria.trafficcontrol.task.AsyncTransferTask;
import cn.dradaria.trafficcontrol.task.RequestTask;
import cn.dradaria.trafficcontrol.task.TransferTask;

public class TrafficControlManager {

    private static final String TAG = TrafficControlManager.class.getSimpleName();

    private static TrafficControlManager instance = null;

    private TrafficServiceConnector client = null;

    private Context appContext = null;

    private TrafficControlManager(Context context) {
        this.appContext = context.getApplicationContext();
        client = new TrafficServiceConnector(appContext);
    }

    /**
     * Once the instance exists, later calls ignore the context they pass.
     */
    public static TrafficControlManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TrafficControlManager.class) {
                instance = new TrafficControlManager(context);
            }
        }
        return instance;
    }

    public void sendBundle(Bundle bundle, ResultCallback resp) {
        // A null bundle is dropped, and resp is never called.
        if (bundle != null) {
            RequestTask task = null;
            String type = bundle.getString("type");
            Logger.debugTagged(TAG, "send data type:" + type);
            if ("appInfoData".equals(type)) {
                task = new TransferTask(bundle, resp);
            } else if ("fetchReportStrategy".equals(type)) {
                task = new TransferTask(bundle, resp);
            } else if ("fetchSystemTime".equals(type)) {
                task = new TransferTask(bundle, resp);
            } else if ("fetchWhiteSheet".equals(type)) {
                task = new TransferTask(bundle, resp);
            } else {
                task = new AsyncTransferTask(bundle, resp);
            }
            // A true result from sendRequest means the service is dead; resp, if present, then
            // gets onError(-1).
            boolean isServiceDie = client.sendRequest(task);
            if (isServiceDie && resp != null) {
                resp.onError(-1);
                Logger.errorTagged(TAG, "isServiceDie:" + isServiceDie + ",callback:" + resp);
            }
        }
    }

    public void setPushMode(boolean pushMode) {
        client.setPushMode(pushMode);
    }

    public void setSendEnabled(boolean enable) {
        // The send flag is passed on as the connector's setAsUser value.
        client.setAsUser(enable);
    }
}
