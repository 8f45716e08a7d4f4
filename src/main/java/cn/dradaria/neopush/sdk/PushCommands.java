/*
 * Static entry points the host app calls to talk to the push service: each packs a command into a
 * Bundle and starts the service returned by AppUtil.getPushServiceComponent. activate first runs
 * an update check and AppUtil setup. It then sends an 'active' command with the stored RegID, or
 * falls back to registerApp, which registers after a short delay. setAlias throttles itself with a
 * static counter kept across calls. activate, registerApp's delayed task and setAlias bracket
 * their work with AppUtil.beginCall and endCall.
 */
package cn.dradaria.neopush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.PushLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushCommands {



    /**
     * Counts alias requests made within 20 seconds of the stored alias-set time and is reset to 0
     * otherwise; being static, it persists across calls for the life of the process.
     */
    private static long aliasAttempts = 0;
    private static long sendCount = 0;
    private static long lastTime = 0;
    static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Reports no failure to the caller: any Exception from the steps below is caught and dropped
     * before endCall runs. checkUpdate and initCommons run first on every call, whatever branch
     * follows.
     */
    public static void activate(final Context context, String appId, final String appKey, List<String> topics, String alias) {
        AppUtil.beginCall();
        try
        {
            checkUpdate(context);
            initCommons(context);
            // With system push on, a push app whose versionCode is under 153 (including 0 when it
            // is not installed) always goes through registerApp, even if a RegID is saved; at 153
            // or above the same saved-RegID check as the else branch applies.
            if (AppUtil.useSystemPush(context)) {
                int versionCode = getVersionCode(context, "cn.dradaria.neopush");
                if (versionCode >= 153) {
                    PushUtils.requireNotNull(context, "context");
                    PushUtils.requireNotNull(appId, "appId");
                    PushUtils.requireNotNull(appKey, "appKey");
                    final Context appContext = context.getApplicationContext();
                    SharedPreferences pref = context.getSharedPreferences("SaveReg", Context.MODE_PRIVATE);
                    String regId = pref.getString("RegID", "");
                    // An absent or empty RegID means no earlier registration is stored, so the app
                    // registers from scratch.
                    if ((regId == null) || (regId.equals(""))) {
                        registerApp(context, appId, appKey, topics, alias);
                    } else {
                        // The app's own NeoPushService is stopped before the active command is
                        // sent to the component AppUtil chooses.
                        stopNeoPushService(context, appId, appKey, topics, alias);
                        final Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                        intent.setComponent(AppUtil.getPushServiceComponent(appContext));
                        Bundle commands = new Bundle();
                        commands.putString("command", "active");
                        commands.putString("package_name", context.getPackageName());
                        commands.putString("reg_id", regId);
                        commands.putString("appId", appId);
                        commands.putString("appKey", appKey);
                        commands.putString("alias", alias);
                        commands.putString("topics", PushUtils.toJsonArray(topics));
                        // The package name serves as the key for the constant 162, the same value
                        // PushMessageHandler's binder returns from getState.
                        commands.putInt(context.getPackageName(), 162);
                        intent.putExtras(commands);
                        PushLog.info("SendActive push = " + intent.getComponent().getPackageName() + "   regid  " + regId);
                        appContext.startService(intent);
                    }
                } else {
                    registerApp(context, appId, appKey, topics, alias);
                }
            }else {
                // Without system push no version check is made; the flow matches the saved-RegID
                // path above.
                PushUtils.requireNotNull(context, "context");
                PushUtils.requireNotNull(appId, "appId");
                PushUtils.requireNotNull(appKey, "appKey");
                final Context appContext = context.getApplicationContext();
                SharedPreferences pref = context.getSharedPreferences("SaveReg", Context.MODE_PRIVATE);
                String regId = pref.getString("RegID", "");
                if ((regId == null) || (regId.equals(""))) {
                    registerApp(context, appId, appKey, topics, alias);
                } else {
                    stopNeoPushService(context, appId, appKey, topics, alias);
                    final Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                    intent.setComponent(AppUtil.getPushServiceComponent(appContext));
                    Bundle commands = new Bundle();
                    commands.putString("command", "active");
                    commands.putString("package_name", context.getPackageName());
                    commands.putString("reg_id", regId);
                    commands.putString("appId", appId);
                    commands.putString("appKey", appKey);
                    commands.putString("alias", alias);
                    commands.putString("topics", PushUtils.toJsonArray(topics));
                    commands.putInt(context.getPackageName(), 162);
                    intent.putExtras(commands);
                    PushLog.info("SendActive push = " + intent.getComponent().getPackageName() + "   regid  " + regId);
                    appContext.startService(intent);
                }
            }



        }catch (IllegalArgumentException e)
        {

        }
        catch (Exception e)
        {

        }
        AppUtil.endCall();
    }

    /**
     * Registers from scratch: stops the app's own service now, then 30 ms later on the main thread
     * derives a reg id with PushUtils.encryptDeviceInfo, sends 'register_app' with it and the
     * topics as JSON, and saves appId, reg id and appKey through PushStore. The null checks run
     * before anything is posted, so a null argument fails in the caller rather than in the delayed
     * task.
     */
    private static void registerApp(final Context context, final String appId, final String appKey, final List<String> topics, final String alias) {
        PushUtils.requireNotNull(context, "context");
        PushUtils.requireNotNull(appId, "appId");
        PushUtils.requireNotNull(appKey, "appKey");
        final Context appContext = context.getApplicationContext();

                    //只 stop 当前进程的service
        stopNeoPushService(context, appId, appKey, topics, alias);

        // The task runs on the main thread after this method returns, so activate has already
        // called endCall by then; that is why the task makes its own beginCall/endCall pair.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    AppUtil.beginCall();
                    String regId = PushUtils.encryptDeviceInfo(appContext, appId, appKey);
                    Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                    intent.setComponent(AppUtil.getPushServiceComponent(appContext));
                    Bundle commands = new Bundle();

                    commands.putString("command", "register_app");
                    commands.putString("appId", appId);
                    commands.putString("appKey", appKey);
                    commands.putString("package_name", context.getPackageName());
                    commands.putString("reg_id", regId);
                    commands.putString("alias", alias);
                    commands.putInt(context.getPackageName(), 162);
                    commands.putString("topics", PushUtils.toJsonArray(topics));
                    intent.putExtras(commands);
                    PushLog.info("register push = " + intent.getComponent().getPackageName() + "   regid  " + regId);
                    appContext.startService(intent);
                    // Saving happens only after startService returns without throwing; on any
                    // Exception it is skipped and only endCall runs.
                    PushStore.saveRegisterInfo(context, appId, regId, appKey);
                    AppUtil.endCall();

                }catch (Exception e)
                {
                    AppUtil.endCall();
                }
            }
        },30);

    }

    /**
     * Sends a 'COMMAND_STOP' action to the NeoPushService class inside the calling app's own
     * package, not to the component AppUtil chooses.
     */
    private static void stopNeoPushService(Context context, String appId, String appKey, List<String> topics, String alias){

        final Intent intentNew=new Intent("COMMAND_STOP");
        intentNew.setComponent(new ComponentName(context.getPackageName(), "cn.dradaria.neopush.service.NeoPushService"));
        PushLog.infoTag("luzhi","StopMySelf");
        context.getApplicationContext().startService(intentNew);
}

    /**
     * Returns -1 when PushUtils.handleEmptyToken reports the stored reg id as empty, 0 when
     * set_alias was sent, 1 when throttled and 2 when any step throws IllegalArgumentException;
     * endCall runs in finally on every path.
     */
    public static int setAlias(Context context, String alias) {
        int ret = 0;
        try
        {
            AppUtil.beginCall();
            PushUtils.requireNotNull(context, "context");
            PushUtils.requireNotNull(alias, "alias");
            String regId = PushStore.getRegId(context);
            if(PushUtils.handleEmptyToken(context, "set_alias", regId))
            {
                ret= -1;
            }
            else if ((System.currentTimeMillis() - PushStore.getAliasSetTime(context) > 20000) || (aliasAttempts < 50)) {
                if (System.currentTimeMillis() - PushStore.getAliasSetTime(context) < 20000) {
                    aliasAttempts += 1;
                } else {
                    aliasAttempts = 0;
                }
                Context appContext = context.getApplicationContext();
                Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
                intent.setComponent(AppUtil.getPushServiceComponent(appContext));
                Bundle commands = new Bundle();
                commands.putString("command", "set_alias");
                commands.putString("package_name", context.getPackageName());
                commands.putString("alias", alias);
                commands.putString("reg_id", regId);
                intent.putExtras(commands);
                appContext.startService(intent);
                // The alias is saved locally right after the command is started, without waiting
                // for any reply.
                PushStore.saveAlias(context, alias);
            } else {
                ret= 1;
            }
        }
        catch (IllegalArgumentException e)
        {
            PushLog.errorTag("luzhi","Illegal param\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026");
            ret= 2;
        }
        finally
        {
            AppUtil.endCall();
        }
        return ret;
    }

    /**
     * Sends 'send_click' with the package name and message id. Only IllegalArgumentException is
     * caught, so other exceptions from startService reach the caller.
     */
    public static void reportClick(Context context, long messageId) {
        try {
            PushUtils.requireNotNull(context, "context");
            Bundle params = new Bundle();
            params.putString("package_name", context.getPackageName());
            params.putLong("message_id", messageId);
            Intent intent = new Intent("cn.dradaria.neopush.SEND_COMMAND");
            intent.setComponent(AppUtil.getPushServiceComponent(context.getApplicationContext()));
            Bundle commands = new Bundle();
            commands.putString("command", "send_click");
            // The params Bundle is merged into the command Bundle, giving the same flat keys the
            // other commands use.
            commands.putAll(params);
            intent.putExtras(commands);
            context.startService(intent);
        }catch (IllegalArgumentException e)
        {
            PushLog.errorTag("luzhi","Illegal param\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026");
        }
    }

    /**
     * Reads the versionCode of the named package from PackageManager.
     */
    private static int getVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        int version = 0;
        try {
            // Returns 0 when the package is missing, which gets a missing push app treated as an
            // old version.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            version = packageInfo.versionCode;
            PushLog.infoTag("luzhi","neopush packageinfo  " + packageInfo.versionCode + "   " + packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Runs AppUtil.init, printing and otherwise ignoring any Exception so activate carries on.
     */
    private static void initCommons(Context context)
    {
        try
        {
            AppUtil.init(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Schedules an update-check broadcast for certain push-app versions; a null context does
     * nothing.
     */
    private static void checkUpdate(final Context context) {
        if (context != null) {
            int versionCode = getVersionCode(context, "cn.dradaria.neopush");
            // Proceeds only for versionCodes 119 through 155 other than 152: 154 goes on, while
            // 152, 156 or a missing package (0) return here.
            if ((versionCode > 155) || (versionCode < 119) || (versionCode == 152)) {
                return;
            }

            long now = System.currentTimeMillis();
            long lastCheck = AppUtil.getLastUpdateCheckTime(context);
            // at most one update check per week
            if (now - lastCheck <= 604800000L) {
                return;
            }

            // The check time is saved before the broadcast is scheduled, so a later call within
            // the week returns even if the broadcast never goes out.
            AppUtil.saveUpdateCheckTime(context);
            new Handler(context.getMainLooper()).postDelayed(new Runnable()
            {
                public void run() {
                    try {
                        Intent it = new Intent();
                        it.setAction("cn.dradaria.neopush.CHECK_UPDATE");
                        PushLog.infoTag("luzhi","luzhi have send update broadcast");
                        if (PushCommands.getVersionCode(context, "cn.dradaria.neopush") >= 124) {
                            it.setData(Uri.parse("package://"));
                        }
                        context.sendBroadcast(it);
                    } catch (Exception e) {
                    }
                }
            }
                    , 60000L);
        }
    }

    /**
     * Sends a 'send_ping' action to the push service component; a null context does nothing and
     * any Exception is dropped.
     */
    public static void sendPing(Context context) {
        if (context != null) {
            try {
                Intent intent = new Intent("send_ping");
                intent.setComponent(AppUtil.getPushServiceComponent(context.getApplicationContext()));
                context.startService(intent);
            } catch (Exception e) {
            }
        }
    }
}
