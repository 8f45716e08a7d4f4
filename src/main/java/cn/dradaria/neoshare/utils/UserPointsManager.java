/*
 * Singleton that sends user points and user level requests and passes level results on to
 * registered listeners. All requests share one callback, which routes replies by request id. A
 * level reply with error code 1 is tagged with the user id taken from its request id and sent
 * through a Handler, which calls the listeners on that handler's thread. A reply to the "80001"
 * request with code 1 stores the current time as the last user's latest login time.
 * scheduleLoginCheck reads that time and sends the "80001" request only when no time from the same
 * day is stored.
 */
package cn.dradaria.neoshare.utils;

import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.callbacks.UserPointsListener;
import cn.dradaria.neoshare.profile.model.UserPoints;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.UserPointsParser;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class UserPointsManager {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class InstanceHolder {
        private static UserPointsManager instance = new UserPointsManager();
    }

    public static UserPointsManager getInstance() {
        return InstanceHolder.instance;
    }

    RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onError(RequestException e, String requestId) {
            LogUtil2.logErrorTag("llxie",
                    "request onError " + requestId + " exception " + e.getMessage());
        }

        @Override
        public void onSuccess(String response, String requestId) {
            LogUtil2.logErrorTag("credit",
                    "---------->request onComplete " + requestId + " " + response);
            if (requestId.startsWith("get_user_level")) {
                UserPointsParser parser = new UserPointsParser();
                parser.onRawResponse(response);
                // Any error code other than 1 drops the reply without telling listeners.
                if (1 == parser.getErrorCode()) {
                    Message message = uiHandler.obtainMessage(GET_POINTS);
                    UserPoints userPoints = parser.getUserPoints();
                    //用以判断本次请求的userid
                    if (requestId.contains("get_user_level")) {
                        // 14 is the length of the get_user_level prefix, so the request id
                        // get_user_level42 yields the user id 42.
                        String userid = requestId.substring(14);
                        LogUtil2.logErrorTag("llxie", "userId 2 = " + userid);
                        userPoints.setUserId(userid);
                    }
                    message.obj = userPoints;
                    message.sendToTarget();
                }
            } else if ("80001".equals(requestId)) {
                UserPointsParser parser = new UserPointsParser();
                LogUtil2.logDebug("ct-->Login Action: Send complete!  response :" + response);
                parser.onRawResponse(response);
                if (1 == parser.getErrorCode()) {
                    // Keyed by the last user id; scheduleLoginCheck reads it back to skip a second
                    // send on the same day.
                    Settings.INSTANCE.setLatestLoginTime(AccountPrefs.getLastUserId(XApplication.getContext()), System.currentTimeMillis());
                    LogUtil2.logDebug("ct-->Login Action: Send success!  save time");
                }
            }
        }
    };

    /**
     * sa5 fills both the first and the fourth argument, with a fresh random UUID and null between
     * them. scheduleLoginCheck passes "80001", the value the callback's login branch compares
     * request ids with.
     */
    public void requestUserPoints(String sa5) {
        RequestManager.INSTANCE.userPointsRequest(sa5, UUID.randomUUID().toString(), null, sa5, requestCallback);
    }

    public void requestUserPointsFull(String userId, String loginComponentId, String sa5) {
        RequestManager.INSTANCE.userPointsRequest(userId, loginComponentId, sa5, userId, requestCallback);
    }

    public void requestUserLevel(String userId) {
        LogUtil2.logErrorTag("userpoint", "getUserLevel");
        //注意当前处理并不影响数据，只用来区分请求的userId,前缀get_user_level
        RequestManager.INSTANCE.getUserLevelRequest(userId, "get_user_level" + userId, requestCallback);
    }

    /**
     * Posted to the handler, so the check runs later on that handler's thread. Nothing happens
     * while the app uid is the default, and a stored time of 0 counts as never sent.
     */
    public void scheduleLoginCheck() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil2.logDebug("ct-->Login Action: check . ");
                if (!AccountPrefs.isAppUidDefault(XApplication.getContext())) {
                    String userid = AccountPrefs.getLastUserId(XApplication.getContext());
                    long latestTime = Settings.INSTANCE.getLatestLoginTime(userid);
                    long now = System.currentTimeMillis();
                    LogUtil2.logDebug("ct-->Login Action: latestTime = " + latestTime);
                    // For example, a stored time of 09:00 today with now at 18:00 skips the send,
                    // while a time from yesterday sends again.
                    if (latestTime != 0 && CommonUtils.isSameDay(latestTime, now)) {
                        LogUtil2.logDebug("ct-->Login Action: action sent ! ");
                    } else {
                        UserPointsManager.getInstance().requestUserPoints("80001");//登录任务
                        LogUtil2.logDebug("ct-->Login Action: sending action ! ");
                    }
                }
            }
        });

    }

    private static final int GET_POINTS = 1;

    /**
     * Built with Handler's no-argument constructor, so it uses the looper of the thread that first
     * calls getInstance; that thread must have a looper.
     */
    private PointsHandler uiHandler = new PointsHandler(this);
    /**
     * Weak references let a listener be collected without being removed. WeakReference compares by
     * identity, so adding the same listener twice stores two entries and it is notified twice.
     * Cleared entries stay in the set and are skipped.
     */
    private Set<WeakReference<UserPointsListener>> listenerRefs = new HashSet<>();

    private UserPointsManager() {
    }

    /**
     * Static and holding its owner weakly, so the handler keeps no implicit reference to the
     * manager.
     */
    private static class PointsHandler extends Handler {

        WeakReference<UserPointsManager> owner;

        PointsHandler(UserPointsManager manager) {
            owner = new WeakReference<>(manager);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_POINTS:
                    UserPoints userPoints = (UserPoints) msg.obj;
                    LogUtil2.logErrorTag("userpoint", "handle message " + userPoints.getLevel());
                    owner.get().notifyListeners(userPoints);
                    break;
                default:
                    break;
            }
        }
    }

    public void addListener(UserPointsListener listener) {
        if (listener != null) {
            synchronized (listenerRefs) {
                WeakReference<UserPointsListener> wrapper = new WeakReference<>(listener);
                listenerRefs.add(wrapper);
            }
        }
    }

    public void removeListener(UserPointsListener listener) {
        if (listener != null) {
            synchronized (listenerRefs) {
                Iterator<WeakReference<UserPointsListener>> it = listenerRefs.iterator();
                // Matches by equals and removes only the first hit; the break right after removing
                // from the set keeps the iterator from advancing over a changed set.
                while (it.hasNext()) {
                    WeakReference<UserPointsListener> wrapper = it.next();
                    UserPointsListener item = wrapper.get();
                    if (item != null && item.equals(listener)) {
                        listenerRefs.remove(wrapper);
                        break;
                    }
                }
            }
        }
    }

    /**
     * notify all listeners of the data
     */
    private void notifyListeners(UserPoints points) {
        // A null result calls onFailure instead of onSuccess on each listener that is still alive.
        if (points != null) {
            for (WeakReference<UserPointsListener> wrapper : listenerRefs) {
                UserPointsListener listener = wrapper.get();
                if (listener != null) {
                    listener.onSuccess(points);
                }
            }
        } else {
            for (WeakReference<UserPointsListener> wrapper : listenerRefs) {
                UserPointsListener listener = wrapper.get();
                if (listener != null) {
                    listener.onFailure();
                }
            }
        }
    }

}
