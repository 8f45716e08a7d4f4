/*
 * Wraps a system push. parse keeps the raw JSON and turns it into an inner SystemMessage chosen by
 * its sub_type, and every later call works on that inner message. prepare fills the notification
 * title, text and click intent. execute shows either a breathing icon or a notification, and for a
 * level-up it also opens a screen. release updates the stored count and the newest message id.
 * parse must run first: with no inner message, prepare and execute do nothing and the flag queries
 * return false.
 */
package cn.dradaria.neoshare.message.model;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.subtype.LinkMessage;
import cn.dradaria.neoshare.message.model.subtype.UnlockSetWallpaperMessage;
import cn.dradaria.neoshare.message.model.subtype.UserLevelIncreaseMessage;
import cn.dradaria.neoshare.profile.view.UserLevelUpActivity;
import cn.dradaria.neoshare.utils.BreathingIconUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class SystemMessage2 extends NeoMessage {
    /**
     * Built by parseMessage. It is null when sub_type is missing, when MessageFactory has no
     * handler for it, or when the JSON text can't be read at all.
     */
    private SystemMessage message;
    /**
     * The push JSON as text. parseMessage reparses it and also hands it to the inner message's
     * parseExtra.
     */
    private String rawJson;

    public SystemMessage2(MessageType type) {
        super(type);
    }

    /* (non-Javadoc)
     * @see cn.dradaria.neoshare.message.model.NeoMessage#prepare()
     */
    @Override
    public void prepare() {
        // Id 121. The title starts as the app name and is replaced by the inner message's title
        // when that title is not empty.
        if (message != null) {
            notificationId = 121;
            notificationTitle = XApplication.getContext().getString(R.string.app_name);
            if (!TextUtils.isEmpty(message.getTitle())) {
                notificationTitle = message.getTitle();
            }
            // With a digest, and for anything but an H5WebMessage, text wins and the digest is the
            // fallback. Otherwise text is used even if empty. For example, text "" with digest
            // "New badge" gives "New badge".
            if (!TextUtils.isEmpty(message.getMsgDigest()) && !(message instanceof H5WebMessage)) {
                if (!TextUtils.isEmpty(message.getText())) {
                    notificationContent = message.getText();
                } else {
                    notificationContent = message.getMsgDigest();
                }
            } else {
                notificationContent = message.getText();
            }
            // A logged-out user is sent to the login screen instead of the message target.
            if (AccountPrefs.isLoggedIn(XApplication.getContext())) {
                intent = buildNotification();
            } else {
                intent = new Intent(XApplication.getContext(), LoginActivity.class);
            }
            // A subtype 8 LinkMessage or UnlockSetWallpaperMessage whose jump intent is null keeps
            // no intent, and showNotification then shows nothing.
            if (intent != null) {
                intent.putExtra("from_notification", true);
            }
        }
    }

    /**
     * Maps the sub type to the click intent. Several branches fall back to the message tab of
     * FragmentTabsActivity (tabmanager 2, message_tab_index 1) with a refresh flag.
     */
    public Intent buildNotification() {
        Intent intent;
        switch(message.getSubType()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
                // These sub types use the message's own jump intent and fall back to the message
                // tab when it gives none. setFlags then replaces any flags that intent had with
                // FLAG_ACTIVITY_NEW_TASK.
                intent = message.makeClickJumpIntent();
                if (intent == null) {
                    intent = new Intent(XApplication.getContext(), FragmentTabsActivity.class);
                    intent.putExtra("tabmanager_refresh", true);
                    intent.putExtra("message_tab_index", 1);
                    intent.putExtra("tabmanager", 2);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_sys_notification", true);
                break;
            case 2:
                intent = new Intent(XApplication.getContext(), FragmentTabsActivity.class);
                intent.putExtra("tabmanager_refresh", true);
                intent.putExtra("message_tab_index", 1);
                intent.putExtra("tabmanager", 2);
                // Sub type 2 always opens the message tab. The text is passed along only when both
                // digest and text are non-null.
                if (message.getMsgDigest() != null && message.getText() != null) {
                    intent.putExtra("sys_msg_text", message.getText());
                }
                break;
            // Sub type 8 depends on the concrete class: link and wallpaper-unlock messages use
            // their own jump intent, and any other class opens the message tab.
            case 8:
                if (message instanceof LinkMessage) {
                    intent = message.makeClickJumpIntent();
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("from_sys_notification", true);
                    }
                } else if (message instanceof UnlockSetWallpaperMessage) {
                    intent = message.makeClickJumpIntent();
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("from_sys_notification", true);
                    }
                } else {
                    intent = new Intent(XApplication.getContext(), FragmentTabsActivity.class);
                    intent.putExtra("tabmanager_refresh", true);
                    intent.putExtra("message_tab_index", 1);
                    intent.putExtra("tabmanager", 2);
                }
                break;
            // Sub types not listed above, such as 0, 14 or 18, open the message tab.
            default:
                intent = new Intent(XApplication.getContext(), FragmentTabsActivity.class);
                intent.putExtra("tabmanager_refresh", true);
                intent.putExtra("message_tab_index", 1);
                intent.putExtra("tabmanager", 2);
                break;
        }
        return intent;
    }

    /* (non-Javadoc)
     * @see cn.dradaria.neoshare.message.model.NeoMessage#execute()
     */
    @Override
    public void execute() {
        if (message != null) {
            // A message with breathing info only shows the breathing icon. No notification is
            // shown, no handled mark is written and no level-up screen opens.
            if (message.getBreathingInfo() != null) {
                BreathingInfo mInfo = message.getBreathingInfo();
                BreathingIconUtils.showBreathIcon(XApplication.getContext(), mInfo);
            } else {
                // The check covers both system type codes, while the mark written below is keyed
                // by getType().
                if (!isAlreadyHandled(MessageType.NEO_SYSTEM.getTypeCode() + "key_notify_message_id")
                        && !isAlreadyHandled(MessageType.NEO_NEW_SYSTEM.getTypeCode() + "key_notify_message_id")) {
                    // The mark is written before the reminder setting is checked, so it is set
                    // even when no notification is shown.
                    markHandled(getType() + "key_notify_message_id");
                    if (Settings.INSTANCE.getReminderSystemMsg()) {
                        showNotification();
                    }
                    // A level-up message with a non-empty level also starts UserLevelUpActivity
                    // from the current activity. With no current activity, or one that is
                    // finishing, the screen is not opened.
                    if (message instanceof UserLevelIncreaseMessage) {
                        UserLevelIncreaseMessage levelMessage = (UserLevelIncreaseMessage)message;
                        if (!TextUtils.isEmpty(levelMessage.getLevel())) {
                            Intent i = new Intent(XApplication.getContext(), UserLevelUpActivity.class);
                            i.putExtra("level", levelMessage.getLevel());
                            Activity activity = ActivityStack.getInstance().getCurrentActivity();
                            if (activity != null && !activity.isFinishing()) {
                                activity.startActivity(i);
                            }
                        }
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see cn.dradaria.neoshare.message.model.NeoMessage#parse(org.json.JSONObject)
     */
    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);
        // Stores the object as text, through the instrumentation helper, for parseMessage and the
        // inner message's parseExtra.
        rawJson = (jsonObject instanceof JSONObject) ? JSONObjectInstrumentation.toString(jsonObject)
                : jsonObject.toString();
        message = parseMessage(rawJson);
    }

    /**
     * sub_type, together with leaderboard_type (0 when absent), picks the handler. The common
     * fields are copied with optString, which gives "" for missing keys, and then the handler
     * reads its own extras from the same text.
     */
    public SystemMessage parseMessage(String jsonMessage) {
        SystemMessage message = null;
        try {
            JSONObject object = new JSONObject(jsonMessage);
            if (object.has("sub_type")) {
                int typeCode = object.getInt("sub_type");
                message = MessageFactory.createHandler(typeCode, object.optInt("leaderboard_type"));
                // No handler for this sub type, so null is returned and isValid reports false.
                if (message == null) {
                    return null;
                }
                message.setSubType(typeCode);
                message.setMsgId(object.optString("msg_id"));
                message.setText(object.optString("text"));
                message.setMsgDigest(object.optString("msg_digest"));
                message.setTime(object.optString("time"));
                message.parseExtra(jsonMessage);

                // A breathing_icon entry makes this a breathing-icon message. execute then only
                // shows the icon, and release returns before counting it.
                if (object.has("breathing_icon")) {
                    String breathingIcon = object.getString("breathing_icon");
                    BreathingInfo info = new BreathingInfo();
                    info.parse(breathingIcon);
                    info.setType(message.getSubType());
                    if (object.has("msg_digest")) {
                        info.setMsgdigest(object.getString("msg_digest"));
                    }
                    if (object.has("object_id")) {
                        info.setObjectId(object.getString("object_id"));
                    }
                    // When the icon data has no message text, sub type 4 gets a localized
                    // description and every other type gets "".
                    if (info.getIconMsg() == null) {
                        info.setIconMsg(getTypeDescription(info.getType()));
                    }
                    message.setBreathingInfo(info);
                }
            } else {
                message = null;
            }
        } catch (JSONException e) {
            NeoLog.error("sysmsg", "JSONException" + " e " + e.getMessage());
            e.printStackTrace();
        }
        return message;
    }

    private String getTypeDescription(int type) {
        if (type == 4) {
            return XApplication.getContext().getString(R.string.fancy_new_activity);
        } else {
            return "";
        }

    }

    /* (non-Javadoc)
     * @see cn.dradaria.neoshare.message.model.NeoMessage#release()
     */
    @Override
    public void release() {
        // The count, the broadcast and the save mark happen only while neither system type code
        // has a notify mark.
        boolean hasHandledSystem = isAlreadyHandled(MessageType.NEO_SYSTEM.getTypeCode() + "key_notify_message_id")
                || isAlreadyHandled(MessageType.NEO_NEW_SYSTEM.getTypeCode() + "key_notify_message_id");
        if (!hasHandledSystem) {
            // This return leaves release at once, so the newest-id update below is skipped as
            // well.
            if (message != null && message.getBreathingInfo() != null) { // 呼吸灯消息不保存
                return;
            }
            // Adds this push's messageCount to the stored system count and broadcasts
            // MESSAGE_SYSTEM.
            MessageManager.INSTANCE.increaseMessageCount("key_system_message_count", messageCount);
            XApplication.getContext().sendBroadcast(new Intent("MESSAGE_SYSTEM"));
            markHandled(getType() + "key_save_message_id");
        }
        
        // Keeps the largest numeric id seen. With "120" stored, msgId "125" replaces it and "118"
        // leaves it. Both values must parse as int, or parseInt throws NumberFormatException.
        String lastestMessageId = MessageManager.INSTANCE.getLastestMessageId("key_lastest_system_id");
        if (!TextUtils.isEmpty(lastestMessageId)) {
            if(!TextUtils.isEmpty(msgId)) {
                if (Integer.parseInt(msgId) > Integer.parseInt(lastestMessageId)) {
                    MessageManager.INSTANCE.setLastestMessageId("key_lastest_system_id", msgId);
                }
            }
        } else {
            // With nothing stored yet, msgId is stored as it is, even if empty.
            MessageManager.INSTANCE.setLastestMessageId("key_lastest_system_id", msgId);
        }
        
    }

    /** Whether parsing gave a message of a known sub type. */
    public boolean isValid() {
        return message != null;
    }

    /**
     * The notice, breathing and mark queries all ask the inner message and return false when
     * parsing gave none.
     */
    public boolean hasNoticeFlag() {
        if (message != null) {
            return message.isNotice();
        } else {
            return false;
        }
    }

    public boolean hasBreathingInfo() {
        if (message != null) {
            return message.getBreathingInfo() != null;
        } else {
            return false;
        }
    }

    public boolean hasMarkFlag() {
        if (message != null) {
            return message.isMarked();
        } else {
            return false;
        }
    }
}
