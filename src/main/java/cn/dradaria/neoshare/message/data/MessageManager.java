package cn.dradaria.neoshare.message.data;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.im.ImSendManager;
import cn.dradaria.neoshare.message.listener.PriorityObserver;
import cn.dradaria.neoshare.message.listener.TextActionListener;
import cn.dradaria.neoshare.message.model.NeoWorkingMessage;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.ConversationDao;
import cn.dradaria.neoshare.service.db.MessageDao;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's message centre: the unread count of each message category (kept in the private
 * preferences, so they outlive the process), the newest id seen per category, the observers that
 * show the counts, the periodic unread pull while a message screen watches, the pull of private
 * letters missed in a conversation, and the message notifications.
 */
public enum MessageManager {
    INSTANCE;

    /** Interval of the unread pull while a screen watches. */
    static final long WATCH_INTERVAL_MS = 60 * 1000L;
    static final String TAG_LOST_MESSAGES = "message_lost_pull";

    /** The observer flag of each count key; the tabs' observers mask these bits. */
    private static final Map<String, Long> FLAGS = new HashMap<String, Long>();

    static {
        FLAGS.put("key_system_message_count", 1L);
        FLAGS.put("key_comment_message_count", 2L);
        FLAGS.put("key_at_message_count", 4L);
        FLAGS.put("key_favorite_message_count", 8L);
        FLAGS.put("key_fans_message_count", 16L);
        FLAGS.put("key_circle_message_count", 32L);
        FLAGS.put("key_new_private_message_count", 64L);
    }

    private final List<PriorityObserver> messageObservers = new ArrayList<PriorityObserver>();
    private final List<TextActionListener> lostMsgObservers = new ArrayList<TextActionListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String talkingUserId;
    private int watchers;

    private final Runnable watchPull = new Runnable() {
        @Override
        public void run() {
            MessageDataManager.requestUnreadUpdate(true);
            handler.postDelayed(this, WATCH_INTERVAL_MS);
        }
    };

    private static Context context() {
        return XApplication.getContext();
    }

    public int getMessageCount(String key) {
        return SecurePrefs.getPrivateInt(context(), key, 0);
    }

    public boolean isMessageEmpty(String key) {
        return getMessageCount(key) <= 0;
    }

    /** Adds count new messages of a kind; a message whose count is unknown (0 or less) is one. */
    public void increaseMessageCount(String key, int count) {
        SecurePrefs.putPrivateInt(context(), key, getMessageCount(key) + (count > 0 ? count : 1));
        notifyFlag(key);
    }

    public void clearMessageCount(String key) {
        SecurePrefs.putPrivateInt(context(), key, 0);
        notifyFlag(key);
    }

    public String getLastestMessageId(String key) {
        return SecurePrefs.getPrivateString(context(), key, "");
    }

    public void setLastestMessageId(String key, String msgId) {
        SecurePrefs.putPrivateString(context(), key, msgId);
    }

    public void saveStatus(String key, boolean status) {
        SecurePrefs.putPrivateBoolean(context(), key, status);
    }

    public void cancelNotify(int notificationId) {
        NotificationManager manager =
                (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /** The user whose conversation is open: letters from them raise no notification. */
    public void setTalkingUserId(String userId) {
        talkingUserId = userId;
    }

    public String getTalkingUserId() {
        return talkingUserId;
    }

    public void addMessageObserver(PriorityObserver observer) {
        synchronized (messageObservers) {
            if (!messageObservers.contains(observer)) {
                messageObservers.add(observer);
                Collections.sort(messageObservers, Collections.reverseOrder());
            }
        }
    }

    public void removeMessageObserver(PriorityObserver observer) {
        synchronized (messageObservers) {
            messageObservers.remove(observer);
        }
    }

    private List<PriorityObserver> observers() {
        synchronized (messageObservers) {
            return new ArrayList<PriorityObserver>(messageObservers);
        }
    }

    private void notifyFlag(String key) {
        Long flag = FLAGS.get(key);
        if (flag == null) {
            return;
        }
        for (PriorityObserver observer : observers()) {
            observer.notifyFlag(flag);
        }
    }

    /** Hands a message that arrived to the observers of its category. */
    public void notifyMessage(String key, NeoMessage message) {
        Long flag = FLAGS.get(key);
        if (flag == null) {
            return;
        }
        for (PriorityObserver observer : observers()) {
            observer.notifyMessage(flag, message);
        }
    }

    /**
     * Starts the periodic unread pull, the first one an interval from now (callers pull at once
     * through startPullMsgs); each watching screen calls stopWatching when it goes.
     */
    public void startWatching() {
        watchers++;
        if (watchers == 1) {
            handler.postDelayed(watchPull, WATCH_INTERVAL_MS);
        }
    }

    public void stopWatching() {
        if (watchers > 0) {
            watchers--;
        }
        if (watchers == 0) {
            handler.removeCallbacks(watchPull);
            MessageDataManager.requestUnreadUpdate(false);
        }
    }

    /** Whether a screen watches, so that the unread messages are pulled periodically. */
    public boolean isRunning() {
        return watchers > 0;
    }

    /** The push connection is up again: what arrived meanwhile is pulled. */
    public void onWebSocketBound() {
        startPullMsgs();
    }

    /** The connection check answered: while a screen watches, the counts are brought up to date. */
    public void onPongReceived() {
        if (isRunning()) {
            startPullMsgs();
        }
    }

    /** Pulls the unread messages once, now. */
    public void startPullMsgs() {
        MessageDataManager.requestUnreadUpdate(true);
    }

    public void addLostMsgObserver(TextActionListener observer) {
        synchronized (lostMsgObservers) {
            if (!lostMsgObservers.contains(observer)) {
                lostMsgObservers.add(observer);
            }
        }
    }

    public void removeLostMsgObserver(TextActionListener observer) {
        synchronized (lostMsgObservers) {
            lostMsgObservers.remove(observer);
        }
    }

    /**
     * Pulls the letters of the conversation with talkerId that are newer than maxMsgId, or than
     * the newest one stored here when that is older (a conversation listed with unread letters
     * holds the server's newest id), and hands them to the IM dispatcher, which stores them. The
     * conversation's session is the one its row keeps. The observers hear onSecondAction(talkerId)
     * when the pull succeeded and onFirstAction(talkerId) when it failed.
     */
    public void startPullLostMsgs(int maxMsgId, final String talkerId) {
        int sessionId = ConversationDao.getSessionId(context(), talkerId);
        RequestManager.INSTANCE.requestSessionIncrementMessage(context(), sessionId, 20,
                Math.min(maxMsgId, MessageDao.getLatestMsgIdByTalker(0, context(), talkerId)),
                TAG_LOST_MESSAGES, new RequestCallback() {
                    @Override
                    public void onSuccess(String responseText, String task) {
                        try {
                            JSONObject json = new JSONObject(responseText);
                            JSONArray letters = json.optJSONArray("data");
                            for (int i = 0; letters != null && i < letters.length(); i++) {
                                NeoWorkingMessage letter = new NeoWorkingMessage(
                                        NeoMessage.MessageType.NEO_WORKING_MESSAGE);
                                letter.parse(letters.getJSONObject(i));
                                ImSendManager.getInstance().enqueue(letter.getWorkingMessage());
                            }
                        } catch (JSONException e) {
                            notifyLostMsgs(talkerId, false);
                            return;
                        }
                        notifyLostMsgs(talkerId, true);
                    }

                    @Override
                    public void onError(RequestException e, String task) {
                        notifyLostMsgs(talkerId, false);
                    }
                });
    }

    private void notifyLostMsgs(String talkerId, boolean pulled) {
        List<TextActionListener> copy;
        synchronized (lostMsgObservers) {
            copy = new ArrayList<TextActionListener>(lostMsgObservers);
        }
        for (TextActionListener observer : copy) {
            if (pulled) {
                observer.onSecondAction(talkerId);
            } else {
                observer.onFirstAction(talkerId);
            }
        }
    }

    /** Whether new fans came since a fans list was last shown (the flag that the fans lists clear). */
    public boolean hasNewFans() {
        return SecurePrefs.getPrivateBoolean(context(), "pre_key_has_new_fans", false);
    }
}
