/*
 * Hands push messages to the host app's own PushMessageReceiver subclass without sending a
 * broadcast. Messages arrive as RECEIVE_MESSAGE intents handled on the IntentService worker
 * thread, or as AIDL handleMessage calls on the bound MessageBinder. Both paths build an intent
 * limited to this package and look up the matching broadcast receiver in the manifest. They then
 * instantiate its class by reflection and call onReceive directly with the application context.
 */
package cn.dradaria.neopush.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.service.aidl.IPushMessageHandler.IPushMessageHandlerStub;

import java.util.List;

public class PushMessageHandler extends IntentService {

    /**
     * One binder is created per service instance and returned for every bind.
     */
    MessageBinder binder = new MessageBinder();

    public PushMessageHandler() {
        super(PushMessageHandler.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        PushLog.infoTag("luzhi","PushMessageHandler onbind");
        return binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            PushLog.infoTag("luzhi", "PushMessageHandler onHandleIntent=" + getPackageName());
            // Null intents and other actions are ignored.
            if (intent != null && "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(intent.getAction())) {
                Intent newIntent = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
                newIntent.setPackage(getPackageName());

                // Above KITKAT the extras are copied before the receiver query; at or below KITKAT
                // they are copied only once a receiver is found, so the receiver sees them either
                // way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    newIntent.putExtras(intent);
                }

                List<ResolveInfo> infos = getPackageManager().queryBroadcastReceivers(newIntent, 32);

                // Only a receiver declared in this package is used
                ActivityInfo activityInfo = null;
                if (infos != null) {
                    for (ResolveInfo i : infos) {
                        activityInfo = i.activityInfo;

                        if (activityInfo != null && activityInfo.packageName.equals(getPackageName())) {
                            PushLog.info("PushMessageHandler hasActivityInfo");
                            break;
                        }
                        // Cleared for each non-matching entry, so after the loop activityInfo is
                        // non-null only when a receiver from this package was found, and the first
                        // such one wins.
                        activityInfo = null;
                    }
                }

                if (activityInfo != null) {
                    // The named class is built with its no-argument constructor; a class that is
                    // not a PushMessageReceiver or cannot be built throws, and the catch below
                    // only logs the message.
                    PushMessageReceiver receiver = (PushMessageReceiver) Class.forName(
                            activityInfo.name).newInstance();
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        newIntent.putExtras(intent);
                    }
                    // onReceive is called directly on this worker thread rather than through the
                    // system's broadcast delivery.
                    receiver.onReceive(getApplicationContext(), newIntent);
                }

            }
        } catch (Exception e) {
            PushLog.info("PushMessageHandler onHandleIntent=" + e.getMessage());
        }
    }

    private class MessageBinder extends IPushMessageHandlerStub {

        @Override
        public void handleMessage(long messageId, int messageType,int messageSubType, String packName, int resultCode,String topics,String reason) throws RemoteException {
            // The arguments are packed into a Bundle under fixed keys, then dispatched the same
            // way as an incoming intent in onHandleIntent.
            Intent newIntent = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
            Bundle b = new Bundle();
            b.putLong("message_id", messageId);
            b.putInt("message_type", messageType);
            b.putInt("message_sub_type", messageSubType);
            b.putString("package_name", packName);
            b.putInt("result_code", resultCode);
            b.putString("topics", topics);
            b.putString("reason", reason);

            newIntent.putExtras(b);

            try {
                PushLog.info("PushMessageHandler onHandleIntent=" + PushMessageHandler.this.getPackageName());
                if (newIntent != null && "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(newIntent.getAction())) {
                    Intent receiverIntent = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
                    receiverIntent.setPackage(PushMessageHandler.this.getPackageName());

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        receiverIntent.putExtras(newIntent);
                    }

                    List<ResolveInfo> infos = PushMessageHandler.this.getPackageManager()
                            .queryBroadcastReceivers(receiverIntent, 32);

                    ActivityInfo activityInfo = null;
                    if (infos != null) {
                        for (ResolveInfo i : infos) {
                            PushLog.info("resolve info " + i.resolvePackageName + " ");
                            activityInfo = i.activityInfo;

                            if (activityInfo != null
                                    && activityInfo.packageName.equals(PushMessageHandler.this.getPackageName())) {
                                PushLog.info("PushMessageHandler hasActivityInfo");
                                break;
                            }
                            activityInfo = null;
                        }
                    }

                    if (activityInfo != null) {
                        PushMessageReceiver receiver = (PushMessageReceiver) Class.forName(
                                activityInfo.name).newInstance();
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            receiverIntent.putExtras(newIntent);
                        }
                        // Runs on the thread that delivered the binder call, so the receiver's
                        // onReceive runs there too; exceptions are printed rather than passed back
                        // to the caller.
                        receiver.onReceive(PushMessageHandler.this.getApplicationContext(), receiverIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Always returns 162, the same constant PushCommands stores under the package-name key in
         * its commands.
         */
        @Override
        public int getState() throws RemoteException {
            return 162;
        }
    }



}
