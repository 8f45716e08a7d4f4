/*
 * Base for incoming messages that can become system notifications. A subclass is constructed with
 * its MessageType and filled by parse from JSON, and its prepare supplies notificationTitle,
 * notificationContent and intent before showNotification builds the notification. Posting goes
 * through one static main-looper Handler after a one-second delay, so repeated posts for the same
 * notificationId within that delay replace each other. isAlreadyHandled and markHandled keep the
 * highest handled message id under a caller-chosen key to skip duplicates.
 */
package cn.dradaria.neoshare.message.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NotificationBuilder;
import cn.dradaria.neoshare.utils.NotificationChannels;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NeoMessage {
  /**
   * Codes are neither in declaration order nor contiguous; toString returns the code, so
   * concatenating a type yields its number, e.g. NEO_FEED gives "2".
   */
  public static enum MessageType {
    NEO_COMMENT(1), 
    NEO_FEED(2), 
    NEO_UPDATE_VERSION(3), 
    NEO_REPLY(4), 
    NEO_FANS(5), 
    NEO_SYSTEM(6), 
    NEO_FAVORITE(7), 
    NEO_TOKEN_ERROR(8), 
    NEO_SPLASH(9),
    NEO_ATME(10),
    NEO_CAMERA_SKILLS(11),
    NEO_COMMENT_ATME(100),
    NEO_PUSH(15),
    NEO_WORKING_MESSAGE(101),
    NEO_FEED_COUNT(16),
    NEO_NEW_SYSTEM(18),
    NEO_CIRCLE(17),
    NEO_SPECIAL_FOLLOW_USER_PUBLISH(20),
    NEO_ALBUM_COMMENT_REPLY_ME(102),
    NEO_ALBUM_AT_ME(103),
    NEO_NONE(-1);
    
    int typeCode;

    MessageType(int typeCode) {
      this.typeCode = typeCode;
    }

    public int getTypeCode() {
      return typeCode;
    }

    @Override
    public String toString() {
      return String.valueOf(typeCode);
    }
  }

  protected String msgId;
  protected String msgDigest;
  protected MessageType type = MessageType.NEO_NONE;
  /**
   * Every instance uses 121 unless a subclass assigns another id, so notifications from different
   * messages replace one another.
   */
  protected int notificationId = 121;
  protected String notificationTitle;
  protected String notificationContent;
  protected long createTime;
  protected Intent intent; 
  protected int messageCount;
  protected long pushMessageId;
  protected boolean notForCurrentUser;

  public void setPushMessageId(long pushMessageId) {
    this.pushMessageId = pushMessageId;
  }

  public boolean isNotForCurrentUser() {
    return notForCurrentUser;
  }

  public void setMessageCount(int messageCount) {
    this.messageCount = messageCount;
  }

  protected static NotificationManager notificationManager =
      (NotificationManager) XApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

  public abstract void prepare();

  public abstract void execute();

  public abstract void release();

  /**
   * -1 marks createTime, messageCount and pushMessageId as not yet set.
   */
  public NeoMessage(MessageType type) {
    this.type = type;
    this.createTime = -1;
    this.messageCount = -1;
    this.pushMessageId = -1;
    this.notForCurrentUser = false;
  }

  public String getMsgId() {
    return msgId;
  }

  public MessageType getType() {
    return type;
  }

  public void parse(JSONObject data) throws JSONException {
    // Compares the stored app uid with the receiver number as a string; e.g. receiver 42 is
    // checked against "42". Without a receiver key, the message counts as being for the current
    // user.
    if (data.has("receiver")) {
      String userUid = AccountPrefs.getAppUid(XApplication.getContext());
      this.notForCurrentUser = !userUid.equals("" + data.getInt("receiver"));
    }

    if (data.has("msg_id")) {
      this.msgId = data.getString("msg_id");
    } else if (data.has("id")) {
      this.msgId = data.getString("id");
    }

    if (data.has("msg_digest")) {
      this.msgDigest = data.getString("msg_digest");
    }

    // Only the first present key among create_time, time and createTime is read. For the first
    // two, a value containing '-' is skipped and createTime stays -1; the third is parsed without
    // that check.
    if (data.has("create_time")) {
      String time = data.getString("create_time");
      if (!time.contains("-")) {
        this.createTime = Long.parseLong(time);
      }
    } else if (data.has("time")) {
      String time = data.getString("time");
      if (!time.contains("-")) {
        this.createTime = Long.parseLong(time);
      }
    } else if (data.has("createTime")) {
      String time = data.getString("createTime");
      this.createTime = Long.parseLong(time);
    }
  }

  public void showNotification() {
    NeoLog.error("NeoMessage", "notificationTitle: " + notificationTitle);
    NeoLog.error("NeoMessage", "notificationContent: " + notificationContent);
    // prepare must run first because the early-return check below depends on the fields it fills.
    prepare();
    if ((TextUtils.isEmpty(notificationContent) && TextUtils.isEmpty(notificationTitle))
        || this.intent == null) {
      return;
    }

    cancelNotification();

    Notification notification = buildNotification();
    if (notification == null) {
      NeoLog.error("NeoMessage", "Notification build failed.");
      return;
    }

    // Dropping any pending post with the same id before queuing the new one means only the last
    // notification within a one-second window is shown.
    handler.removeMessages(notificationId);
    Message msg = handler.obtainMessage(notificationId, notification);
    handler.sendMessageDelayed(msg, 1000);
    ReYunTracker.trackShowMsgNotification(XApplication.getContext(), getMsgId(), "" + getType().getTypeCode(), AccountPrefs.getAppUid(XApplication.getContext()));
  }

  private Notification buildNotification() {
    String text = notificationContent;
    if (TextUtils.isEmpty(text)) {
      text = notificationTitle;
    }

    intent.putExtra("push_message_id", this.pushMessageId);
    PendingIntent contentIntent = PendingIntent.getActivity(XApplication.getContext(),
            new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

    boolean vibFlag = Settings.INSTANCE.getReminderVibration();
    boolean soundFlag = Settings.INSTANCE.getReminderSound();
    boolean isNoDisturbing = CommonUtils.isNoDisturbTime();
    NeoLog.debug("NeoMessage","Reminder Vibration-->"+vibFlag);
    NeoLog.debug("NeoMessage","Reminder Sound-->"+soundFlag);
    NeoLog.debug("NeoMessage","Sleep Time No Disturbing-->"+isNoDisturbing);
    boolean enable_sound = false;
    boolean enable_vibrate = false;
    String channel_id = "messageId";
    // No-disturb time wins and gives the silent channel. A token-error message never vibrates:
    // with both flags on, it falls through to "messageId_s" with sound only.
    if (isNoDisturbing) {
      channel_id = "messageId";
    } else if (vibFlag && type != MessageType.NEO_TOKEN_ERROR && soundFlag) {
      channel_id = "messageId_s_v";
      enable_sound = true;
      enable_vibrate = true;
    } else if (vibFlag && type != MessageType.NEO_TOKEN_ERROR) {
      channel_id = "messageId_v";
      enable_vibrate = true;
    } else if (soundFlag) {
      channel_id = "messageId_s";
      enable_sound = true;
    }

    NotificationChannels.createMessageChannels();

    return NotificationBuilder.buildNotification(channel_id, notificationTitle, notificationContent, text,
                                                 enable_sound, enable_vibrate, true, contentIntent);
  }

  public void cancelNotification() {
    notificationManager.cancel(notificationId);
  }

  static Handler handler = new Handler(Looper.getMainLooper()) {
    
    @Override
    public void handleMessage(Message msg) {
      NeoLog.debug("NeoMessage", "Handler--handleMessage: " + msg);
      // msg.what carries the notificationId, so notify replaces any notification already shown
      // under that id.
      notificationManager.notify(msg.what, (Notification) msg.obj);
    }
  };

  protected boolean isAlreadyHandled(String prefsKey) {
    // Starts from -1 when nothing is stored, so any non-negative id counts as new. Returns true
    // when msgId does not parse as a long, including null, so such messages are treated as
    // handled. Example: with 42 stored, "42" is handled and "43" is new.
    long handledMsgId = SecurePrefs.getPrivateLong(XApplication.getContext(), prefsKey, -1);
    long messageId = -1;
    try {
      messageId = Long.parseLong(this.msgId);
    } catch (Exception e) {
      return true;
    }
    LogUtil2.logErrorTag("sm", "----------->messageId: " + messageId);
    LogUtil2.logErrorTag("sm", "----------->handledMessageId: " + handledMsgId);
    if (messageId <= handledMsgId) {
      return true;
    }
    return false;
  }

  /**
   * msgId must parse as a long here; call this only after isAlreadyHandled returned false, so the
   * parse cannot fail.
   */
  protected void markHandled(String prefsKey) {
    SecurePrefs.putPrivateLong(XApplication.getContext(), prefsKey,
        Long.parseLong(this.msgId));
  }

  public int getMessageCount() {
    return this.messageCount;
  }

  public boolean isSystemMessage() {
    return type == MessageType.NEO_SYSTEM || type == MessageType.NEO_NEW_SYSTEM;
  }
}
