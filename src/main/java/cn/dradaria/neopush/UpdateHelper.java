/*
 * Handles the type-99 push message by sending an update-check broadcast after a random delay of up
 * to 30 minutes. The broadcast goes out only when the installed neopush package has a version code
 * from 119 to 155. Parsing runs on a new thread and the delay on the main looper, so the broadcast
 * is sent from the main thread.
 */
package cn.dradaria.neopush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import cn.dradaria.neopush.commons.PushLog;

import org.json.JSONObject;

public class UpdateHelper {

    public static void handlePassthroughMessage(final String message, final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushLog.infoTag("wren", "handlePassthroughMessage=" + message);
                    JSONObject json = new JSONObject(message);
                    // Types other than 99, including a missing type, which reads as 0, are
                    // ignored.
                    int type = json.optInt("type");
                    if (type == 99) {

                        Handler handler = new Handler(context.getMainLooper());
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                sendUpdateBroadcast(context);
                            }
                        }, (long) (Math.random() * 30 * 60 * 1000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    // get packagename version;
    private static int getVersionCode(Context c, String pkgName) {
        // Stays 0 when the package isn't installed, which is below 119, so no broadcast is sent.
        int vs = 0;
        PackageManager pkgManager = c.getPackageManager();
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
            vs = pkgInfo.versionCode;
            PushLog.infoTag("kestrel", "neopush packageinfo  " + pkgInfo.versionCode + "   "
                + pkgInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vs;
    }

    /**
     * neopush update broadcast.
     */
    private static void sendUpdateBroadcast(Context context) {
        if (context != null) {
            int version1 = getVersionCode(context, "cn.dradaria.neopush");
            // version code between 119 and 155 (included)
            if (version1 <= 155 && version1 >= 119) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("cn.dradaria.neopush.CHECK_UPDATE");
                    PushLog.infoTag("kestrel", "kestrel have send update broadcast");
                    if (getVersionCode(context, "cn.dradaria.neopush") >= 124) {
                        Uri uri = Uri.parse("package://");
                        intent.setData(uri);
                    }
                    // Any failure while building or sending the intent is swallowed, so a failed
                    // broadcast leaves no trace in the log.
                    context.sendBroadcast(intent);
                } catch (Exception ex) {
                    // do nothing.
                }
            }
        }

    }

}
