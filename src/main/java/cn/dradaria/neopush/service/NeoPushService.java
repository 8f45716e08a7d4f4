/*
 * Keeps a push socket alive with a self-adjusting heartbeat, forwards client-app commands to the
 * server, and periodically re-shows stored notifications from the message database. Almost every
 * step arrives as an intent in onStartCommand, including heartbeat start/stop, reconnect and
 * ping-alarm requests the service sends to itself, so that state changes run in order on the main
 * thread. Main-thread Handlers drive the heartbeat: PingTask sends a ping and arms
 * pingTimeoutHandler, a BEAT_HEART_NORMAL intent cancels that and schedules the next ping, and a
 * missed reply adjusts the interval and reconnects with growing back-off. Blocking work goes
 * through runTask onto one executor thread, while package and connectivity broadcasts are
 * debounced on the dealThread looper. Receivers and reconnects are only active when the host is
 * the push app's own package or no system push service is installed.
 */
package cn.dradaria.neopush.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neopush.PackageChangeReceiver;
import cn.dradaria.neopush.PushApplication;
import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.DeviceInfo;
import cn.dradaria.neopush.commons.NeoPushSocketManager;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.commons.PushNotifier;
import cn.dradaria.neopush.database.MessageDbHelper;
import cn.dradaria.neopush.protocol.codec.PushCommand;
import cn.dradaria.neopush.protocol.codec.PushConfig;
import cn.dradaria.neopush.protocol.message.ActiveRequest;
import cn.dradaria.neopush.protocol.message.ByteValue;
import cn.dradaria.neopush.protocol.message.ClickMessage;
import cn.dradaria.neopush.protocol.message.ExtraMessages;
import cn.dradaria.neopush.protocol.message.MessageContent;
import cn.dradaria.neopush.protocol.message.RegistrationMessages;
import cn.dradaria.neopush.protocol.message.SubscriptionMessages;
import cn.dradaria.neopush.receiver.NetWorkStatusReceiver;
import cn.dradaria.neopush.receiver.PackageStatusReceiver;
import cn.dradaria.neopush.receiver.PhoneScreenStatusReceiver;
import cn.dradaria.neopush.sdk.PushMessage;
import cn.dradaria.neopush.sdk.PushStore;
import cn.dradaria.neopush.service.aidl.INBPushService;
import cn.dradaria.neopush.service.aidl.IPushMessageHandler;
import cn.dradaria.neopush.strategy.WakeupConfiguration;
import cn.dradaria.neopush.timers.PingTimer;
import cn.dradaria.neopush.timers.RepingTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NeoPushService extends Service {

    /**
     * Static mirror of the reg_apps preferences, keyed by package name for the reg id and by
     * package name plus "_alias", "_topics", "_appid", "_appkey" or "_SDK_Version" for the rest.
     * buildRequest fills it on the main thread at the same time it queues the preference commit,
     * so readers see new values before the commit has run.
     */
    public static final HashMap<String, Object> sRegisteredPackages = new HashMap<String, Object>();

    private static boolean isReCreate = true;

    /**
     * Holds one map per unnotified message from the last database scan, with "showtime" and
     * "overtime" in seconds. Each TIME_TICK checks it to see whether a cached message is now due,
     * which forces a new scan. The scan clears and refills it.
     */
    private static List<HashMap> listNotify = new ArrayList<HashMap>();

    /**
     * Set in onCreate. Connectivity handling ignores reconnect triggers until 2000 ms after this,
     * so the burst of events around service creation does not start a reconnect.
     */
    static long createTime = 0;

    /**
     * Written each time a RECONNECT intent is handled. It is only read through getReConnectTime.
     */
    static long reconnectTime = 0;

    /**
     * sendHandler runs on the dealThread looper and is given to registerReceiver, so netReceiver
     * and packageReceiver callbacks run off the main thread. executor is the single worker used by
     * runTask. pingTask is the one heartbeat task. It is always cancelled before it is replaced,
     * so at most one ping is pending.
     */
    Handler sendHandler;
    ExecutorService executor;
    PingTask pingTask;

    /**
     * lastActiveTime limits "active" analytics reports to one per 400 ms. lastNetworkType is the
     * connectivity type of the last reconnect triggered by a network change. It is reset to -1 on
     * disconnect or on the listed slow subtypes, so the next usable network always reconnects.
     * broadcastInterval and packageInterval are the debounce delays in ms for connectivity and
     * package messages.
     */
    long lastActiveTime = 0;
    long lastNetworkType = -1;
    long broadcastInterval = 1200;
    long packageInterval = 1500;

    /**
     * Raised each time netReceiver is registered, in onCreate and on SCREEN_ON.
     * handlePackageBroadcast clears it when it drops the first connectivity event.
     */
    boolean ignoreNetWorkChange = false;

    /**
     * Holds the exact objects attached to pending what 13/14 messages on packageHandler.
     * Handler.removeMessages(what, obj) matches obj by identity, so a repeated broadcast must
     * reuse the stored object to cancel its earlier delayed message. It is only touched on
     * dealThread, by handlePackageBroadcast and packageHandler.
     */
    private List<Object> shouldReRegPackageList = new ArrayList<Object>();

    /**
     * 24 h, 3 h and 8 h in ms. These are the minimum gaps for the upgrade timestamp, the normal
     * database scan and the flagged database scan.
     */
    private static final long CHECK_UPGRADE_WAITING_TIME = 1000 * 60 * 60 * 24;
    private static final long QUERY_DATABASE_NORMAL_WAITING_TIME = 1000 * 60 * 60 * 3;
    private static final long QUERY_DATABASE_FLAG_WAITING_TIME = 1000 * 60 * 60 * 8;
    boolean isScreenOn = true;
    /**
     * isFirst and notifyTotalTime delay the first database scan by one tick. The first tick only
     * increments the counters and the second tick scans. Trace: tick 1 gives notifyTotalTime 0→1
     * with no scan, tick 2 takes the else branch, scans and sets isFirst false. Case 10 sets them
     * back so the delay repeats.
     */
    boolean isFirst = true;
    int notifyTotalTime = 0;
    long totalQueryTime = 0;
    long startBindTime = 0;
    /**
     * Number of times each message id was passed to PushNotifier during scans. It is in memory
     * only, so the counts start over whenever the service is recreated.
     */
    HashMap<Long, Integer> specialIds = new HashMap<Long, Integer>();

    /**
     * old_outtime is true once the heartbeat interval has been lowered, or reset to its floor, in
     * the current timeout cycle. This stops a second reduction at the third failed attempt.
     * verifyPingSent marks that the single extra check ping has been sent. lastTimeout is the time
     * of the previous timeout, compared against getHeartbeatMax.
     */
    boolean old_outtime = false;
    boolean verifyPingSent = false;
    long lastTimeout = 0;
    /**
     * hasTimeOutFlag is set when the interval has reached its ceiling, or when a success follows a
     * timed-out cycle. The next timeout then lowers the interval only if the previous timeout was
     * recent. resetCount counts reconnects since the last answered ping and selects the back-off
     * in getReConTime.
     */
    boolean hasTimeOutFlag = false;
    int resetCount = 0;
    /**
     * isOverReConnect is true from the moment a PingTask sends a ping until a reply or timeout is
     * handled. A BEAT_HEART_NORMAL arriving while it is set counts as the answer to that ping.
     * sdkPingPending marks an SDK-requested ping waiting for its answer. isBeatPending is true
     * after a successful beat and allows one check ping before reconnecting.
     */
    boolean isOverReConnect = false;
    boolean sdkPingPending = false;
    boolean isBeatPending = false;

    TimeTickTask timeTickTask = null;
    Handler packageHandler = null;

    /**
     * Created on the thread that builds the service, which is the main thread, so its messages run
     * there. It receives a message 5 s after an SDK-requested ping on a connected socket. A
     * BEAT_HEART_NORMAL or RECONNECT intent removes that message first. If it still fires, it asks
     * for a reconnect.
     */
    Handler sdkPingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sdkPingPending = false;
            Log.i("NubiaPush", "ping by sdk fail begin reconnect");
            // The network and package checks call into the package manager and DeviceInfo, so they
            // run on a fresh thread and keep the main looper free.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Context context = NeoPushService.this.getApplicationContext();
                    boolean isAvailable = DeviceInfo.isNetworkAvailable(context);
                    int network = DeviceInfo.getNetworkType(context);
                    if (isAvailable && (network != 2)) {
                        try {
                            // The condition reduces to: the host is the push app's own package, or
                            // no system push is installed. The second part excludes the own
                            // package, which the first part already covers.
                            boolean hasPushService =
                                    (("cn.dradaria.neopush".equals(context.getPackageName()))
                                            || (AppUtil.isSystemPushInstalled(context) == false
                                            && "cn.dradaria.neopush".equals(context.getPackageName()) == false));
                            if (hasPushService && AppUtil.isPushEnabled(context)) {
                                startReconnect(context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Posted 5 s after USER_PRESENT and removed on SCREEN_OFF. It drops any pending SDK-ping
     * failure so the two cannot both reconnect, then reconnects under the same gating as
     * sdkPingHandler. Unlocking the device therefore forces a fresh connection.
     */
    Handler sdkPingHandleOnPresent = new Handler() {
        public void handleMessage(android.os.Message message) {
            super.handleMessage(message);
            if (sdkPingHandler != null) {
                sdkPingHandler.removeCallbacksAndMessages(null);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Context context = NeoPushService.this.getApplicationContext();
                    boolean isAvailable = DeviceInfo.isNetworkAvailable(context);
                    int network = DeviceInfo.getNetworkType(context);
                    if (isAvailable && (network != 2)) {
                        try {
                            boolean hasPushService =
                                    (("cn.dradaria.neopush".equals(context.getPackageName()))
                                            || (AppUtil.isSystemPushInstalled(context) == false
                                            && "cn.dradaria.neopush".equals(context.getPackageName()) == false));
                            if (hasPushService && AppUtil.isPushEnabled(context)) {
                                startReconnect(context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Receives a message 8000 ms after each timeout-driven reconnect and schedules the next
     * PingTask after a back-off. resetCount has already been incremented when this runs. For
     * example, the first timeout moves it 0→1, so the next ping waits getReConTime(1) = 180000 ms.
     * BEAT_HEART_NORMAL and BEAT_HEART_STOP remove the message.
     */
    Handler retryHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isBeatPending = false;
            if (pingTask != null) {
                pingTask.cancel();
            }
            // A TimerTask cannot be scheduled again once it has been scheduled or cancelled, so
            // every reschedule builds a new PingTask.
            pingTask = new PingTask();
            if (timer == null) {
                timer = new Timer();
            }
            try {
                // Timer.schedule throws IllegalStateException on a Timer that was cancelled while
                // still referenced. The exception is caught so the handler does not crash the main
                // thread.
                timer.schedule(pingTask, getReConTime(resetCount));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives a message 8000 ms after each ping a PingTask sends. A BEAT_HEART_STOP or a handled
     * reply removes it first. It has two steps. If a beat has succeeded since the last stop or
     * retry, it first sends one check ping after getPingInterval. If that ping also goes
     * unanswered, it changes the heartbeat interval (getConnectTimeout, the PingTask delay) and
     * reconnects.
     */
    Handler pingTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!verifyPingSent && isBeatPending) {
                // no pong yet: send one more check ping before reconnecting
                PushLog.infoTag("luzhi",
                        PushConfig.getInstance().getPingInterval() + "后发送验证包！");
                if (pingTask != null) {
                    pingTask.cancel();
                }
                pingTask = new PingTask();
                if (timer == null) {
                    timer = new Timer();
                }
                try {
                    timer.schedule(pingTask, PushConfig.getInstance().getPingInterval());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                verifyPingSent = true;
            } else {
                verifyPingSent = false;
                // Drops any older retry and SDK-ping failure message so only this reconnect cycle
                // schedules the next ping.
                retryHandler.removeCallbacksAndMessages(null);
                sdkPingHandler.removeCallbacksAndMessages(null);
                isOverReConnect = false;
                // resetCount 0 means this is the first failure after a success. If auto-reconnect
                // is still on (no network change since), isDebug is set as a "this cycle timed
                // out" mark that beatTimeoutHandler reads. The interval is then either lowered by
                // getReconnectDelay or, at or below getReadTimeout, reset to that floor. A network
                // change since then resets to the floor directly.
                if (resetCount == 0) {
                    old_outtime = false;
                    if (PushConfig.getInstance().isAutoReconnect()) {
                        PushConfig.getInstance().setDebug(true);
                        // Lower only while above the floor. For example, with connect 600000, read
                        // 300000 and delay 60000, the interval drops to 540000. With connect at or
                        // below 300000, it is set to 300000 and the marks are cleared.
                        if (PushConfig.getInstance().getConnectTimeout() > PushConfig.getInstance().getReadTimeout()) {
                            long newtime = System.currentTimeMillis();
                            // After a capped or recovered cycle, the interval is lowered only if
                            // the previous timeout came within getHeartbeatMax. This avoids
                            // shrinking on rare isolated losses. lastTimeout is updated on both
                            // paths so the next comparison uses this timeout.
                            if (hasTimeOutFlag) {
                                if (newtime - lastTimeout < PushConfig.getInstance().getHeartbeatMax()) {
                                    old_outtime = true;
                                    PushConfig.getInstance().setConnectTimeout(
                                            PushConfig.getInstance().getConnectTimeout() - PushConfig.getInstance().getReconnectDelay());
                                    PushLog.infoTag("luzhi", "上次超时距离本次超时小于1小时，调整时间为" + PushConfig.getInstance().getConnectTimeout());
                                } else {
                                    PushLog.infoTag("luzhi", "上次超时距离本次超时大于1小时，不调整时间");
                                }
                                lastTimeout = newtime;
                            } else {
                                // A first timeout with no earlier mark always lowers the interval.
                                // lastTimeout goes back to 0, so any later comparison sees a very
                                // large gap.
                                lastTimeout = 0;
                                PushConfig.getInstance().setConnectTimeout(PushConfig.getInstance().getConnectTimeout() - PushConfig.getInstance().getReconnectDelay());
                                old_outtime = true;
                            }

                        } else {
                            PushConfig.getInstance().setConnectTimeout(PushConfig.getInstance().getReadTimeout());
                            PushConfig.getInstance().setDebug(false);
                            lastTimeout = 0;
                            hasTimeOutFlag = false;
                            old_outtime = true;
                        }
                        PushLog.infoTag("luzhi", "超时了,网络正常情况下超时！下次时间  " + PushConfig.getInstance().getConnectTimeout());
                    } else {
                        PushConfig.getInstance().setAutoReconnect(true);
                        PushConfig.getInstance().setDebug(false);
                        PushConfig.getInstance().setConnectTimeout(PushConfig.getInstance().getReadTimeout());
                        hasTimeOutFlag = false;
                        old_outtime = true;
                        lastTimeout = 0;
                        PushLog.infoTag("luzhi", "上次网络断了，这次又超时回到初始时间  " + PushConfig.getInstance().getConnectTimeout());
                    }

                } else {
                    // Runs on the third consecutive timeout, because resetCount is incremented
                    // after this check. It lowers the interval once, and only if the first-timeout
                    // path did not already change it in this cycle.
                    if (resetCount == 2 && !old_outtime) {
                        PushConfig.getInstance().setConnectTimeout(PushConfig.getInstance().getConnectTimeout() - PushConfig.getInstance().getReconnectDelay());
                        PushLog.infoTag("luzhi", "重连超过两次，调整时间为" + PushConfig.getInstance().getConnectTimeout());
                    }
                }
                // reconnect does socket work, so it runs on its own thread rather than on the main
                // looper that carries these handlers.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("NubiaPush", "ping by push time out,reconnect");
                        NeoPushSocketManager.INSTANCE.reconnect(NeoPushService.this.getApplicationContext());
                    }
                }).start();
                // The retry is posted before resetCount is incremented, but it runs later and
                // reads the incremented value.
                retryHandler.sendMessageDelayed(retryHandler.obtainMessage(), 8000);
                PushLog.infoTag("luzhi", "重连次数" + resetCount);
                resetCount += 1;
            }
        }
    };

    /**
     * Runs when a BEAT_HEART_NORMAL answers an outstanding ping. It clears all failure state and
     * pending timeout and retry messages, then schedules the next ping. After a clean cycle the
     * interval grows by getHeartbeatMin up to getRetryInterval. After a timed-out cycle it is
     * held, and isDebug stays true so later beats keep holding it until a timeout or network
     * change clears it.
     */
    Handler beatTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isBeatPending = true;
            verifyPingSent = false;
            resetCount = 0;
            isOverReConnect = false;
            pingTimeoutHandler.removeCallbacksAndMessages(null);
            retryHandler.removeCallbacksAndMessages(null);
            if (PushConfig.getInstance().isAutoReconnect()) {
                if (PushConfig.getInstance().isDebug()) {
                    hasTimeOutFlag = true;
                    PushLog.infoTag("luzhi", "上次超时了，现在连接正常下次时间不变  " + PushConfig.getInstance().getConnectTimeout());
                    if (pingTask != null) {
                        pingTask.cancel();
                    }
                    if (timer == null) {
                        timer = new Timer();
                    }
                    pingTask = new PingTask();
                    try {
                        timer.schedule(pingTask, PushConfig.getInstance().getConnectTimeout());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    PushConfig.getInstance().setAutoReconnect(true);
                    PushConfig.getInstance().setDebug(false);
                    // Growth stops one step short of passing the ceiling. For example, with retry
                    // 900000, step 60000 and current 840000, the gap 60000 is at least 60000, so
                    // the interval becomes 900000. On the next beat the gap is 0, which is under
                    // 60000, so the interval holds and hasTimeOutFlag is set.
                    if (PushConfig.getInstance().getRetryInterval()
                            - PushConfig.getInstance().getConnectTimeout() >= PushConfig.getInstance().getHeartbeatMin()) {
                        PushConfig.getInstance().setConnectTimeout(PushConfig.getInstance().getConnectTimeout() + PushConfig.getInstance().getHeartbeatMin());
                        hasTimeOutFlag = false;
                        lastTimeout = 0;
                    } else {
                        hasTimeOutFlag = true;
                    }
                    PushLog.infoTag("luzhi", "上次没超时了，现在连接正常下次时间  " + PushConfig.getInstance().getConnectTimeout());
                    if (pingTask != null) {
                        pingTask.cancel();
                    }
                    pingTask = new PingTask();
                    if (timer == null) {
                        timer = new Timer();
                    }
                    try {
                        timer.schedule(pingTask, PushConfig.getInstance().getConnectTimeout());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Auto-reconnect is off after a connectivity change. It is turned back on, the
                // timed-out mark is cleared, and the interval grows as in a clean cycle.
                PushConfig.getInstance().setAutoReconnect(true);
                PushConfig.getInstance().setDebug(false);
                if (PushConfig.getInstance().getRetryInterval() - PushConfig.getInstance().getConnectTimeout() >= PushConfig.getInstance().getHeartbeatMin()) {
                    PushConfig.getInstance().setConnectTimeout(PushConfig.getInstance().getConnectTimeout() + PushConfig.getInstance().getHeartbeatMin());
                    hasTimeOutFlag = false;
                    lastTimeout = 0;
                } else {
                    hasTimeOutFlag = true;
                }
                PushLog.infoTag("luzhi", "上次网络断了！，现在连接正常下次时间  " + PushConfig.getInstance().getConnectTimeout());
                if (pingTask != null) {
                    pingTask.cancel();
                }
                pingTask = new PingTask();
                if (timer == null) {
                    timer = new Timer();
                }
                try {
                    timer.schedule(pingTask, PushConfig.getInstance().getConnectTimeout());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Heartbeat Timer. BEAT_HEART_STOP, COMMAND_STOP and onDestroy cancel it and set it to null,
     * because a cancelled Timer cannot schedule again. Every scheduling site creates a new one
     * when it finds null.
     */
    Timer timer = new Timer();
    Timer timeTickTimer = new Timer();
    /**
     * One binder is shared by all clients that bind. Its calls check the caller before returning
     * any message data.
     */
    private IBinder mBinder = new ServiceBinder(this);
    PhoneScreenStatusReceiver phoneScreenReceiver = new PhoneScreenStatusReceiver();
    NetWorkStatusReceiver netReceiver = new NetWorkStatusReceiver();
    PackageStatusReceiver packageReceiver = new PackageStatusReceiver();
    /**
     * Started once, from the background thread in onCreate, and quit in onDestroy. Its looper runs
     * packageHandler, sendHandler and the two receivers.
     */
    HandlerThread dealThread = new HandlerThread("DealBroadCastThread");

    /**
     * Sends the unregister back through this service's own SEND_COMMAND intent so it goes through
     * sendCommand and buildRequest. The unreg_flag of -1 is non-zero, so buildRequest reports
     * unregister reason 2 instead of 1.
     */
    private void unregisterApp(Context context, String pn, String mRegId) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
        intent.setComponent(new ComponentName(context.getPackageName(), "cn.dradaria.neopush.service.NeoPushService"));
        Bundle content = new Bundle();
        content.putString("command", "unregister_app");
        content.putString("package_name", pn);
        content.putString("reg_id", mRegId);
        content.putInt("unreg_flag", -1);
        intent.putExtras(content);
        appContext.startService(intent);
    }

    /**
     * Maps the reconnect attempt count to a delay in ms: 1→180000, 2→240000, 3→300000, 4→360000,
     * 5→900000, 6→1800000, 7 or more→3600000. A count of 0 or less falls through every branch and
     * returns 0, which schedules the ping immediately.
     */
    public long getReConTime(long tims) {
        long timer = 0;
        if (tims == 1) {
            timer = 1 * 60 * 1000 * 3;
        } else if (tims == 2) {
            timer = 1 * 60 * 1000 * 4;
        } else if (tims == 3) {
            timer = 1 * 60 * 1000 * 5;
        } else if (tims == 4) {
            timer = 1 * 60 * 1000 * 6;
        } else if (tims == 5) {
            timer = 1 * 60 * 1000 * 15;
        } else if (tims == 6) {
            timer = 1 * 60 * 1000 * 30;
        } else if (tims >= 7) {
            timer = 1 * 60 * 1000 * 60;
        }
        return timer;
    }

    public static long getCreateTime() {
        return createTime;
    }

    public static long getReConnectTime() {
        return reconnectTime;
    }

    public static boolean getIsReCreate() {
        return isReCreate;
    }

    /**
     * Only changes the static flag. No other code shown here reads it except getIsReCreate.
     */
    public static void setIsReCreate(boolean reCreate) {
        isReCreate = reCreate;
        PushLog.infoTag("luzhi", "setIsReCreate " + reCreate);
    }

    /**
     * Tells whether the package declares the SDK's PushMessageHandler service, by resolving an
     * explicit intent for that class. A null ResolveInfo means it does not. Package add and
     * replace handling uses a false result to unregister an app that still has a stored reg id.
     */
    public static boolean hasPushService(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        PushLog.infoTag("luzhi", "获取service");
        intent.setClassName(packageName, "cn.dradaria.neopush.sdk.PushMessageHandler");
        ResolveInfo resolveInfo = pm.resolveService(intent, 32);
        boolean isHand = false;
        if (resolveInfo != null) {
            PushLog.infoTag("luzhi", "service名" + resolveInfo.serviceInfo.name + "包名" + resolveInfo.serviceInfo.packageName);
            isHand = true;
        }
        return isHand;
    }

    /**
     * Replaces the process-wide default handler, including any handler the host app set. Any
     * uncaught exception on any thread stops this service, waits 1 s, then kills the process and
     * exits with code 10. It is only installed in non-test builds when running in another app's
     * sub-process.
     */
    private void setUncaughtHandler() {
        if (!BuildConfig.isTestBuild()) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    PushLog.info("setUncaughtExceptionHandler ");
                    try {
                        Intent intent = new Intent(NeoPushService.this.getApplicationContext(), NeoPushService.class);
                        NeoPushService.this.stopService(intent);
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        PushLog.info("setUncaughtExceptionHandler =" + ex.getMessage());
                        ex.printStackTrace();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            });
        }
    }

    public static HashMap<String, Object> getRegisteredPackages() {
        return sRegisteredPackages;
    }

    /**
     * True when the current pid's process name differs from the package name, meaning the service
     * runs in a separate process declared by the host app. It returns false if the process list is
     * empty, missing, or the lookup throws.
     */
    public boolean isSubProcess() {
        try {
            ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

            String mainProcessName = getPackageName();
            int myPid = android.os.Process.myPid();
            if (processInfos != null && processInfos.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                    if (info.pid == myPid && !mainProcessName.equals(info.processName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only when hosted by another app in a dedicated process does a crash kill that process.
        // The host app's main process keeps its own handler.
        if (getPackageName() != null
                && !getPackageName().equals("cn.dradaria.neopush")
                && isSubProcess()) {
            if (!BuildConfig.isTestBuild()) {
                PushLog.infoTag("luzhi", "ShouldSetUncatchHandler");
                setUncaughtHandler();
            }
        }
        // Must exist before runTask(15) below. runTask does nothing while executor is null.
        executor = Executors.newSingleThreadExecutor();

        if (BuildConfig.isTestBuild()) {
            PushLog.infoTag("neopush_version", "NeoPushService onCreate packageName =" + getPackageName() + " test 162 ");
        } else {
            Log.i("neopush_version", "NeoPushService onCreate packageName =" + getPackageName() + " release 162 ");
        }

        // Only the push app's own package checks for upgrades and loads the local wakeup
        // configuration.
        if ("cn.dradaria.neopush".equals(getPackageName())) {
            runTask(15, null);
            WakeupConfiguration.getInstance().initLocalConfiguration(getApplicationContext());
        }
        createTime = System.currentTimeMillis();
        PushLog.infoTag("luzhi", "registerReceiver phoneScreenStatusReceiver");

        // Receiver setup runs on a new thread because isSystemPushInstalled queries the package
        // manager. The main thread continues to startTimeTickTimer right away, so packageHandler
        // and sendHandler stay null until this thread assigns them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same gating as elsewhere: the own package, or no system push present.
                    // Otherwise the else branch unregisters everything. The
                    // IllegalArgumentException thrown for a receiver that was never registered is
                    // ignored.
                    if ("cn.dradaria.neopush".equals(getPackageName())
                            || AppUtil.isSystemPushInstalled(getApplicationContext()) == false) {
                        IntentFilter intent = new IntentFilter();
                        intent.addAction(Intent.ACTION_SCREEN_OFF);
                        intent.addAction(Intent.ACTION_SCREEN_ON);
                        intent.addAction(Intent.ACTION_USER_PRESENT);
                        registerReceiver(phoneScreenReceiver, intent);

                        try {
                            if (dealThread != null && dealThread.isAlive()) {
                                dealThread.quit();
                            }
                        } catch (Exception e) {

                        }
                        // Must start before getLooper. getLooper waits until the thread's looper
                        // exists.
                        dealThread.start();
                        packageHandler = new Handler(dealThread.getLooper()) {

                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Message 12 is a debounced connectivity change. Messages 13 and
                                // 14 are debounced package adds and replaces, with the package
                                // info as obj. Dispatch only queues the work on the executor and
                                // removes the object from the pending list, so a later broadcast
                                // starts a new debounce.
                                switch (msg.what) {
                                    case 12:
                                        runTask(4, "android.net.conn.CONNECTIVITY_CHANGE");
                                        break;
                                    case 13:
                                        try {
                                            String packageInfo = "" + msg.obj;
                                            runTask(6, packageInfo);
                                            shouldReRegPackageList.remove(msg.obj);
                                        } catch (Exception e) {

                                        }
                                        break;
                                    case 14:
                                        try {
                                            String packageInfo = "" + msg.obj;
                                            runTask(7, packageInfo);
                                            shouldReRegPackageList.remove(msg.obj);
                                        } catch (Exception e) {

                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        sendHandler = new Handler(dealThread.getLooper());
                        // Connectivity events go through handlePackageBroadcast first for the 1200
                        // ms debounce, not straight to handleBroadcast.
                        netReceiver.setNetWorkListener(new NetWorkStatusReceiver.NetWorkListener() {
                            @Override
                            public void onNetWorkChanged(Intent intent) {
                                try {
                                    handlePackageBroadcast(getApplicationContext(), intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        ignoreNetWorkChange = true;
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        // Passing sendHandler runs onReceive on dealThread instead of the main
                        // thread.
                        registerReceiver(netReceiver, filter, null, sendHandler);

                        packageReceiver.setPackageStatusListener(new PackageStatusReceiver.PackageStatusListener() {
                            @Override
                            public void onPackageStatusChanged(Intent intent) {
                                try {
                                    handlePackageBroadcast(getApplicationContext(), intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        IntentFilter filter1 = new IntentFilter();
                        filter1.addAction(Intent.ACTION_PACKAGE_ADDED);
                        filter1.addAction(Intent.ACTION_PACKAGE_REPLACED);
                        // Package broadcasts carry a "package:" data URI, so the filter matches
                        // nothing without this scheme.
                        filter1.addDataScheme("package");
                        registerReceiver(packageReceiver, filter1, null, sendHandler);
                    } else {
                        try {
                            unregisterReceiver(phoneScreenReceiver);
                        } catch (IllegalArgumentException ex) {
                        } catch (Exception e) {

                        }

                        try {
                            unregisterReceiver(netReceiver);
                        } catch (IllegalArgumentException ex) {
                        } catch (Exception e) {

                        }
                        try {
                            unregisterReceiver(packageReceiver);
                        } catch (IllegalArgumentException ex) {

                        } catch (Exception e) {

                        }
                    }
                } catch (IllegalArgumentException ex1) {

                } catch (Exception e) {

                }

            }
        }).start();
        if ("cn.dradaria.neopush".equals(getPackageName())) {
            // setComponentEnabled always sets the state to disabled, whatever its name suggests.
            // With DONT_KILL_APP the running process is not killed when the manifest receiver is
            // turned off.
            setComponentEnabled(getApplicationContext(), new ComponentName("cn.dradaria.neopush",
                    PackageChangeReceiver.class.getName()));
        }
        // The 60 s tick drives the database scan, the upgrade timestamp and the wait-for-Wi-Fi
        // reset, independently of the system time-tick broadcast.
        startTimeTickTimer();
    }


    @Override
    public IBinder onBind(Intent intent) {
        PushLog.infoTag("zpy", "NeoPushService onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        PushLog.infoTag("zpy", "NeoPushService onUnbind");
        return super.onUnbind(intent);
    }

    private Bundle getPassthroughMessages(String packageName) {
        PushLog.info("getPassthroughMessageList packageName=" + packageName);
        return MessageDbHelper.getPassThroughMessages(getApplicationContext(), packageName);
    }

    private Bundle getClickedMessage(String packageName, long msgId) {
        PushLog.info("getClickedMessage packageName=" + packageName);
        return MessageDbHelper.getClickedMessage(getApplicationContext(), packageName, msgId);
    }

    /**
     * Binder.getCallingUid gives the remote caller's uid only while handling an incoming binder
     * call. ServiceBinder calls this on its binder thread, so the check compares that uid with the
     * uid installed for packageName. An unknown package throws NameNotFoundException and yields
     * false, so nothing is returned.
     */
    private boolean isCallerOwnPackage(String packageName) {
        boolean isOwn = false;
        int uid = Binder.getCallingUid();
        PushLog.infoTag("zpy", "NeoPushService getClickedMessage uid=" + uid);
        Binder.getCallingPid();
        try {
            PackageManager mPackageManager = getPackageManager();
            ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 16384);
            if (info != null && info.uid == uid) {
                PushLog.infoTag("zpy", "NeoPushService getClickedMessage info.uid=" + info.uid);
                isOwn = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isOwn;
    }

    /**
     * Runs on the heartbeat Timer's thread. It posts the 8000 ms timeout before sending, so a
     * reply that arrives at once can still remove it. It sets isOverReConnect so the next
     * BEAT_HEART_NORMAL counts as this ping's answer. When push is disabled it does nothing, and
     * the chain stays idle until another intent reschedules it.
     */
    class PingTask extends TimerTask {
        @Override
        public void run() {
            if (PushConfig.getInstance().isEnabled()) {
                Log.i("NubiaPush", "start ping by push time dis " + PushConfig.getInstance().getConnectTimeout());
                pingTimeoutHandler.sendMessageDelayed(pingTimeoutHandler.obtainMessage(), 8000);
                isOverReConnect = true;
                NeoPushSocketManager.INSTANCE.sendPing(new ByteValue(DeviceInfo.getNetworkType(getApplicationContext())));
            }
        }
    }

    /**
     * Runs on the executor thread in submission order. Cases 1 to 3 call
     * SharedPreferences.Editor.commit, which writes to disk synchronously, so that cost stays off
     * the main thread. The other cases perform package checks, the network broadcast handling,
     * ping alarms and the scan reset.
     */
    private void handleTask(int messageType, Object obj) {
        switch (messageType) {
            case 1: {
                try {
                    ((SharedPreferences.Editor) obj).commit();
                    PushLog.infoTag("luzhi", "SaveReginfo success");
                } catch (Exception e) {
                }
            }
            break;
            case 2: {
                try {
                    ((SharedPreferences.Editor) obj).commit();
                    PushLog.infoTag("luzhi", "SaveActiveinfo success");
                } catch (Exception e) {
                }
            }
            break;
            case 3: {
                try {
                    ((SharedPreferences.Editor) obj).commit();
                } catch (Exception e) {
                }
            }
            break;
            case 15: {
                PushLog.infoTag("luzhi", "check upgrade");
            }
            break;
            case 16: {
                PushLog.infoTag("luzhi", "send ping");
                NeoPushSocketManager.INSTANCE.sendPingMakePushActive(getApplicationContext(), new ByteValue(DeviceInfo.getNetworkType(getApplicationContext())));
            }
            break;
            case 6: {
                try {
                    // packinfo is cut after its first ':'. For example, "package:com.example.app"
                    // gives "com.example.app". With no colon, indexOf returns -1 and the whole
                    // string is kept.
                    String packinfo = (String) obj;
                    if (packinfo != null) {
                        PushLog.infoTag("luzhi", "安装了" + packinfo);
                        SharedPreferences sp = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
                        String mPackage = packinfo.substring(packinfo.indexOf(":") + 1, packinfo.length());
                        // An app that no longer contains the SDK handler but still has a reg id in
                        // reg_apps is unregistered. An empty or missing reg id means it was never
                        // registered, so nothing is sent.
                        if (!hasPushService(getApplicationContext(), mPackage)) {
                            String mRegId = sp.getString(mPackage, "");
                            if (mRegId != null && !mRegId.equals("")) {
                                PushLog.infoTag("luzhi", "REG_ID  " + mRegId + "  package   " + mPackage);
                                unregisterApp(getApplicationContext(), mPackage, mRegId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            break;
            case 7: {
                try {
                    String packinfo = (String) obj;
                    if (packinfo != null) {
                        PushLog.infoTag("luzhi", "替换了" + packinfo);
                        SharedPreferences sp = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
                        String mPackage = packinfo.substring(packinfo.indexOf(":") + 1, packinfo.length());
                        if (!hasPushService(getApplicationContext(), mPackage)) {
                            String mRegId = sp.getString(mPackage, "");
                            if (mRegId != null && !mRegId.equals("")) {
                                PushLog.infoTag("luzhi", "REG_ID  " + mRegId + "  package   " + mPackage);
                                unregisterApp(getApplicationContext(), mPackage, mRegId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4: {
                try {
                    String action = (String) obj;
                    // Only these system actions are handled. Any other value of obj, including
                    // null, is ignored, so RECEVE_BROAD_CAST cannot inject other actions into
                    // handleBroadcast.
                    if (Intent.ACTION_SCREEN_ON.equals(action) ||
                            Intent.ACTION_SCREEN_OFF.equals(action) ||
                            ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                            Intent.ACTION_USER_PRESENT.equals(action) ||
                            Intent.ACTION_TIME_TICK.equals(action)) {
                        Intent intent = new Intent();
                        intent.setAction(action);
                        handleBroadcast(getApplicationContext(), intent);
                    }
                } catch (Exception e) {
                }
            }
            break;
            case 8: {
                try {
                    Context context = NeoPushService.this.getApplicationContext();
                    boolean isAvailable = DeviceInfo.isNetworkAvailable(context);
                    int network = DeviceInfo.getNetworkType(context);
                    PushLog.infoTag("zpy", "PingReceiver on receive networkAvaliable = " + isAvailable + ";networkType=" + network);

                    try {
                        // With push disabled, the ping alarm is still started, with true as its
                        // second argument. The reconnect below is not gated by the enabled state.
                        if (!AppUtil.isPushEnabled(context)) {
                            PingTimer.INSTACE.startPingAlarm(context, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The wake lock is taken before sending RECONNECT, so the device stays awake
                    // while the service receives and starts the reconnect. A missing permission
                    // only logs the error.
                    if (isAvailable && network != 2) {

                        try {
                            AppUtil.acquireWakeLock(context);
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                        Intent intent = new Intent();
                        intent.setComponent(AppUtil.getPushServiceComponent(context));
                        intent.setAction("cn.dradaria.neopush.RECONNECT");
                        PushLog.infoTag("zpy", "reconnect");
                        context.startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 9: {
                try {
                    RepingTask.getInstance().startReping(getApplicationContext());
                } catch (Exception e) {

                }
            }
            break;
            // Makes the next two ticks behave like service start. The first tick skips and the
            // second scans the database at once.
            case 10: {
                isFirst = true;
                notifyTotalTime = 0;
            }
            break;
            default:
                break;
        }
    }

    /**
     * A null bundle or an empty command is ignored. buildRequest returns null for a command it
     * does not recognise, and that result is still passed to sendMessage.
     */
    private void sendCommand(Bundle info) throws RemoteException {
        if (info == null || TextUtils.isEmpty(info.getString("command"))) {
            return;
        }
        PushLog.info("NeoPushService sendCommand");
        PushCommand sendContent = buildRequest(info);
        NeoPushSocketManager.INSTANCE.sendMessage(getApplicationContext(), sendContent);
    }


    private PushCommand buildRequest(Bundle mBundle) {
        PushCommand sendContent = null;
        String command = mBundle.getString("command");
        // Registration data goes into reg_apps and sRegisteredPackages under the same keys. The
        // SDK version is read from an int extra keyed by the package name itself. Bundle.getInt
        // gives 0 when it is absent, and CLICK_SDK_APP_BROADCAST then uses the intent-only
        // delivery for that app.
        if ("register_app".equals(command)) {
            String mPackage = mBundle.getString("package_name");
            PushLog.infoTag("luzhi", "注册id" + mBundle.getString("reg_id"));
            SharedPreferences sp = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = sp.edit();
            mEditor.putString(mPackage, mBundle.getString("reg_id"));
            mEditor.putString(mPackage + "_alias", mBundle.getString("alias"));
            mEditor.putString(mPackage + "_topics", mBundle.getString("topics"));
            mEditor.putString(mPackage + "_appid", mBundle.getString("appId"));
            mEditor.putString(mPackage + "_appkey", mBundle.getString("appKey"));
            mEditor.putInt(mPackage + "_SDK_Version", mBundle.getInt(mPackage));

            sRegisteredPackages.put(mPackage, mBundle.getString("reg_id"));
            sRegisteredPackages.put(mPackage + "_alias", mBundle.getString("alias"));
            sRegisteredPackages.put(mPackage + "_topics", mBundle.getString("topics"));
            sRegisteredPackages.put(mPackage + "_appid", mBundle.getString("appId"));
            sRegisteredPackages.put(mPackage + "_appkey", mBundle.getString("appKey"));
            sRegisteredPackages.put(mPackage + "_SDK_Version", mBundle.getInt(mPackage));

            // The static map is updated right away. The disk commit is queued as task 1 and
            // happens later on the executor.
            runTask(1, mEditor);
            if ("cn.dradaria.neopush".equals(getPackageName())) {
                Bundle mBundleAnalysis = new Bundle();
                mBundleAnalysis.putString("relate_id", AppUtil.getRelateId(getApplicationContext()));
                mBundleAnalysis.putString("app_package", mBundle.getString("package_name"));
                mBundleAnalysis.putString("app_version", AppUtil.getAppVersion(getApplicationContext(), mBundle.getString("package_name")));
                mBundleAnalysis.putString("push_app_regid", mBundle.getString("reg_id"));
                mBundleAnalysis.putString("push_app_alias", mBundle.getString("alias"));
                mBundleAnalysis.putString("push_app_topic", mBundle.getString("topics"));
                reportRegister(getApplicationContext(), mBundleAnalysis);
            }
            sendContent = new ExtraMessages.NotifyRequest(mBundle.getString("package_name"),
                    mBundle.getString("alias"), mBundle.getString("topics"), mBundle.getString("reg_id"),
                    mBundle.getString("appId"), mBundle.getString("appKey"));
        } else if ("unregister_app".equals(command)) {
            if ("cn.dradaria.neopush".equals(getPackageName())) {
                Bundle mBundleAnalysis = new Bundle();
                mBundleAnalysis.putString("relate_id", AppUtil.getRelateId(getApplicationContext()));
                mBundleAnalysis.putString("app_package", mBundle.getString("package_name"));
                mBundleAnalysis.putString("app_version", AppUtil.getAppVersion(getApplicationContext(), mBundle.getString("package_name")));
                mBundleAnalysis.putString("push_app_regid", mBundle.getString("reg_id"));
                // A non-zero unreg_flag reports reason 2, otherwise reason 1. The -1 that
                // unregisterApp sets therefore gives 2, and a client's own unregister without the
                // extra gives 1.
                mBundleAnalysis.putInt("push_unregister_reason", mBundle.getInt("unreg_flag", 0) != 0 ? 2 : 1);
                reportUnregister(getApplicationContext(), mBundleAnalysis);
            }
            sendContent = new ExtraMessages.RegisterRequest(mBundle.getString("package_name"),
                    mBundle.getString("reg_id"));
        } else if ("set_alias".equals(command)) {
            sendContent = new RegistrationMessages.RegisterRequest(generateRequestId(), mBundle.getString("package_name"),
                    mBundle.getString("reg_id"),
                    mBundle.getString("alias"));
        } else if ("set_topic".equals(command)) {
            sendContent = new SubscriptionMessages.SubscribeRequest(generateRequestId(),
                    mBundle.getString("package_name"), mBundle.getString("reg_id"),
                    mBundle.getString("topics"));
        } else if ("unset_topic".equals(command)) {
            sendContent = new SubscriptionMessages.UnsubscribeRequest(generateRequestId(),
                    mBundle.getString("package_name"), mBundle.getString("reg_id"),
                    mBundle.getString("topics"));
        } else if ("send_click".equals(command)) {
            // generateRequestId is called twice for one click. The analytics event gets id N as
            // its retcode and the ClickMessage gets N+1.
            if ("cn.dradaria.neopush".equals(getPackageName())) {
                reportPushClick(getApplicationContext(), mBundle.getString("package_name"), mBundle.getLong("message_id"), generateRequestId());
            }
            sendContent = new ClickMessage(generateRequestId(),
                    mBundle.getLong("message_id"));
        } else if ("getTopics".equals(command)) {
            sendContent = new SubscriptionMessages.ServiceRequest(mBundle.getString("package_name"),
                    mBundle.getString("reg_id"));
        } else if ("active".equals(command)) {
            String mPackage = mBundle.getString("package_name");
            SharedPreferences sp = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = sp.edit();
            // Alias and topics are stored only for SDK versions of 157 or higher, so earlier
            // clients keep their previously stored values. Reg id, app id, app key and version are
            // always overwritten.
            int sdkVersion = mBundle.getInt(mPackage);
            if (sdkVersion >= 157) {
                mEditor.putString(mPackage + "_alias", mBundle.getString("alias"));
                mEditor.putString(mPackage + "_topics", mBundle.getString("topics"));
                sRegisteredPackages.put(mPackage + "_alias", mBundle.getString("alias"));
                sRegisteredPackages.put(mPackage + "_topics", mBundle.getString("topics"));
            }
            sRegisteredPackages.put(mPackage, mBundle.getString("reg_id"));
            sRegisteredPackages.put(mPackage + "_appid", mBundle.getString("appId"));
            sRegisteredPackages.put(mPackage + "_appkey", mBundle.getString("appKey"));
            sRegisteredPackages.put(mPackage + "_SDK_Version", mBundle.getInt(mPackage));

            mEditor.putString(mPackage, mBundle.getString("reg_id"));
            mEditor.putString(mPackage + "_appid", mBundle.getString("appId"));
            mEditor.putString(mPackage + "_appkey", mBundle.getString("appKey"));
            mEditor.putInt(mPackage + "_SDK_Version", mBundle.getInt(mPackage));

            runTask(2, mEditor);
            // Throttled across all packages. An "active" event is reported at most once per 400
            // ms, and only by the push app's own package. The server request below is built every
            // time.
            if (System.currentTimeMillis() - lastActiveTime > 400) {
                if ("cn.dradaria.neopush".equals(getPackageName())) {
                    lastActiveTime = System.currentTimeMillis();
                    final Bundle bundle = new Bundle();
                    bundle.putString("relate_id", AppUtil.getRelateId(getApplicationContext()));
                    bundle.putString("app_package", mBundle.getString("package_name"));
                    bundle.putString("push_app_regid", mBundle.getString("reg_id"));
                    reportActive(getApplicationContext(), bundle);
                }
            }
            sendContent = new ActiveRequest(mBundle.getString("package_name"),
                    mBundle.getString("reg_id"), mBundle.getString("appId"), mBundle.getString("appKey"));
        }
        return sendContent;
    }

    /**
     * Undoes onCreate in order: receivers, timers, pending handler messages, then dealThread and
     * the executor. Clearing the handlers stops a delayed ping, retry or reconnect from firing
     * after destroy. executor.shutdown still runs tasks already queued, but rejects new ones,
     * which runTask then logs.
     */
    @Override
    public void onDestroy() {
        PushLog.infoTag("zpy", "NeoPushService onDestroy");
        PushLog.infoTag("luzhi", "unregisterReceiver phoneScreenStatusReceiver");

        try {
            unregisterReceiver(phoneScreenReceiver);
        } catch (IllegalArgumentException ex) {

        } catch (Exception e) {

        }

        try {
            unregisterReceiver(netReceiver);
        } catch (IllegalArgumentException ex) {

        } catch (Exception e) {

        }
        try {
            unregisterReceiver(packageReceiver);
        } catch (IllegalArgumentException ex) {

        } catch (Exception e) {

        }

        try {
            if (timeTickTask != null) {
                timeTickTask.cancel();
            }

            if (timeTickTimer != null) {
                timeTickTimer.cancel();
            }

            if (timer != null) {
                timer.cancel();
            }

            if (pingTask != null) {
                pingTask.cancel();
            }

            // Setting these to null makes any later start path build a new Timer. It does not try
            // to schedule on a cancelled one.
            timeTickTimer = null;
            timer = null;
            pingTask = null;
            timeTickTask = null;
        } catch (IllegalArgumentException ex) {

        } catch (Exception e) {

        }

        try {
            if (beatTimeoutHandler != null) {
                beatTimeoutHandler.removeCallbacksAndMessages(null);
            }
            if (pingTimeoutHandler != null) {
                pingTimeoutHandler.removeCallbacksAndMessages(null);
            }
            if (retryHandler != null) {
                retryHandler.removeCallbacksAndMessages(null);
            }
            if (sdkPingHandleOnPresent != null) {
                sdkPingHandleOnPresent.removeCallbacksAndMessages(null);
            }
            if (packageHandler != null) {
                packageHandler.removeCallbacksAndMessages(null);
            }
            if (sdkPingHandler != null) {
                sdkPingHandler.removeCallbacksAndMessages(null);
            }

            try {
                dealThread.quit();
            } catch (Exception e) {

            }
            if (executor != null) {
                executor.shutdown();
            }
            // In another app's sub-process, once the system push is installed, the whole process
            // is killed so the system service handles push alone.
            if (!"cn.dradaria.neopush".equals(getPackageName()) &&
                    AppUtil.isSystemPushInstalled(getApplicationContext())) {
                if (isSubProcess()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread and dispatches on the intent action. Many actions come from this
     * service itself, through startBeatHeart, stopBeatHeart, startReconnect and the ping-alarm
     * helpers. A null intent skips straight to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushLog.infoTag("zpy", "NeoPushService onStartCommand package=" + getPackageName());
        if (intent != null) {
            String action = intent.getAction();
            PushLog.infoTag("zpy", "NeoPushService onStartCommand action=" + action);
            if ("cn.dradaria.neopush.TIMER".equals(action)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getApplicationContext();
                        RepingTask.getInstance().reping(context);
                    }
                }).start();
            } else if ("cn.dradaria.neopush.RECONNECT".equals(action)) {
                // A reconnect is already under way, so a pending SDK-ping failure would only start
                // a second one.
                reconnectTime = System.currentTimeMillis();
                if (sdkPingHandler != null) {
                    sdkPingHandler.removeCallbacksAndMessages(null);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NeoPushSocketManager.INSTANCE.reconnect(getApplicationContext());
                    }
                }).start();
            } else if ("cn.dradaria.neopush.SEND_COMMAND".equals(action)) {
                try {
                    sendCommand(intent.getExtras());
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            } else if ("cn.dradaria.neopush.RESTART_PUSH_SERVICE".equals(action)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NeoPushSocketManager.INSTANCE.connectControlToServer(getApplicationContext());
                    }
                }).start();
            } else if ("BEAT_HEART_NORMAL".equals(action)) {
                if (sdkPingPending) {
                    if (sdkPingHandler != null) {
                        sdkPingHandler.removeCallbacksAndMessages(null);
                    }
                    sdkPingPending = false;
                }
                boolean is_on_open = intent.getBooleanExtra("is_on_open", false);
                resetCount = 0;
                boolean firstPing = false;
                if (retryHandler != null) {
                    retryHandler.removeCallbacksAndMessages(null);
                }
                if (beatTimeoutHandler != null && isOverReConnect && !is_on_open) {
                    firstPing = true;
                    beatTimeoutHandler.sendMessage(beatTimeoutHandler.obtainMessage());
                }
                if (firstPing == false) {
                    if (pingTask != null) {
                        pingTask.cancel();
                    }
                    pingTask = new PingTask();
                    if (timer == null) {
                        timer = new Timer();
                    }
                    try {
                        timer.schedule(pingTask, PushConfig.getInstance().getConnectTimeout());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            } else if ("BEAT_HEART_STOP".equals(action)) {
                isBeatPending = false;
                retryHandler.removeCallbacksAndMessages(null);
                pingTimeoutHandler.removeCallbacksAndMessages(null);
                if (timer != null) {
                    timer.cancel();
                }
                resetCount = 0;
                timer = null;
                isOverReConnect = false;
            } else if ("COMMAND_STOP".equals(action)) {
                retryHandler.removeCallbacksAndMessages(null);
                pingTimeoutHandler.removeCallbacksAndMessages(null);
                if (timer != null) {
                    timer.cancel();
                }
                if (timeTickTimer != null) {
                    timeTickTimer.cancel();
                }
                if (timeTickTask != null) {
                    timeTickTask.cancel();
                }
                resetCount = 0;
                timer = null;
                timeTickTimer = null;
                isOverReConnect = false;
                NeoPushSocketManager.INSTANCE.disConnect();
                stopSelf();
            } else if ("BEAT_HEART_RECONNECT".equals(action)) {
                if (retryHandler != null) {
                    retryHandler.removeCallbacksAndMessages(null);
                }
                if (beatTimeoutHandler != null && isOverReConnect) {
                    beatTimeoutHandler.sendMessage(beatTimeoutHandler.obtainMessage());
                }
                if (pingTask != null) {
                    pingTask.cancel();
                }
                pingTask = new PingTask();
                if (timer == null) {
                    timer = new Timer();
                }
                try {
                    timer.schedule(pingTask, 1000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if ("PING_ALARM_STOP".equals(action)) {
                (new Thread() {
                    public void run() {
                        super.run();
                        PushLog.infoTag("luzhi", "stop_ping_alarm");
                        PingTimer.INSTACE.stopPingAlarm(getApplicationContext());
                    }
                }).start();
                // Screen on moves the heartbeat back from the alarm to the timer, and the minute
                // tick is restarted with it.
                startTimeTickTimer();
            } else if ("PING_ALARM_START".equals(action)) {
                (new Thread() {
                    public void run() {
                        super.run();
                        PushLog.infoTag("luzhi", "start_ping_alarm");
                        PingTimer.INSTACE.startPingAlarm(getApplicationContext(), false);
                    }
                }).start();
            } else {
                // The app is opened either through the supplied common-control intent or through
                // the launcher intent of package_name. The same extras are then passed to
                // sendCommand, so the server is told only when they carry a command such as
                // "send_click".
                if ("CLICK_NORMAL_APP_BROADCAST".equals(action)) {
                    final Bundle bundle = intent.getExtras();
                    if (bundle.getBoolean("use_common_control", false)) {
                        dispatchIntent(getApplicationContext(), bundle.getString("package_name"),
                                bundle.getString("common_type"), bundle.getString("common_action"),
                                bundle.getString("common_uri"), bundle.getString("common_classname"), bundle.getBundle("common_extra"));
                    } else {
                        PackageManager mPackageManager = getApplicationContext().getPackageManager();
                        Intent intenta = mPackageManager.getLaunchIntentForPackage(bundle.getString("package_name"));
                        if (intenta != null) {
                            intenta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intenta);
                        }
                    }
                    PushLog.infoTag("luzhi", "拉起app" + bundle.getString("package_name") + "    " + bundle.getLong("message_id"));
                    try {
                        sendCommand(bundle);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if ("CLICK_SDK_APP_BROADCAST".equals(action)) {
                    final Handler handler = new Handler();
                    final long messageId = intent.getLongExtra("message_id", 0);
                    final String packageName = intent.getStringExtra("package_name");
                    final int msgSubType = intent.getIntExtra("message_sub_type", 0);
                    final int msgType = intent.getIntExtra("message_type", 0);
                    final int resultCode = intent.getIntExtra("result_code", 0);
                    final String reason = intent.getStringExtra("reason");
                    final String topics = intent.getStringExtra("topics");
                    // The version is read between AppUtil.lockPreferences and unlockPreferences,
                    // the same lock generateRequestId uses.
                    AppUtil.lockPreferences();
                    SharedPreferences sdkVersionSp = getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
                    int sdkVersion = sdkVersionSp.getInt(packageName + "_SDK_Version", 0);
                    AppUtil.unlockPreferences();
                    PushLog.infoTag("luzhi", "sdkVersion" + " " + sdkVersion);
                    if (sdkVersion == 0) {

                        Intent mIntent = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
                        mIntent.setComponent(new ComponentName(packageName, "cn.dradaria.neopush.sdk.PushMessageHandler"));
                        Bundle mBundle = new Bundle();
                        mBundle.putLong("message_id", messageId);
                        mBundle.putInt("message_type", msgType);
                        mBundle.putInt("message_sub_type", msgSubType);
                        mBundle.putInt("message_type", msgType);
                        mBundle.putInt("result_code", resultCode);
                        mBundle.putString("reason", reason);
                        mBundle.putString("topics", topics);
                        mIntent.putExtras(mBundle);
                        startService(mIntent);
                    } else if (sdkVersion == -1) {
                        Intent bindIntent = new Intent();
                        bindIntent.setComponent(new ComponentName(packageName, "cn.dradaria.neopush.sdk.PushMessageHandler"));
                        final ServiceConnection connection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                PushLog.infoTag("luzhi", "bind time dis = " + (System.currentTimeMillis() - startBindTime));
                                // The call succeeded in binding, so the 400 ms fallback is
                                // dropped. Without this step the message would also be delivered a
                                // second time through the started service.
                                handler.removeCallbacksAndMessages(null);
                                IPushMessageHandler mIPushMessageHandler = IPushMessageHandler.IPushMessageHandlerStub.asInterface(service);
                                try {
                                    if (mIPushMessageHandler != null) {
                                        mIPushMessageHandler.handleMessage(messageId,
                                                msgType, msgSubType, packageName, resultCode, topics, reason);
                                    }
                                    PushLog.infoTag("luzhi", "do success");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // The binding is only needed for this one call. Unbinding
                                    // right after releases the app's service.
                                    unbindService(this);
                                } catch (Exception ex1) {
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                PushLog.infoTag("luzhi", "bind fail");
                            }
                        };
                        try {
                            bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        startBindTime = System.currentTimeMillis();
                        // fall back to the intent based delivery if binding does not connect in time
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    unbindService(connection);
                                } catch (Exception ex1) {
                                }
                                PushLog.infoTag("luzhi", "use old style");
                                Intent mIntent = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
                                mIntent.setComponent(new ComponentName(packageName, "cn.dradaria.neopush.sdk.PushMessageHandler"));
                                Bundle mBundle = new Bundle();
                                mBundle.putLong("message_id", messageId);
                                mBundle.putInt("message_type", msgType);
                                mBundle.putInt("message_sub_type", msgSubType);
                                mBundle.putInt("message_type", msgType);
                                mBundle.putInt("result_code", resultCode);
                                mBundle.putString("reason", reason);
                                mBundle.putString("topics", topics);
                                mIntent.putExtras(mBundle);
                                startService(mIntent);
                            }
                        }, 400);
                    } else {
                        // No fallback here. If binding never connects, the message is not
                        // delivered through this path.
                        final long bindTime = System.currentTimeMillis();
                        Intent mIntent = new Intent();
                        mIntent.setComponent(new ComponentName(packageName, "cn.dradaria.neopush.sdk.PushMessageHandler"));
                        ServiceConnection connection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(
                                    ComponentName name, IBinder service) {
                                PushLog.infoTag("luzhi", "bind time dis = " + (System.currentTimeMillis() - bindTime));
                                handler.removeCallbacksAndMessages(null);
                                IPushMessageHandler mIPushMessageHandler = IPushMessageHandler.IPushMessageHandlerStub.asInterface(service);
                                try {
                                    if (mIPushMessageHandler != null) {
                                        mIPushMessageHandler.handleMessage(messageId,
                                                msgType, msgSubType, packageName, resultCode, topics, reason);
                                    }
                                    PushLog.infoTag("luzhi", "do success");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    unbindService(this);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                PushLog.infoTag("luzhi", "bind fail");
                            }

                        };
                        try {
                            bindService(mIntent, connection, Context.BIND_AUTO_CREATE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if ("SET_ISDEBUG".equals(action)) {
                    boolean isDebug = intent.getBooleanExtra("IS_DEBUG", false);
                    if (PushStore.getDebugFlag(getApplicationContext()) != null && !PushStore.getDebugFlag(getApplicationContext()).equals("")) {
                        String newInfo = "";
                        if (isDebug) {
                            newInfo = "yes";
                        } else {
                            newInfo = "no";
                        }
                        if (!PushStore.getDebugFlag(getApplicationContext()).equals(newInfo)) {
                            NeoPushSocketManager.INSTANCE.clearTicket(getApplicationContext());
                            MessageDbHelper.clearMessages(getApplicationContext());
                            SharedPreferences sp = getApplicationContext().getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("HasSetDevice", false);
                            editor.commit();
                            PushLog.infoTag("luzhi", "info is change clear config");
                        }
                    } else {
                        NeoPushSocketManager.INSTANCE.clearTicket(getApplicationContext());
                        MessageDbHelper.clearMessages(getApplicationContext());
                        SharedPreferences sp = getApplicationContext().getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("HasSetDevice", false);
                        editor.commit();
                        PushLog.infoTag("luzhi", "last_info_is_null clear config");
                    }
                    BuildConfig.setTestMode(isDebug);
                    PushStore.saveDebugFlag(getApplicationContext());
                    // When the system push service is installed, this instance stops after the
                    // mode change.
                    if (AppUtil.isSystemPushInstalled(getApplicationContext())) {
                        this.stopSelf();
                    }
                } else if ("PACKAGE_REPLACED".equals(action)) {
                    // Unlike the receiver path, this replace check is queued directly and not
                    // debounced through packageHandler.
                    String packinfo = intent.getStringExtra("packinfo");
                    runTask(7, packinfo);
                } else if ("cn.dradaria.neopush.PING_TIMER".equals(action)) {
                    runTask(8, null);
                } else if ("cn.dradaria.neopush.REPING_CHECK_TIMER".equals(action)) {
                    runTask(9, null);
                } else if ("RECEVE_BROAD_CAST".equals(action)) {
                    String broadCastAction = intent.getStringExtra("BROADCAST_ACTION");
                    runTask(4, broadCastAction);
                } else if ("SHOULD_QUERY_DATABASE".equals(action)) {
                    runTask(10, null);
                } else if ("SEARCH_APP_IN_NEOSTORE".equals(action)) {
                    String packageName = intent.getStringExtra("package_name");
                    String commonIntentType = intent.getStringExtra("common_type");
                    String commonIntentAction = intent.getStringExtra("common_action");
                    String commonIntentUri = intent.getStringExtra("common_uri");
                    String commonIntentClass = intent.getStringExtra("common_classname");
                    Bundle commonIntentBundle = intent.getBundleExtra("common_extra");
                    dispatchIntent(getApplicationContext(), packageName, commonIntentType, commonIntentAction, commonIntentUri, commonIntentClass, commonIntentBundle);
                } else if ("send_ping".equals(action)) {
                    Log.i("NubiaPush", "send ping by sdk");
                    if (sdkPingHandler != null) {
                        sdkPingHandler.removeCallbacksAndMessages(null);
                    }
                    sdkPingPending = true;
                    runTask(16, null);
                    if (sdkPingHandler != null && NeoPushSocketManager.INSTANCE.isConnect()) {
                        sdkPingHandler.sendMessageDelayed(sdkPingHandler.obtainMessage(), 5000);
                    }
                }
            }
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onRebind(Intent intent) {
        PushLog.infoTag("zpy", "NeoPushService onRebind");
        super.onRebind(intent);
    }

    /**
     * The result is passed to routeMessage as its third argument. It is true only when more than
     * 60000 ms have passed since the latest insert for this notify id. For example, with the last
     * insert 30 s ago it is false, and with no stored time (0) it is true.
     */
    private static boolean shouldNotify(Context context, MessageContent mContent) {
        boolean needNotify = false;
        long latestTime = MessageDbHelper.getLatestInsertTime(context, AppUtil.getNotifyId(mContent.packageName, mContent.notifyId, mContent.type));
        PushLog.info("shouldUseSoundOrVibrate lastNotifyTime=" + latestTime);
        long currentTime = System.currentTimeMillis();
        if (currentTime - latestTime > 60 * 1000) {
            needNotify = true;
        }
        return needNotify;
    }

    /**
     * Called on the executor thread through handleTask case 4. It switches the heartbeat between
     * the in-process timer (screen on) and the ping alarm (screen off), reacts to connectivity
     * changes, and on each minute tick rescans stored messages.
     */
    private void handleBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            isScreenOn = true;
            try {
                // netReceiver is unregistered on screen off, so it is registered again here. The
                // flag drops the event delivered on registration.
                ignoreNetWorkChange = true;

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(netReceiver, intentFilter, null, sendHandler);

            } catch (IllegalArgumentException ex1) {

            } catch (Exception e) {

            }

            stopPingAlarm(context);
            NeoPushSocketManager.INSTANCE.setCurrentBeatHeartStyle("BEAT_HEART_BY_TIMER");
            boolean isAvailable = DeviceInfo.isNetworkAvailable(context);
            int network = DeviceInfo.getNetworkType(context);
            if (isAvailable && (network != 2)) {
                startBeatHeart(context);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            isScreenOn = false;
            try {
                unregisterReceiver(netReceiver);
            } catch (IllegalArgumentException ex1) {
            } catch (Exception e) {

            }
            if (sdkPingHandleOnPresent != null) {
                sdkPingHandleOnPresent.removeCallbacksAndMessages(null);
            }
            stopBeatHeart(context);
            NeoPushSocketManager.INSTANCE.setCurrentBeatHeartStyle("BEAT_HEART_BY_ALARM");
            // The alarm is only started when a Wi-Fi or mobile connection exists. Without one,
            // neither the timer nor the alarm runs until the screen turns on or connectivity
            // returns.
            if (DeviceInfo.isWifiConnected(getApplicationContext()) ||
                    DeviceInfo.isMobileConnected(getApplicationContext())) {
                startPingAlarm(context);
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            PushLog.infoTag("zpy", "ACTION_USER_PRESENT");
            if (sdkPingHandleOnPresent != null) {
                sdkPingHandleOnPresent.removeCallbacksAndMessages(null);
                // Repeated unlocks within 5 s reset the delay, so only the last one triggers a
                // reconnect.
                sdkPingHandleOnPresent.sendMessageDelayed(sdkPingHandleOnPresent.obtainMessage(), 5000);
            }
            if ("cn.dradaria.neopush".equals(context.getPackageName())) {
                PushApplication.fetchConfiguration();
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (cm != null) {
                info = cm.getActiveNetworkInfo();
            }
            if (info != null && info.isAvailable()) {
                // These subtype codes stop the heartbeat and skip the reconnect. All other
                // subtypes may reconnect. Both paths turn auto-reconnect off, which makes the next
                // timeout or success restart interval tuning from the floor.
                switch (info.getSubtype()) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                        PushConfig.getInstance().setAutoReconnect(false);
                        lastNetworkType = -1;
                        stopBeatHeart(context);
                        break;
                    default:
                        PushConfig.getInstance().setAutoReconnect(false);
                        Log.i("NubiaPush", "net connect");
                        try {
                            if ("BEAT_HEART_BY_TIMER".equals(NeoPushSocketManager.INSTANCE.getCurrentBeatHeartStyle())) {
                                startBeatHeart(context);
                            }
                            boolean shouldReconnect = ("cn.dradaria.neopush".equals(context.getPackageName()) ||
                                    (AppUtil.isSystemPushInstalled(context) == false
                                            && "cn.dradaria.neopush".equals(context.getPackageName()) == false));
                            // Requires the gating and at least 2 s since creation. It also
                            // requires a changed network type, type 1, or a dropped socket. For
                            // example, a repeated event on the same connected type other than 1
                            // does not reconnect, while every type-1 event does.
                            if (shouldReconnect
                                    && AppUtil.isPushEnabled(context)
                                    && (System.currentTimeMillis() - getCreateTime() > 2000) &&
                                    ((lastNetworkType != info.getType()) ||
                                            (info.getType() == 1)
                                            || !NeoPushSocketManager.INSTANCE.isConnect())) {
                                lastNetworkType = info.getType();
                                startReconnect(context);
                            }
                        } catch (Exception e) {
                            if (e != null && e.getMessage() != null) {
                                PushLog.infoTag("luzhi", "kill by man" + e.getMessage().toString());
                            }
                        }
                        break;
                }
            } else {
                Log.i("NubiaPush", "net disconnect");
                PushConfig.getInstance().setAutoReconnect(false);
                lastNetworkType = -1;
                stopBeatHeart(context);
                try {
                    boolean shouldStartReconnect = ("cn.dradaria.neopush".equals(context.getPackageName()) ||
                            (AppUtil.isSystemPushInstalled(context) == false
                                    && "cn.dradaria.neopush".equals(context.getPackageName()) == false));
                    // Even with no usable network a RECONNECT is sent, so the socket manager sees
                    // the loss at once.
                    if (shouldStartReconnect && AppUtil.isPushEnabled(context)) {
                        startReconnect(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            if (context.getPackageName() != null && context.getPackageName().equals("cn.dradaria.neopush")) {
                checkUpgrade(context);
            }
            boolean isHaveMsg = false;
            try {
                if (AppUtil.isWaitingForWifi(context)) {
                    // The wait-for-Wi-Fi flag is cleared as soon as the network type is 1.
                    if (DeviceInfo.getNetworkType(context) == 1) {
                        AppUtil.setWaitingForWifi(context, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listNotify != null && listNotify.size() > 0) {
                for (int i = 0; i < listNotify.size(); i++) {
                    HashMap map = listNotify.get(i);
                    long showtime = (Long) map.get("showtime");
                    long overtime = (Long) map.get("overtime");
                    // Times are compared in seconds. A cached message counts as due when its show
                    // time is less than 60 s away or already passed and its expiry has not passed.
                    // For example, a show time of now+30 is due and now+120 is not.
                    if ((showtime - System.currentTimeMillis() / 1000) < 1 * 60L
                            && overtime >= System.currentTimeMillis() / 1000) {
                        isHaveMsg = true;
                        break;
                    }
                }
            }
            SharedPreferences sharePreference = getApplicationContext().getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
            long lastQueryTime = sharePreference.getLong("QUERY_DATABASE_NORMAL_TIME", 0);
            long lastQueryFlagTime = sharePreference.getLong("QUERY_DATABASE_FLAG_TIME", 0);
            // A scan happens when a cached message is due, on the first-run path, after 3 h since
            // the last normal scan, or after 8 h since the last flagged scan.
            if (isHaveMsg || isFirst || (System.currentTimeMillis() - lastQueryTime) >= QUERY_DATABASE_NORMAL_WAITING_TIME
                    || (System.currentTimeMillis() - lastQueryFlagTime) >= QUERY_DATABASE_FLAG_WAITING_TIME) {

                if (isFirst && notifyTotalTime == 0 && totalQueryTime < 4) {
                    notifyTotalTime++;
                    totalQueryTime++;
                } else {
                    totalQueryTime = 0;
                    // Uses > while the test above uses >=. At exactly 8 h the scan runs, but as a
                    // normal scan, and only the normal timestamp is updated.
                    final boolean timeFlag = (System.currentTimeMillis() - lastQueryFlagTime) > QUERY_DATABASE_FLAG_WAITING_TIME ? true : false;
                    boolean isSpecial = timeFlag;
                    if (listNotify != null) {
                        listNotify.clear();
                    }
                    PushLog.infoTag("luzhi", "QueryDatabase");
                    Bundle bundleinfo = null;
                    if (isSpecial) {
                        bundleinfo = MessageDbHelper.getUnnotifiedMessages(context, true);
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE).edit();
                        editor.putLong("QUERY_DATABASE_FLAG_TIME", System.currentTimeMillis());
                        editor.apply();
                    } else {
                        bundleinfo = MessageDbHelper.getUnnotifiedMessages(context, false);
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE).edit();
                        editor.putLong("QUERY_DATABASE_NORMAL_TIME", System.currentTimeMillis());
                        editor.apply();
                    }
                    if (bundleinfo != null) {
                        // Each value in the bundle is one message's own Bundle. It refills the
                        // cache and is routed only if it falls in the same due window as above.
                        Set<String> infos = bundleinfo.keySet();

                        if (infos != null) {

                            for (String info : infos) {
                                Bundle bundle = (Bundle) bundleinfo.get(info);
                                if (listNotify != null) {
                                    if (bundle != null) {
                                        HashMap map = new HashMap<String, Long>();
                                        map.put("showtime", bundle.getLong("notify_time"));
                                        map.put("overtime", bundle.getLong("overdate_time"));
                                        listNotify.add(map);
                                    }
                                }

                                if (bundle != null && bundle.getLong("notify_time") - System.currentTimeMillis() / 1000 < 1 * 60L
                                        && bundle.getLong("overdate_time") >= System.currentTimeMillis() / 1000) {

                                    MessageContent mBeanItem = PushMessage.toProtocolMessage(bundle);
                                    PushLog.infoTag("luzhi", "has message");
                                    // each message is re-notified at most three times unless the long interval has passed
                                    if (specialIds != null && (!specialIds.containsKey(mBeanItem.messageId) || (specialIds.containsKey(mBeanItem.messageId) && specialIds.get(mBeanItem.messageId) < 3))
                                            || timeFlag) {
                                        if (specialIds.containsKey(mBeanItem.messageId)) {
                                            specialIds.put(mBeanItem.messageId, specialIds.get(mBeanItem.messageId) + 1);
                                        } else {
                                            specialIds.put(mBeanItem.messageId, 1);
                                        }
                                        if (mBeanItem != null) {
                                            PushLog.infoTag("luzhi", "start notify message");

                                            PushNotifier.routeMessage(
                                                    context, mBeanItem, shouldNotify(context, mBeanItem));
                                        }
                                    } else {
                                        // A message already routed three times in this service's
                                        // lifetime is marked special in the database instead of
                                        // being shown again.
                                        MessageDbHelper.markSpecial(getApplicationContext(), mBeanItem.messageId);
                                    }

                                }
                            }
                        }
                    }
                    isFirst = false;
                }
            }
        }
    }

    /**
     * Runs on dealThread through sendHandler. Adds and replaces are debounced per package for
     * packageInterval, and connectivity changes for broadcastInterval. For example, two ADDED
     * broadcasts for one package 500 ms apart cancel the first message, so a single task 6 runs
     * 1500 ms after the second.
     */
    private void handlePackageBroadcast(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String packageInfo = intent.getStringExtra("packinfo");
                Object info = null;

                if (shouldReRegPackageList != null && shouldReRegPackageList.size() > 0) {
                    for (int i = 0; i < shouldReRegPackageList.size(); i++) {
                        // Entries are matched by text, but the stored object is reused so
                        // removeMessages can find the earlier message by identity.
                        if (packageInfo != null && packageInfo.equals(shouldReRegPackageList.get(i) + "")) {
                            info = shouldReRegPackageList.get(i);
                            break;
                        }
                    }
                }

                if (packageHandler != null) {
                    if (info != null) {
                        packageHandler.removeMessages(13, info);
                    }
                    Message message = packageHandler.obtainMessage();
                    message.what = 13;
                    if (info != null) {
                        message.obj = info;
                    } else {
                        message.obj = packageInfo;
                    }
                    if (shouldReRegPackageList != null && shouldReRegPackageList.contains(message.obj) == false) {
                        shouldReRegPackageList.add(message.obj);
                    }
                    packageHandler.sendMessageDelayed(message, packageInterval);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // the sticky broadcast delivered right after registering is skipped
                if (ignoreNetWorkChange) {
                    ignoreNetWorkChange = false;
                    return;
                }
                if (packageHandler != null) {
                    // Only the latest connectivity change within 1200 ms reaches task 4.
                    packageHandler.removeMessages(12);
                    Message message = packageHandler.obtainMessage();
                    message.what = 12;
                    packageHandler.sendMessageDelayed(message, broadcastInterval);
                }
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {

                String packageInfo = intent.getStringExtra("packinfo");
                Object info = null;
                if (shouldReRegPackageList != null && shouldReRegPackageList.size() > 0) {
                    for (int i = 0; i < shouldReRegPackageList.size(); i++) {
                        if (packageInfo != null && packageInfo.equals(shouldReRegPackageList.get(i) + "")) {
                            info = shouldReRegPackageList.get(i);
                            break;
                        }
                    }
                }
                if (packageHandler != null) {
                    if (info != null) {
                        packageHandler.removeMessages(14, info);
                        // A replace also cancels a pending add for the same package, so an install
                        // followed by a replace results in one check only.
                        packageHandler.removeMessages(13, info);
                    }
                    Message message = packageHandler.obtainMessage();
                    message.what = 14;
                    if (info != null) {
                        message.obj = info;
                    } else {
                        message.obj = packageInfo;
                    }
                    if (shouldReRegPackageList != null && shouldReRegPackageList.contains(message.obj) == false) {
                        shouldReRegPackageList.add(message.obj);
                    }
                    packageHandler.sendMessageDelayed(message, packageInterval);
                }
            }
        }
    }

    /**
     * Only records the check time, at most once per 24 h. Math.abs makes a clock set backwards by
     * more than a day also count as due. The write runs on a new thread so commit does not block
     * the caller.
     */
    private void checkUpgrade(final Context context) {
        long checkTime = 0l;
        try {
            SharedPreferences sp = context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
            if (sp != null) {
                checkTime = sp.getLong("check_upgrade_time", 0l);
            }
            long gap = Math.abs(System.currentTimeMillis() - checkTime);
            if (gap > CHECK_UPGRADE_WAITING_TIME) {
                (new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        SharedPreferences.Editor editor = context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE).edit();
                        editor.putLong("check_upgrade_time", System.currentTimeMillis());
                        editor.commit();
                        PushLog.infoTag("luzhi", "CHECK_UPGRADE_TIME SAVE SUCCESS");
                    }
                }).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on timeTickTimer's thread and only queues the tick on the executor. The scan work
     * therefore never overlaps other executor tasks.
     */
    class TimeTickTask extends TimerTask {
        @Override
        public void run() {
            runTask(4, Intent.ACTION_TIME_TICK);
        }
    }

    /**
     * Cancels any previous task first, so calling this again from PING_ALARM_STOP does not stack a
     * second 60 s schedule.
     */
    private void startTimeTickTimer() {

        if (timeTickTask != null) {
            try {
                timeTickTask.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        timeTickTask = new TimeTickTask();

        if (timeTickTimer == null) {
            timeTickTimer = new Timer();
        }

        try {
            timeTickTimer.schedule(timeTickTask, 60 * 1000, 60 * 1000);

        } catch (IllegalStateException e) {
            if (timeTickTimer != null) {
                try {
                    timeTickTimer.cancel();
                    timeTickTimer = null;
                } catch (Exception ex1) {
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * The heartbeat and reconnect helpers send intents to the component from
     * AppUtil.getPushServiceComponent, which may be another package's push service. The ping-alarm
     * helpers always target this class. Either way the action is handled later in onStartCommand
     * on the main thread.
     */
    private void startBeatHeart(Context context) {
        Intent intent = new Intent("BEAT_HEART_NORMAL");
        intent.setComponent(AppUtil.getPushServiceComponent(context.getApplicationContext()));
        context.startService(intent);
    }

    private void stopBeatHeart(Context context) {
        Intent intent = new Intent("BEAT_HEART_STOP");
        intent.setComponent(AppUtil.getPushServiceComponent(context.getApplicationContext()));
        context.startService(intent);
    }

    private void startReconnect(Context context) {
        PushLog.infoTag("luzhi", "reconnect start service");
        Intent intent = new Intent("cn.dradaria.neopush.RECONNECT");
        intent.setComponent(AppUtil.getPushServiceComponent(context.getApplicationContext()));
        context.startService(intent);
        PushLog.infoTag("luzhi", "reconnect start service end");
    }

    private void stopPingAlarm(Context context) {
        Intent intent = new Intent(context, NeoPushService.class);
        intent.setAction("PING_ALARM_STOP");
        context.startService(intent);
    }

    private void startPingAlarm(Context context) {
        Intent intent = new Intent(context, NeoPushService.class);
        intent.setAction("PING_ALARM_START");
        context.startService(intent);
    }

    /**
     * All tasks run one at a time, in submission order, on the single executor thread. The task is
     * dropped when executor is null (before onCreate sets it) or rejected after shutdown.
     * Exceptions from handleTask are caught and logged.
     */
    private void runTask(final int messageType, final Object obj) {
        if (executor != null) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleTask(messageType, obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                PushLog.infoTag("luzhi", "reject");
            }
        }
    }


    /**
     * Binder calls arrive on binder threads. Each method returns null when the service reference
     * is cleared or when the calling uid does not own packageName, so an app can read only its own
     * stored messages.
     */
    private class ServiceBinder extends INBPushService.INBPushServiceStub {
        WeakReference<NeoPushService> serviceRef;

        ServiceBinder(NeoPushService service) {
            serviceRef = new WeakReference<NeoPushService>(service);
        }

        @Override
        public Bundle getBundle(String packageName) throws RemoteException {
            final NeoPushService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            if (isCallerOwnPackage(packageName)) {
                return service.getPassthroughMessages(packageName);
            }
            return null;
        }

        @Override
        public Bundle getBundleAt(long msgId, String packageName) throws RemoteException {
            final NeoPushService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            if (isCallerOwnPackage(packageName)) {
                return service.getClickedMessage(packageName, msgId);
            }
            return null;
        }
    }

    /**
     * Builds one intent from the common_* parts. Action with URI gives Intent(action, uri). An
     * explicit class and the target package are added except for broadcasts. "startService",
     * "startActivity" and "sendBroadcast" are launched, and any other type launches nothing.
     */
    private void dispatchIntent(Context context, String packageName,
                                String commonIntentType, String commonIntentAction,
                                String commonIntentUri, String commonIntentClass, Bundle commonIntentBundle) {

        try {
            Intent intent = null;
            // For "sendBroadcast" an intent exists only when an action is given. Its URI is added
            // just before sending and no package or class is set. An empty action produces no
            // broadcast.
            if (!TextUtils.isEmpty(commonIntentUri) && !TextUtils.isEmpty(commonIntentAction) && !"sendBroadcast".equals(commonIntentType)) {
                Uri uri = Uri.parse(commonIntentUri);
                intent = new Intent(commonIntentAction, uri);
            } else if (!TextUtils.isEmpty(commonIntentAction)) {
                if (intent == null) {
                    intent = new Intent();
                }
                if ("startService".equals(commonIntentType)) {
                    intent = new Intent(commonIntentAction);
                } else {
                    intent.setAction(commonIntentAction);
                }

            }
            if (!TextUtils.isEmpty(commonIntentClass) && !"sendBroadcast".equals(commonIntentType)) {
                if (intent == null) {
                    intent = new Intent();
                }
                intent.setClassName(packageName, commonIntentClass);
            }
            if (!TextUtils.isEmpty(packageName) && !"sendBroadcast".equals(commonIntentType)) {
                if (intent == null) {
                    intent = new Intent();
                }
                intent.setPackage(packageName);
            }
            if (intent != null && commonIntentBundle != null) {
                intent.putExtras(commonIntentBundle);
            }
            if ("startService".equals(commonIntentType) && intent != null) {
                context.startService(intent);
            } else if ("startActivity".equals(commonIntentType) && intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if ("sendBroadcast".equals(commonIntentType) && intent != null) {
                if (!TextUtils.isEmpty(commonIntentUri)) {
                    Uri uri = Uri.parse(commonIntentUri);
                    intent.setData(uri);
                }
                PushLog.infoTag("luzhi", "send broadcast action " + commonIntentAction);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setComponentEnabled(Context mContext, ComponentName clazz) {
        if (mContext == null) {
            return;
        }
        try {
            PackageManager mPackageManager = mContext.getPackageManager();
            mPackageManager.setComponentEnabledSetting(clazz, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {

        }
    }


    /**
     * The retCode argument receives a request id from generateRequestId.
     */
    private void reportPushClick(Context context, String packageName, long messageId, int retCode) {
        if (context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("push_message_id", messageId + "");
        bundle.putInt("push_message_retcode", retCode);
        bundle.putString("relate_id", AppUtil.getRelateId(context));
        bundle.putString("app_package", packageName);
        AppUtil.reportEvent(context, "push_message_click", "count", 1 + "", bundle);
    }


    private void reportUnregister(Context context, Bundle mBundleAnalysis) {
        AppUtil.reportEvent(context, "push_app_unregister", "count", 1 + "", mBundleAnalysis);
    }


    private void reportRegister(Context context, Bundle mBundleAnalysis) {
        if (context == null) {
            return;
        }
        AppUtil.reportEvent(context, "push_app_register", "count", 1 + "", mBundleAnalysis);
    }

    private void reportActive(Context context, Bundle mBundleAnalysis) {
        if (context == null) {
            return;
        }
        AppUtil.reportEvent(context, "push_app_active", "count", 1 + "", mBundleAnalysis);
    }

    /**
     * Returns the stored counter and stores counter+1 while holding the AppUtil preference lock,
     * so ids are 0, 1, 2 and so on. apply updates the in-memory value at once and writes to disk
     * later, so a following call already sees the increment.
     */
    private int generateRequestId() {
        AppUtil.lockPreferences();
        SharedPreferences sp = this.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
        int temp = sp.getInt("requestId", 0);
        SharedPreferences.Editor mEditor = sp.edit();
        mEditor.putInt("requestId", temp + 1);
        mEditor.apply();
        PushLog.info("generateRequestId = " + temp);
        AppUtil.unlockPreferences();
        return temp;
    }
}
