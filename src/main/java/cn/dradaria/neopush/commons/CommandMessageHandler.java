package cn.dradaria.neopush.commons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.neopush.protocol.message.ActiveResponse;
import cn.dradaria.neopush.protocol.message.ExtraMessages;
import cn.dradaria.neopush.protocol.message.RegistrationMessages;
import cn.dradaria.neopush.protocol.message.SubscriptionMessages;
import cn.dradaria.neopush.service.NeoPushService;

/**
 * The server's answers to the commands: each is handed to the package that sent the command as a
 * command result (message_type = the answer's packet type, result_code, reason, topics), through
 * the push service's CLICK_SDK_APP_BROADCAST, which delivers it to that package's
 * PushMessageHandler.
 */
public class CommandMessageHandler {

    /** The package named in an answer, or else the client package that this service serves. */
    private static String packageOf(Context context, String named) {
        if (!TextUtils.isEmpty(named) && NeoPushService.sRegisteredPackages.containsKey(named)) {
            return named;
        }
        String saved = AppUtil.getSavedPackageName(context);
        return TextUtils.isEmpty(saved) ? context.getPackageName() : saved;
    }

    private static void dispatch(Context context, int type, String packageName, int resultCode,
            String reason, String topics) {
        PushLog.info("command result type=" + type + " package=" + packageName + " code=" + resultCode);
        Intent intent = new Intent("CLICK_SDK_APP_BROADCAST");
        intent.setComponent(AppUtil.getServiceComponent(context.getApplicationContext()));
        intent.putExtra("message_type", type);
        intent.putExtra("package_name", packageName);
        intent.putExtra("result_code", resultCode);
        intent.putExtra("reason", reason != null ? reason : resultCode == 0 ? null : "error " + resultCode);
        intent.putExtra("topics", topics);
        context.startService(intent);
    }

    /** The device info was taken: its id is now this device's, and it is sent again in a day. */
    public static void handleSetDeviceResult(Context context, RegistrationMessages.SetDeviceResponse response) {
        if (response.getStatus() != 0) {
            return;
        }
        if (!AppUtil.hasDeviceId(context)) {
            AppUtil.saveDeviceId(context, AppUtil.getLocalDeviceId(context));
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("SetDeviceTime", Context.MODE_PRIVATE).edit();
        edit.putLong("LastDeviceTime", System.currentTimeMillis());
        edit.putBoolean("HasSetDevice", true);
        edit.commit();
    }

    public static void dispatchRegisterAck(Context context, ExtraMessages.TextResponse response) {
        dispatch(context, 21, packageOf(context, response.getText()), response.getCode(), null, null);
    }

    public static void handleActiveResult(Context context, ActiveResponse response) {
        dispatch(context, 25, packageOf(context, response.getMessage()), response.getCode(), null, null);
    }

    public static void handleSetAliasResult(Context context, RegistrationMessages.RegisterResponse response) {
        dispatch(context, 19, packageOf(context, response.getMessage()), response.getStatus(),
                response.getStatus() == 0 ? null : response.getMessage(), null);
    }

    public static void dispatchCommandAck(Context context, SubscriptionMessages.AckResponse response) {
        dispatch(context, 15, packageOf(context, response.getMessage()), response.getStatus(),
                response.getStatus() == 0 ? null : response.getMessage(), null);
    }

    public static void dispatchTopicAck(Context context, SubscriptionMessages.SubscribeResponse response) {
        dispatch(context, 17, packageOf(context, null), response.getStatus(), null, null);
    }

    public static void dispatchTopicsResult(Context context, SubscriptionMessages.ServiceResponse response) {
        dispatch(context, 13, packageOf(context, response.getTopic()), response.getStatus(), null,
                response.getPayload());
    }

    public static void handleUnregisterAck(Context context, ExtraMessages.UnsubAckPacket response) {
        dispatch(context, 23, packageOf(context, response.getText()), response.getCode(), null, null);
    }

    /** A package without a token counts as unregistered. */
    public static void notifyUnregistered(Context context, String packageName) {
        dispatch(context, 23, packageName, 0, null, null);
    }
}
