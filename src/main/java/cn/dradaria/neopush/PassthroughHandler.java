/*
 * Dispatches JSON push messages on a fresh background thread by their integer "type" field. Type 1
 * hands the content to WakeupConfiguration and 2 only logs it. Type 3 replaces the socket
 * manager's server list and reconnects, 4 and 5 schedule work on the main looper after a random
 * delay of up to 30 minutes, and -1 stops the push service and ends the process.
 * handleGetNewConfiguration handles type 1 only, reading it from the "response" object of an HTTP
 * result whose "code" is 0, and PushApplication.fetchConfiguration feeds it. JSON parsing failures
 * are printed and dropped, so a malformed message changes nothing.
 */
package cn.dradaria.neopush;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Process;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.DeviceInfo;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.NeoPushException;
import cn.dradaria.neopush.protocol.codec.ServerListResponse;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.strategy.WakeupConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class PassthroughHandler {

    /**
     * Returns at once because each message gets its own thread, so two messages sent close
     * together have no ordering between them.
     */
    public static void handlePassthroughMessage(final String message, final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushLog.infoTag("wren", "handlePassthroughMessage=" + message);
                    JSONObject json = new JSONObject(message);
                    // optInt yields 0 when "type" is absent or not numeric, and 0 matches no
                    // branch, so such a message is only logged.
                    int type = json.optInt("type");
                    if (type == 1) {
                        WakeupConfiguration.getInstance().onNewConfiguration(json.optString("content"),
                            context, false);
                    } else if (type == 2) {
                        PushLog.infoTag("Server", json.optString("content") + "   " + "\n 设备id"
                            + AppUtil.getDeviceId(context));
                    } else if (type == 3) {
                        // getJSONObject throws JSONException when "content" is missing or is not
                        // an object, and the outer catch handles it.
                        Object obj = json.getJSONObject("content");
                        // The content object is wrapped under a "response" key before it reaches
                        // ServerListResponse; for example, content {"a":1} becomes
                        // {"response":{"a":1}}.
                        String str = "{\"response\":" + obj + "}";

                        ServerListResponse response = new ServerListResponse(str);
                        // The ticket is changed before reconnect is called, so the reconnect
                        // starts only after the new server list has been handed to the socket
                        // manager.
                        NeoPushSocketManager.INSTANCE.changeTicket(response);
                        NeoPushSocketManager.INSTANCE.reconnect(context);
                    } else if (type == 4) {
                        boolean upgradeNow = false;

                        try {
                            if (json.has("UpgradeInWifi")) {
                                boolean upgradeInWifi = json.getBoolean("UpgradeInWifi");
                            }

                            if (json.has("isScreenOnUpgrade")) {
                                boolean isScreenOnUpgrade = json.getBoolean("isScreenOnUpgrade");
                            }

                            if (json.has("isChargingInstall")) {
                                boolean isChargingInstall = json.getBoolean("isChargingInstall");
                            }

                            if (json.has("isScreenOffInstall")) {
                                boolean isScreenOffInstall = json.getBoolean("isScreenOffInstall");
                            }

                            if (json.has("UpgradeNow")) {
                                upgradeNow = json.getBoolean("UpgradeNow");
                            }

                        } catch (Exception ex) {

                        }

                        final boolean upgradeNowCopy = upgradeNow;
                        Handler handler = new Handler(context.getMainLooper());
                        // The delay is Math.random() times 1,800,000 ms, which is anywhere from 0
                        // up to 30 minutes.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!upgradeNowCopy) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }).start();
                                }
                            }
                        }, (long) (Math.random() * 30D * 60D * 1000D));

                    } else if (type == -1) {
                        // The service is stopped and given one second before the process is
                        // killed; a failed stop or an interrupted sleep is logged, and the kill
                        // below still runs.
                        try {
                            Intent service = new Intent(context, NeoPushService.class);
                            context.stopService(service);
                            Thread.sleep(1000);

                        } catch (Exception e) {
                            PushLog.info("setUncaughtExceptionHandler =" + e.getMessage());
                            e.printStackTrace();
                        }
                        Process.killProcess(Process.myPid());
                        System.exit(10);

                    } else if (type == 5) {
                        try {
                            // getJSONObject throws rather than return null, so a missing
                            // "content", or a missing "isUpload" in getBoolean, lands in the catch
                            // below and leaves the stored flag as it was.
                            Object obj = json.getJSONObject("content");
                            boolean isUploadCrashLog = false;
                            if (obj != null) {
                                JSONObject isUploadObj = (JSONObject) obj;
                                isUploadCrashLog = isUploadObj.getBoolean("isUpload");
                            }

                            if (isUploadCrashLog) {
                                // The flag is stored at once, but the upload waits for the random
                                // delay and then runs only if the network is Wi-Fi at that moment;
                                // otherwise this message uploads nothing.
                                AppUtil.setUploadCrashLog(context, true);
                                Handler handler = new Handler(context.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (DeviceInfo.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                                            AppUtil.startCrashLogUpload();
                                            AppUtil.uploadCrashLog(context, true);
                                            AppUtil.finishCrashLogUpload();
                                        }
                                    }
                                }, (long) (Math.random() * 30D * 60D * 1000D));

                            } else {
                                AppUtil.setUploadCrashLog(context, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NeoPushException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * With a null context no thread is started and the message is ignored.
     */
    public static void handleGetNewConfiguration(final String message, final Context context) {
        if (context != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PushLog.infoTag("wren", "handleGetNewConfiguration=" + message);
                        JSONObject json = new JSONObject(message);
                        // A missing "code" defaults to -1, so only an explicit 0 counts as
                        // success.
                        int code = json.optInt("code", -1);
                        if (code == 0) {
                            // A successful result that has no "response" object throws
                            // JSONException, which the catch below handles.
                            json = json.getJSONObject("response");
                            int type = json.optInt("type");
                            if (type == 1) {
                                WakeupConfiguration.getInstance().onNewConfiguration(
                                    json.optString("content"), context, false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }

    }
}
