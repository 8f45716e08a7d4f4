/*
 * Chooses the DataHandler from what is installed on the device. If the push service is installed,
 * the ROM check passes and transfer to it is allowed, the traffic control connection is switched
 * into push mode. Otherwise, if the traffic control service passes the same three kinds of check,
 * the connection is set to non-push mode. Both cases return a BinderDataHandler; when neither
 * passes, the method returns null and reporting stays off. Each branch logs how long the checks
 * took.
 */
package cn.dradaria.analytics.core;

import android.content.Context;

import cn.dradaria.analytics.callback.DataHandler;
import cn.dradaria.analytics.util.DeviceInfo;
import cn.dradaria.analytics.util.Logger;

public class HandlerFactory {

    private static final String TAG = HandlerFactory.class.getSimpleName();

    public static DataHandler createHandler(Context context) {

        long time = System.currentTimeMillis();
        DataHandler dataHandler = null;
        if (DeviceInfo.isNeoPushInstalled(context)
                && DeviceInfo.isNubiaRom(context)
                && DeviceInfo.canTransferToNeoPush(context)) {

            long end = System.currentTimeMillis();
            Logger.infoTagged(TAG, "send push:" + (end - time));
            TrafficControlManager.getInstance(context).setPushMode(true);
            dataHandler = new BinderDataHandler();

        } else if (DeviceInfo.isTrafficControlInstalled(context)
                && DeviceInfo.isNubiaRom(context)
                && DeviceInfo.canTransferToTrafficControl(context)) {

            long end = System.currentTimeMillis();
            Logger.infoTagged(TAG, "Use BinderDataHandler COST time:" + (end - time));
            TrafficControlManager.getInstance(context).setPushMode(false);
            dataHandler = new BinderDataHandler();

        } else {

            /**
             * 当前不支持上报
             */
            long end = System.currentTimeMillis();
            Logger.infoTagged(TAG, "Use SdkDataHandler COST time:" + (end - time));
        }
        return dataHandler;
    }
}
