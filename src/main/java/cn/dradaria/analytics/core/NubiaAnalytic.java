/*
 * Public entry point. initialize2 validates its arguments, stores the package name, app id, key
 * and channel in AnalyticsConfig, initializes AnalyticsManager on the first call only, and then
 * checks whether the traffic control or push service is reachable. If one is, it applies the send
 * flag and fetches the white sheet, and the result reaches the caller through TransferCallback. If
 * neither is, the callback gets false with an empty id at once. reportEvents relies on initialize2
 * having run.
 */
package cn.dradaria.analytics.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.analytics.callback.ResultCallback;
import cn.dradaria.analytics.util.DeviceInfo;
import cn.dradaria.analytics.util.Logger;
import cn.dradaria.trafficcontrol.ipc.TransferCallback;

import java.util.ArrayList;
import java.util.List;

public class NubiaAnalytic {

    /**
     * Guards AnalyticsManager.init, so later initialize2 calls only refresh the config fields and
     * repeat the check.
     */
    private static boolean initialized = false;

    public static void initialize2(Context context, String appId, String appKey,
                                   String channel, final TransferCallback callback, boolean enableSend) {

        if (context == null) {
            throw new IllegalArgumentException("initialize() context is null!");
        }

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(channel)) {
            throw new IllegalArgumentException("appID,appKey or channel is empty.");
        }

        // The application context outlives any Activity passed in, so it is the context the config
        // and the singletons keep.
        Context appContext = context.getApplicationContext();
        AnalyticsConfig.packageName = appContext.getPackageName();
        AnalyticsConfig.appId = appId;
        AnalyticsConfig.appKey = appKey;
        AnalyticsConfig.channel = channel;

        if (!initialized) {
            AnalyticsManager.getInstance().init(appContext);
        }

        initialized = true;

        checkAndStart(appContext, AnalyticsConfig.packageName, callback, enableSend);
    }

    public static void reportEvents(Context context, List<String> reports) {
        // Null and empty lists stop here and never reach a handler.
        if (reports == null || reports.size() == 0) {
            return;
        }
        AnalyticsManager.getInstance().reportList(context, reports);
    }

    private static void checkAndStart(final Context context, final String packageName, final TransferCallback callback, final boolean enableSend) {

        if ((DeviceInfo.isTrafficControlInstalled(context)
                && DeviceInfo.isNubiaRom(context)
                && DeviceInfo.canTransferToTrafficControl(context)) ||
                (DeviceInfo.isNeoPushInstalled(context)
                        && DeviceInfo.isNubiaRom(context)
                        && DeviceInfo.canTransferToNeoPush(context))) {

            TrafficControlManager.getInstance(context).setSendEnabled(enableSend);
            fetchWhiteSheet(context, packageName, callback);
        } else {
            // On this path the callback runs before initialize2 returns.
            callback.onResult(false, "");
        }

    }

    private static void fetchWhiteSheet(final Context context, final String packageName, final TransferCallback callback) {

        Logger.debugTagged("NubiaAnalytic", "fetchWhiteSheet");
        AnalyticsManager.getInstance().fetchWhiteSheet(context, new ResultCallback() {
            @Override
            public void onSuccess(Bundle bundle) {

                Logger.debugTagged("NubiaAnalytic", "fetchWhiteSheet onSuccess");
                // A null bundle gives true with an empty id, because no UUID can be read from it.
                if (bundle == null) {
                    callback.onResult(true, "");
                } else {
                    ArrayList<String> list = bundle.getStringArrayList("responseFetchWhiteSheet");
                    String id = bundle.getString("responseTrafficUUID");
                    Logger.debugTagged("NubiaAnalytic", "trafficUUID :" + id);
                    // Only a list that contains the package gives false with the id. A missing
                    // list, an empty list or a list without the package gives true. Example: for
                    // the list [a, b] and package b, the loop returns false at i = 1.
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Logger.debugTagged("NubiaAnalytic", "whiteSheet :" + i + ":key:" + list.get(i));
                            if (packageName.equals(list.get(i))) {
                                callback.onResult(false, id);
                                return;
                            }
                        }
                    } else {
                        Logger.debugTagged("NubiaAnalytic", "whiteSheet null");
                    }
                    callback.onResult(true, id);
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(int responseCode) {
                // Errors, including the -1 sent when the service is dead, give true with an empty
                // id.
                callback.onResult(true, "");
                Logger.debugTagged("NubiaAnalytic", "whitesheet error");
            }
        });
    }
}
