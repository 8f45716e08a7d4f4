/*
 * Turns pushed publish messages into cached records, Android notifications and click intents for
 * the target apps. dispatchMessages drops expired entries and stores each remaining one through
 * MessageDbHelper, with an optional random start delay. It then posts the ones due now through
 * dispatchMessage and asks the push service to re-read the database. Dispatch goes by message
 * type: click-type messages become a service intent after an SDK version probe, and notification
 * types go through checkAppAndNotify, which probes the target app's handler service and then
 * builds and posts the notification. The probe binds to the app's handler, records its reported
 * version in the reg_apps preferences and answers through ResultCallback, with a one-second
 * timeout as fallback.
 */
package cn.dradaria.neopush.commons;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import cn.dradaria.neopush.database.MessageDbHelper;
import cn.dradaria.neopush.protocol.message.MessageContent;
import cn.dradaria.neopush.protocol.message.Messages;
import cn.dradaria.neopush.service.aidl.IPushMessageHandler;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布消息通知器
 */
@SuppressLint("NewApi")
public class PushNotifier {
	    /**
	     * Runs two passes over the same list. The first decides the silent and sticky flags and
	     * caches every unexpired message; the second posts only those due within a minute that
	     * have no random delay. All times here are seconds since the epoch, matching
	     * currentTimeMillis()/1000. The database re-query at the end runs even when the list is
	     * null or empty.
	     */
	    public static void dispatchMessages(Context ctx, Messages.Publish p) {
        ArrayList<MessageContent> messages = p.getMessages();
        // Clamps the declared count to the list length, so a count of 5 with 3 entries processes
        // 3; with a null list both passes are skipped.
        int total = p.getMessageNum();
        if (messages != null && total > messages.size()) {
            total = messages.size();
        }
        if (messages != null && total > 0) {
            for (int i = 0; i < total; i++) {
                MessageContent msg = messages.get(i);
 
                // Messages whose endTime is set and already past are skipped entirely, neither
                // cached nor shown; an endTime of 0 means no expiry.
                long overdateTime = msg.endTime;
                // The createTime field is used here as the upper bound, in seconds, of a random
                // start delay.
                long randomTime = msg.createTime;
                PushLog.infoTag("luzhi", "overdateTime " + overdateTime + " randomTime " + randomTime);
                // 如果过期时间为0，或者过期时间大于当前时间，处理
                if (overdateTime != 0
                        && overdateTime < (System.currentTimeMillis() / 1000)) {
                    continue;
                }
                // 通知方式是否为响铃或者震动
                boolean isNotifyType = shouldUseSoundOrVibrate(ctx, msg);
                boolean isInsert = false;
                // 如果时间大于一分钟，则存储
                if (msg.startTime != 0 && msg.startTime - System.currentTimeMillis() / 1000 >= 60) {
                    PushLog.infoTag("luzhi", "大于一分钟，存储");
                    // A message starting at least 60 seconds ahead is only cached. With startTime
                    // now+120 and createTime 30 it becomes now+120 plus a random value in [0, 30),
                    // truncated to whole seconds.
                    if (randomTime > 0) {
                        // 开始时间加上一个随机时间
                        msg.startTime = (long) (msg.startTime + Math.random() * randomTime);
                    }
                    // Caching is what lets the service show the message later, after
                    // requestDatabaseQuery; the insert result also drives the silent flag below.
                    isInsert = MessageDbHelper.cacheNewMessage(ctx, msg);
                } else {
                    // 立即推送
                    PushLog.infoTag("luzhi", "立即推送  " + msg.startTime);
                    if (randomTime > 0) {
                        // With no start time the delay counts from now, so startTime 0 and
                        // createTime 10 yields now plus 0 to 9 seconds. Such a message is not
                        // posted by the second pass, which requires createTime 0.
                        if (msg.startTime == 0) {
                            msg.startTime = (long) (System.currentTimeMillis()
                                    / 1000 + Math.random() * randomTime);
                        } else {
                            msg.startTime = (long) (msg.startTime + Math.random()
                                    * randomTime);
                        }
                    }
                    isInsert = MessageDbHelper.cacheNewMessage(ctx, msg);
                }
                // A failed insert marks the message silent, which keeps the second pass from
                // posting it.
                if (!isInsert && msg != null) {
                    // 更新失败说明没有更新数据库，这条消息不处理
                    msg.setSilent(true);
                }
                // Sticky is later passed as notifyAlways. So, when dispatched from here, a message
                // gets sound, vibration or lights only if its notify id saw no insert within the
                // last minute, and a type other than 5 is otherwise not posted at all.
                if (isNotifyType && msg != null) {
                    // 通知方式有声音或者震动
                    msg.setSticky(true);
                }

                if ((isNotifyType && msg != null) || (!isInsert && msg != null)) {
                    messages.set(i, msg);
                }
            }
        }
        // The second pass sees startTime after the jitter above and checks expiry again against a
        // fresh clock.
        if (messages != null && total > 0) {
            for (int i = 0; i < total; i++) {
                MessageContent msg = messages.get(i);

                long overdateTime = msg.endTime;
                long randomTime = msg.createTime;
                PushLog.infoTag("luzhi", "overdateTime " + overdateTime + " randomTime "
                        + randomTime);
                // 如果过期时间为0，或者过期时间大于当前时间，处理
                if ((overdateTime == 0 || overdateTime >= (System.currentTimeMillis() / 1000))) {
                    // 立即推送时间
                    if (msg.startTime == 0 || msg.startTime - System.currentTimeMillis() / 1000 < 60) {
                        PushLog.infoTag("luzhi", "立即推送  " + msg.startTime);
                        // Any nonzero createTime means a randomized start, so the message is left
                        // to the database-driven path even when it is due now.
                        if (randomTime == 0) {
                            // Silent messages, those whose insert failed, are never posted here;
                            // sticky carries the one-minute sound rule into dispatchMessage.
                            if (!msg.silent) {
                                dispatchMessage(ctx, msg, msg.sticky);
                            }
                        }
                    }
                }
            }
        }
        // Always issued, so the service re-reads the stored messages, including the delayed ones
        // cached above.
        requestDatabaseQuery(ctx);

    }

    /**
     * 根据消息类型分发消息
     */
    public static void dispatchMessage(Context ctx, MessageContent msg,
            boolean notifyAlways) {
        // Type 1 is sent back as a click through the SDK service path; types 2 to 6 go through the
        // app check and notification; any other type is dropped without action.
        switch (msg.type) {
            case 1: {
                sendClickBroadcast(ctx, msg);
            }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                checkAppAndNotify(ctx, notifyAlways, msg);
            }
                break;
            default:
                break;
        }
    }

    /**
     * 请求重新查询db文件
     */
    private static void requestDatabaseQuery(Context context) {
        if (context != null) {
            // The intent is explicit, aimed at the component from AppUtil.getServiceComponent, and
            // carries only the action; a null context skips it.
            Intent queryIntent = new Intent(
                    "SHOULD_QUERY_DATABASE");
            queryIntent.setComponent(AppUtil
                    .getServiceComponent(context));
            context.startService(queryIntent);
        }
    }
    
    /**
     * Performs the same type dispatch as dispatchMessage, with the same three outcomes.
     */
    public static void routeMessage(final Context ctx, final MessageContent msg,
            final boolean notifyAlways) {
        switch (msg.type) {
            case 1: {
                sendClickBroadcast(ctx, msg);
            }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                checkAppAndNotify(ctx, notifyAlways, msg);
            }
                break;
            default:
                break;
        }
    }
    /**
     * 发送给SDK应用的点击事件
     */
    private static void sendClickBroadcast(final Context context,
            final MessageContent msg) {
        // With isQueryService false, the probe binds directly without checking whether the app is
        // installed. The result argument is ignored: the click intent is sent once the bind
        // completes or after the one-second timeout.
        queryRemoteSdkVersion(context, msg.packageName, false, new ResultCallback() {

            @Override
            public void onResult(boolean result) {
                Intent i = new Intent("CLICK_SDK_APP_BROADCAST");
                i.setComponent(AppUtil.getServiceComponent(context
                        .getApplicationContext()));
                i.putExtra("message_id", msg.messageId);
                // The value 7 is fixed for this click intent and is also used by the notification
                // click in buildContentIntent, while the message's own type travels in
                // message_sub_type.
                i.putExtra("message_type", 7);
                i.putExtra("package_name", msg.packageName);
                i.putExtra("message_sub_type", msg.type);
                context.startService(i);
            }
        });

    }

    /**
     * 检测应用和通知消息
     */
    private static void checkAppAndNotify(final Context ctx, final boolean notifyAlways,
            final MessageContent msg) {
        // The probe's result says whether the app exposes the SDK handler service, and it selects
        // which click intent the notification gets.
        queryRemoteSdkVersion(ctx, msg.packageName, true, new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                showNotification(ctx, notifyAlways, msg, result);
            }
        });
    }
    
    /**
     * Returns true only when extra is JSON with an appSource string equal to this package name; a
     * missing key or malformed JSON logs the JSONException and returns false.
     */
    private static boolean isFromNeoPush(MessageContent message){
        if(message.extra!=null){
            try {
                JSONObject extraJson=new JSONObject(message.extra);
                String from=extraJson.getString("appSource");
                if("cn.dradaria.neopush".equals(from)){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * 判断是否启用代理应用显示消息
     */
    private static boolean isProxyOpen(Context context,MessageContent msg){
        // All three proxy conditions must hold: the isOpenProxy boolean is true, proxy.isOpen is
        // the string "true", and the installed version code of the proxy package is at least
        // proxy.targetVersion. For target "5", a local version of 7 returns true and 3 returns
        // false. Any exception, such as a missing key or a non-numeric target, is logged and
        // yields false.
        try {
            JSONObject transmitMessageJson=new JSONObject(msg.extra);
            boolean isProxyOpen=transmitMessageJson.getBoolean("isOpenProxy");
            if(isProxyOpen){
                //此次下发可能成为代理ui角色的app去显示ui
                String proxyPackageName=transmitMessageJson.getString("proxy.packageName");
                String proxyTargetVersion=transmitMessageJson.getString("proxy.targetVersion");
                String proxyHelperIsOpen=transmitMessageJson.getString("proxy.isOpen");
                if("true".equals(proxyHelperIsOpen)){
                    int initProxyVersion=Integer.valueOf(proxyTargetVersion).intValue();
                    int localVersion=AppUtil.getAppVersionCode(context,proxyPackageName);
                    if(initProxyVersion<=localVersion){
                        return true;
                    }
                }
                
            }
        } catch (Exception e) {
            PushLog.infoTag("luzhi", "json 异常"+e.getMessage());
        }
        return false;
    }
    
    private static String getProxyPackageName(MessageContent msg){
        // Falls back to an empty package name when the JSON cannot be parsed or lacks
        // proxy.packageName.
        String proxyPackageName="";
        try {
            JSONObject transmitMessageJson=new JSONObject(msg.extra);
            proxyPackageName=transmitMessageJson.getString("proxy.packageName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return proxyPackageName;
    }

    /**
     * Builds and posts one notification, choosing between the original package and a proxy
     * package. It marks the message notified afterwards even when nothing was posted, whether
     * because the icon was missing, the message was muted or an exception was caught.
     */
    private static void showNotification(Context ctx, boolean notifyAlways,
            MessageContent msg, boolean appIsSdk) {
        boolean isCallMyself=true;//用来判断是否直接调用本pkg的显示路由
        PushLog.info("notifyMessage publish=" + msg.toString());
        Context packageContext = null;
        try {
            // On Android 6.0 and later, messages tagged as coming from this package use the
            // platform builder with a bitmap icon, which needs no context of the target package.
            // All other messages build through a context created for the target package.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && isFromNeoPush(msg)){
                PushLog.infoTag("luzhi", "sdk 6.0");
                NotificationManager mgr = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder mBuilder = new Notification.Builder(ctx);
                //如果目标pkg无权限进行消息通知，则进行代理apk的方式显示消息
                Bitmap icon=null;
                String realAppPackageName="";
                // The proxy package is used only when the target package is not allowed to notify
                // and the proxy conditions hold; its icon and click intent then replace the
                // target's.
                if(!AppUtil.isPackageAllowed(ctx,msg.packageName) && isProxyOpen(ctx,msg)){
                    isCallMyself=false;//不走本地的显示逻辑，而是走代理显示
                    realAppPackageName=getProxyPackageName(msg);
                }else{
                    isCallMyself=true;
                    realAppPackageName=msg.packageName;
                }
                icon = AppUtil.getAppIcon(ctx, realAppPackageName);
                Icon smallIcon=null;
                // Without an icon bitmap nothing is posted, since the builder is only filled
                // inside the check below.
                if(icon!=null){
                    smallIcon=Icon.createWithBitmap(icon);
                }
                if (smallIcon != null) {
                    mBuilder.setSmallIcon(smallIcon);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setWhen(System.currentTimeMillis());
                    mBuilder.setContentTitle(msg.title);
                    mBuilder.setContentText(msg.description);
                    mBuilder.setContentIntent(buildContentIntent(ctx, msg, realAppPackageName, appIsSdk,isCallMyself));
                    mBuilder.setAutoCancel(true);
                    Notification notif = mBuilder.build();
                    applyNotificationType(notifyAlways, notif, msg);
                    // The id always comes from the original package, notify id and type, even when
                    // the proxy supplies the icon. A repeat with the same triple therefore
                    // replaces the earlier notification.
                    int realid = AppUtil.getNotifyId(msg.packageName, msg.notifyId,msg.type);
                    PushLog.info("notifyMessage actualid=" + realid);
                    // When notifyAlways is false, only type 5 is posted, and applyNotificationType
                    // has added no sound, vibration or lights to it.
                    if (notifyAlways) {
                        mgr.notify(realid, notif);
                    } else {
                        // 沉默消息的情形
                        if (msg.type == 5) {
                            mgr.notify(realid, notif);
                        } else {
                            // 沉默消息不提示
                        }
                    }
                }
            }else{
                //如果目标pkg无权限进行消息通知，则进行代理apk的方式显示消息
                String realAppPackageName="";
                if(!AppUtil.isPackageAllowed(ctx,msg.packageName) && isProxyOpen(ctx,msg)){
                    isCallMyself=false;//不走本地的显示逻辑，而是走代理显示
                    realAppPackageName=getProxyPackageName(msg);
                }else{
                    isCallMyself=true;
                    realAppPackageName=msg.packageName;
                }
                // createPackageContext throws for a package that is not installed; the catch below
                // logs it, and the message is still marked notified.
                packageContext = ctx.createPackageContext(realAppPackageName,0);
                PushLog.info("notifyMessage package=" + packageContext.getPackageName());
                NotificationManager mgr = (NotificationManager) packageContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        packageContext);
                // A resource id of 0 or less means no icon was found, and nothing is posted.
                int smallIcon = AppUtil.getAppIconResourceId(ctx, realAppPackageName);
                PushLog.info("getAppIconResourceId=" + smallIcon);
                if (smallIcon > 0) {
                    mBuilder.setSmallIcon(smallIcon);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setWhen(System.currentTimeMillis());
                    mBuilder.setContentTitle(msg.title);
                    mBuilder.setContentText(msg.description);
                    mBuilder.setContentIntent(buildContentIntent(ctx, msg, realAppPackageName, appIsSdk,isCallMyself));
                    mBuilder.setAutoCancel(true);
                    Notification notif = mBuilder.build();
                    applyNotificationType(notifyAlways, notif, msg);
                    int realid = AppUtil.getNotifyId(msg.packageName, msg.notifyId,msg.type);
                    PushLog.info("notifyMessage actualid=" + realid);
                    if (notifyAlways) {
                        mgr.notify(realid, notif);
                    } else {
                        // 沉默消息的情形
                        if (msg.type == 5) {
                            mgr.notify(realid, notif);
                        } else {
                            // 沉默消息不提示
                        }
                    }
                }
            }
	        }catch (Exception e) {
	            PushLog.info("notifyMessage Exception=" + e.getMessage());
	            e.printStackTrace();
	        }
        	// 标记为已通知
            MessageDbHelper.markNotified(ctx, msg.messageId);
            // Bit 8 of notifyType wakes the screen: a bright wake lock with ACQUIRE_CAUSES_WAKEUP
            // is acquired and released at once, lighting the screen without holding it on. Errors,
            // such as a missing permission, are only logged.
            if ((msg.notifyType & 8) != 0) {
                // bright screen
                PushLog.info("bright screen");
                try {
                    PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright_screen");
                    wl.acquire();
                    wl.release();
                } catch (Exception e) {
                    PushLog.info("bright screen error=" + e.getMessage());
                }
            }
    }

    /**
     * Maps notifyType bits to notification defaults: 2 adds sound, 4 vibration and 1 lights, so 6
     * gives sound and vibration and 7 gives all three. None is applied when notifyAlways is false,
     * leaving a quiet notification.
     */
    private static void applyNotificationType(boolean notifyAlways,
            Notification mNotification, MessageContent msg) {
        PushLog.info("setNotificationType = " + msg.notifyType);
        int nt = msg.notifyType;
        if ((nt & 2) != 0) {
            if (notifyAlways) {
                mNotification.defaults |= Notification.DEFAULT_SOUND;
                PushLog.info("setNotificationType NOTIFY_TYPE_SOUND="
                        + nt);
            }
        }
        if ((nt & 4) != 0) {
            if (notifyAlways) {
                mNotification.defaults |= Notification.DEFAULT_VIBRATE;
                PushLog.info("setNotificationType NOTIFY_TYPE_VIBRATE="
                        + nt);
            }
        }
        if (((nt & 1) != 0)) {
            if (notifyAlways) {
                mNotification.defaults |= Notification.DEFAULT_LIGHTS;
                PushLog.info("setNotificationType NOTIFY_TYPE_VIBRATE="
                        + nt);
            }
        }
    }

    /**
     * Returns true when more than 60,000 ms have passed since the latest stored insert for the
     * same notify id; this compares milliseconds, not the seconds used in dispatchMessages. A
     * message whose twin arrived 30 seconds ago gets false and so stays quiet.
     */
    private static boolean shouldUseSoundOrVibrate(Context ctx,
            MessageContent msg) {
        int notifyId = AppUtil.getNotifyId(msg.packageName,
                msg.notifyId, msg.type);
        long lastNotifyTime = MessageDbHelper.getLatestInsertTime(ctx,
                notifyId);
        PushLog.info("shouldUseSoundOrVibrate lastNotifyTime="
                + lastNotifyTime);
        long nowTime = System.currentTimeMillis();
        return (nowTime - lastNotifyTime) > 60 * 1000;
    }
    /**
     * Chooses the click target. Proxy display opens a store-page service intent for the proxy
     * package, an SDK app gets the click intent handled by the push service, and any other app
     * gets a send_click command that may carry common-control fields.
     */
    private static PendingIntent buildContentIntent(Context ctx,
            MessageContent msg, String appName, boolean isSDKApp,boolean CallMySelf) {
        PendingIntent pi = null;          //当协议下发至管理apk（neostore）时，不拉起app跳转商店详情(非自启动使用通用控制带action)，反之拉起app
        if(!CallMySelf){
            //跳到neostore的某一页详情，不直接拉起app
            Intent intent = new Intent("SEARCH_APP_IN_NEOSTORE");
            intent.setComponent(AppUtil.getServiceComponent(ctx
                    .getApplicationContext()));
            intent.putExtra("package_name", appName);
            //加入通用控制处理,即反解析处理extra字段，将action与uri、className等加入intent，以备跳转处理。
            try {
                // All four proxy.* strings must exist; if any is missing, the outer catch drops
                // every common_* extra and leaves only package_name.
                JSONObject transmitMessageJson=new JSONObject(msg.extra);
                String transmitAction = transmitMessageJson.getString("proxy.action");
                String transmitUri = transmitMessageJson.getString("proxy.uri");
                String transmitClassName = transmitMessageJson.getString("proxy.className");
                String transmitType = transmitMessageJson.getString("proxy.type");
                PushLog.infoTag("luzhi", "test " + transmitAction + "  "+transmitUri+"   "+transmitClassName+"   "+transmitType);
                String temp = null;
                String tempArray[] = null;
                Bundle bundle = null;
                try {
                    // proxy.extra is a list of key$=value pairs joined by $$, so "a$=1$$b$=2"
                    // becomes a Bundle with a=1 and b=2, while a piece such as "c" or "d$=1$=2" is
                    // skipped. Without proxy.extra the bundle stays null and common_extra is put
                    // as null.
                    temp = transmitMessageJson.getString("proxy.extra");
                    tempArray = temp.split("\\$\\$");
                } catch (Exception e) {
                    PushLog.infoTag("luzhi", "json错误" + e.getMessage());
                }
                if (tempArray != null && tempArray.length > 0) {
                    bundle = new Bundle();
                    for (int i = 0; i < tempArray.length; ++i) {
                        String tt = tempArray[i];
                        String mm[] = null;
                        if (tt != null) {
                            mm = tt.split("\\$=");
                        }
                        if(mm != null && mm.length == 2){
                            bundle.putString(mm[0], mm[1]);
                        }
                    }
                }
                // 下发的数据
                intent.putExtra("common_action", transmitAction);
                intent.putExtra("common_uri", transmitUri);
                intent.putExtra("common_classname", transmitClassName);
                intent.putExtra("common_type", transmitType);
                intent.putExtra("common_extra", bundle);
            }catch (Exception e) {
                PushLog.infoTag("luzhi", "解析错误" + e.getMessage());
            }
            // A random request code almost always makes each PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification's
            // intent.
            pi = PendingIntent.getService(ctx, new Random().nextInt(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
        	if (isSDKApp) {
                PushLog.infoTag("luzhi", "拉起集成app");
                // Same action and extras as sendClickBroadcast, but deferred until the user taps
                // the notification.
                Intent intent = new Intent("CLICK_SDK_APP_BROADCAST");
                
                intent.setComponent(AppUtil.getServiceComponent(ctx
                        .getApplicationContext()));
                intent.putExtra("message_id", msg.messageId);
                intent.putExtra("message_type",
                        7);
                intent.putExtra("package_name", msg.packageName);
                intent.putExtra("message_sub_type", msg.type);
                pi = PendingIntent.getService(ctx, new Random().nextInt(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                PushLog.infoTag("luzhi", "拉起app");
                Intent intent = new Intent("CLICK_NORMAL_APP_BROADCAST");
                intent.setComponent(AppUtil.getServiceComponent(ctx
                        .getApplicationContext()));

                Bundle bundle = new Bundle();
                bundle.putLong("message_id", msg.messageId);
                bundle.putString("package_name", msg.packageName);
                // 拉起app
                // 在此处应该检测Proxy协议的target版本和local容器app的target版本的关系
                boolean isCommonControl = false;
                JSONObject transmitMessageJson = null;
                // Version code of the installed target app, compared below against the message's
                // targetVersion.
                int localVersion = AppUtil.getAppVersionCode(ctx,
                        msg.packageName);
                try {
                    transmitMessageJson = new JSONObject(msg.extra);
                    String initVersion = transmitMessageJson.getString("targetVersion");
                    String isnormalOpen =  transmitMessageJson.getString("isOpen");
                    int initAppVersion = Integer.valueOf(initVersion)
                            .intValue();
                    // Common control requires isOpen "true" and an installed version at least
                    // targetVersion: targetVersion "10" with local 9 disables it, and with local
                    // 12 enables it. Any parsing error leaves it off.
                    if("true".equals(isnormalOpen)) {
                        isCommonControl = true;
                    }
                    if (localVersion < initAppVersion) {
                        isCommonControl = false;// 说明该容器app的target版本没达到初始协议要求的版本，不走proxy协议
                    }
                } catch (Exception e) {
                    // 解析失败则不使用通用控制
                }
                // Reaching here means the JSON parsed above, so transmitMessageJson is non-null. A
                // missing action, uri, className or type key skips all common-control fields,
                // including use_common_control.
                if (isCommonControl) {
                    try {
                        String transmitAction = transmitMessageJson
                                .getString("action");
                        String transmitUri = transmitMessageJson
                                .getString("uri");
                        String transmitClassName = transmitMessageJson
                                .getString("className");
                        String transmitType = transmitMessageJson
                                .getString("type");
                        String temp = null;
                        String tempArray[] = null;
                        Bundle extra = null;
                        try {
                            temp = transmitMessageJson.getString("extra");
                            tempArray = temp.split("\\$\\$");
                        } catch (Exception e) {
                            PushLog.infoTag("luzhi", "json错误" + e.getMessage());
                        }
                        if (tempArray != null && tempArray.length > 0) {
                            extra = new Bundle();
                            for (int i = 0; i < tempArray.length; ++i) {
                                String tt = tempArray[i];
                                String mm[] = null;
                                if (tt != null) {
                                    mm = tt.split("\\$=");
                                }
                                if(mm != null && mm.length == 2){
                                    extra.putString(mm[0], mm[1]);
                                }
                            }
                        }
                        // 加入通用控制字段
                        bundle.putBoolean("use_common_control",
                                isCommonControl);
                        bundle.putString("common_action",
                                transmitAction);
                        bundle.putString("common_uri",
                                transmitUri);
                        bundle.putString("common_classname",
                                transmitClassName);
                        bundle.putString("common_type",
                                transmitType);
                        bundle.putBundle("common_extra", extra);
                    } catch (Exception e) {
                        PushLog.infoTag("luzhi",
                                "解析错误2" + e.getMessage());
                    }
                }
                // The send_click command and the message fields are merged into one flat set of
                // extras for the service.
                Bundle params = new Bundle();
                params.putString("command", "send_click");
                params.putAll(bundle);
                intent.putExtras(params);
                pi = PendingIntent.getService(ctx, new Random().nextInt(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        return pi;
    }

    /**
     * 判断服务是否可用
     */
    public static boolean isPushServiceAvailable(Context context,
            String packageName) {
        // Resolves the explicit handler service class inside packageName. A non-null match means
        // the app ships the SDK service, which makes it count as an SDK app for the notification
        // click.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        PushLog.infoTag("luzhi", "获取service");
        intent.setClassName(packageName, "cn.dradaria.neopush.sdk.PushMessageHandler");
        ResolveInfo rInfo = packageManager.resolveService(intent,
                PackageManager.GET_INTENT_FILTERS);
        if (rInfo != null) {
            PushLog.infoTag("luzhi", "service名" + rInfo.serviceInfo.name + "包名"
                    + rInfo.serviceInfo.name);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查询远端app版本 根据版本结果，调用相应接口处理
     */
    public static void queryRemoteSdkVersion(final Context context, final String packageName,
            boolean isQueryService, final ResultCallback callback) {
        // The click path skips the availability and install checks and binds straight away,
        // reporting true as availability.
        if(!isQueryService){
            bindAndQuerySdkVersion(context, packageName, isQueryService, true, callback);
            return;
        }
        final boolean isAvailable = isPushServiceAvailable(context, packageName);
        // A package that is not installed is recorded with version -1, and the callback runs at
        // once on the caller's thread with the availability computed above.
        if (AppUtil.isAppInstalled(context, packageName)) {
            // 建立连接。
            bindAndQuerySdkVersion(context, packageName, isQueryService, isAvailable, callback);
        }else {
            // 应用未安装
            SharedPreferences pre = context.getSharedPreferences("reg_apps",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            // 记录版本为-1，然后调用监听
            editor.putInt(packageName + "_SDK_Version", -1);
            editor.apply();
            callback.onResult(isAvailable);
        }

    }

    /**
     * 绑定相应服务，并且查询sdk版本号
     */
    public static void bindAndQuerySdkVersion(final Context context,
            final String packageName, boolean isQueryService, final boolean isAvailable, final ResultCallback callback) {
        PushLog.infoTag("luzhi", "package name " + packageName);
        // The timeout handler uses the caller's looper when there is one, otherwise the main
        // looper.
        Looper looper = Looper.myLooper();
        // 绑定失败，1秒后通知返回错误，绑定成功存储版本信息
        final Handler handler = new Handler(looper == null ? context.getMainLooper()
                : looper);
        final long startTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName,
                "cn.dradaria.neopush.sdk.PushMessageHandler"));
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                PushLog.infoTag("luzhi",
                        "reboot recerver bind time dis = "
                                + (System.currentTimeMillis() - startTime));
                // Clears this call's pending timeout; the handler is created per call, so other
                // probes are not affected. The IPushMessageHandler declared below shadows this
                // name, which is why this call comes first.
                handler.removeCallbacksAndMessages(null);
                if (binder != null) {
                    IPushMessageHandler handler = IPushMessageHandler.IPushMessageHandlerStub
                            .asInterface(binder);
                    try {
                        // getState's result is stored as the SDK version; on RemoteException
                        // nothing is stored, but the callback still runs.
                        int version = handler.getState();
                        // 查询成功
                        PushLog.infoTag("luzhi", "reboot receiver get sdk Version " + version);
                        // 记录连接版本，然后调用监听
                        SharedPreferences pre = context.getSharedPreferences(
                                "reg_apps", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pre.edit();
                        editor.putInt(packageName + "_SDK_Version", version);
                        editor.apply();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // 当应用连接成功信息存在，连接成功并调用监听。
                if (callback != null) {
                    // The callback reports the availability computed before binding, not whether
                    // the version query succeeded.
                    callback.onResult(isAvailable);
                }
                // 然后释放连接。
                try {
                    // Unbinding right away makes each probe a one-shot connection.
                    context.unbindService(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                PushLog.infoTag("luzhi", "bind fail");
            }
        };
        try {
            // A failed or throwing bind leaves the timeout below as the only path to the callback.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After one second without a connection, the binding is dropped, the version is recorded
        // as 0 (distinct from the -1 of an uninstalled app), and the callback is invoked.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    context.unbindService(connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PushLog.infoTag("luzhi", "reboot receiver clear sdk Version");
                // 超时了 记录连接版本，然后调用监听
                SharedPreferences pre = context.getSharedPreferences("reg_apps",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pre.edit();
                editor.putInt(packageName + "_SDK_Version", 0);
                editor.apply();
                if (callback != null) {
                    callback.onResult(isAvailable);
                }
            }
        }, 1 * 1000);

    }
	
	/**
	 * The boolean passed to onResult is the availability of the app's handler service, or true on
	 * the click path.
	 */
	interface ResultCallback {
        void onResult(boolean result);
    }
}
