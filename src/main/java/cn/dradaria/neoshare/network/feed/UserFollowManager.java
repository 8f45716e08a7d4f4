/*
 * Wraps the follow-related requests for one target user, whose id and the application context are
 * fixed at construction. followUser and unfollowUser run only when AccountPrefs reports a login.
 * They turn server codes into toasts, token-error broadcasts and callback calls, and on success
 * push the change to FeedManager and NeoObserverManager. The other methods each build one request
 * from the stored token and user id, execute it, and pass the caller's callback straight through.
 */
package cn.dradaria.neoshare.network.feed;

import android.content.Context;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.List;
import java.util.Map;

public class UserFollowManager {

    /**
     * The target of every request made here; each method sends this same id.
     */
    private String userId;
    private Context context;

    public UserFollowManager(String userId, Context context) {
        this.userId = userId;
        // Only the application context is kept, so the context passed in is not retained. It is
        // used for token lookups and token-error broadcasts.
        this.context = context.getApplicationContext();
    }

    /**
     * If the user is not logged in, no request is sent and the callback is never invoked, neither
     * onSuccess nor onFail.
     */
    public void followUser(final ResultCallback<User> callback) {

        if (AccountPrefs.isLoggedIn(XApplication.getContext())) {

            new FollowUserRequest(AccountPrefs.getAppTokenId(context), userId,
                    new ResultCallback<Map<String, Object>>() {

                        @Override
                        public void onSuccess(
                                final Map<String, Object> responseMap) {
                            handleFollowResult(responseMap);
                        }

                        private void handleFollowResult(
                                Map<String, Object> responseMap) {
                            if (responseMap != null) {
                                // The reply map carries the status under "code" and, on success,
                                // the followed User under "user".
                                String code = (String) responseMap.get("code");
                                // String.valueOf(1) is "1", the only success code. Every other
                                // code, and a null map, ends in onSuccess(null) rather than
                                // onFail, so callers tell failure apart by a null User.
                                if (String
                                        .valueOf(1)
                                        .equals(code)) {
                                    if (callback != null) {
                                        callback.onSuccess((User) responseMap
                                                .get("user"));
                                    }
                                    // The followed user goes to the feed and to observers with
                                    // SET_FOLLOW, after the callback.
                                    FeedManager.INSTANCE
                                            .notifyFollowingUserFollowUpdate((User) responseMap
                                                    .get("user"));
                                    NeoObserverManager.INSTANCE
                                            .notifyNeoObserversDataUpdate(
                                                    NeoObserverManager.SET_FOLLOW,
                                                    userId);
                                } else if ("10004"
                                        .equals(code)) {
                                    CommonUtils
                                            .sendTokenErrorBroadcast(
                                                    UserFollowManager.this.context,
                                                    "addUserFollow");
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                } else if ("7101"
                                        .equals(code)) {
                                    ToastUtil
                                            .showToast(R.string.user_in_me_blacklist_follow);
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                } else if ("7102"
                                        .equals(code)) {
                                    ToastUtil
                                            .showToast(R.string.me_in_user_blacklist_follow);
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                } else if ("900016"
                                        .equals(code)) {
                                    ToastUtil
                                            .showToast(R.string.repeat_request_in_one_minute);
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                } else {
                                    // For any unknown code, the network_error toast appears only
                                    // when a callback was given. The inner null check always
                                    // passes, since the outer one already holds.
                                    if (callback != null) {
                                        ToastUtil
                                                .showToast(R.string.network_error);
                                        if (callback != null) {
                                            callback.onSuccess(null);
                                        }
                                    }
                                }
                            } else {
                                // A null map is handled like an unknown code: a toast plus
                                // onSuccess(null), both only when a callback exists.
                                if (callback != null) {
                                    ToastUtil.showToast(R.string.network_error);
                                    callback.onSuccess(null);
                                }
                            }
                        }

                        // Transport failures go to onFail unchanged, with no toast and no feed or
                        // observer update.
                        @Override
                        public void onFail(NetworkException exception) {
                            if (callback != null) {
                                callback.onFail(exception);
                            }
                        }
                    }).execute();
        }
    }

    /**
     * Also does nothing without a login. The callback receives the raw Integer code from
     * CancelFollowRequest for every result, including failures.
     */
    public void unfollowUser(final ResultCallback<Integer> callback) {

        if (AccountPrefs.isLoggedIn(XApplication.getContext())) {
            new CancelFollowRequest(AccountPrefs.getAppTokenId(context),
                    userId, new ResultCallback<Integer>() {

                        @Override
                        public void onSuccess(final Integer result) {
                            handleUnfollowResult(result);
                        }

                        private void handleUnfollowResult(Integer result) {
                            // result is unboxed and compared with the int 10004 from parseInt. A
                            // match broadcasts a token error tagged "cancelUserFollow" and still
                            // falls through to the callback.
                            if (result == Integer
                                    .parseInt("10004")) {
                                CommonUtils
                                        .sendTokenErrorBroadcast(
                                                UserFollowManager.this.context,
                                                "cancelUserFollow");
                            }
                            // The callback runs before the local update, so it sees the result
                            // before FeedManager and the observers do.
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                            // Only result 1 counts as success; the local user is then marked with
                            // relation "0" and observers get CANCEL_FOLLOW.
                            if (result == 1) {
                                // A fresh User holding only this id and the relation is built,
                                // because the unfollow reply is just an Integer with no user data.
                                User user = new User();
                                user.setUserId(userId);
                                user.setRelation("0");
                                FeedManager.INSTANCE
                                        .notifyFollowingUserFollowUpdate(user);
                                NeoObserverManager.INSTANCE
                                        .notifyNeoObserversDataUpdate(
                                                NeoObserverManager.CANCEL_FOLLOW,
                                                userId);
                            }
                        }

                        @Override
                        public void onFail(NetworkException exception) {
                            if (callback != null) {
                                callback.onFail(exception);
                            }
                        }
                    }).execute();
        }
    }

    /**
     * undoCancelUser sends is_cancel 0 and cancelUser sends is_cancel 1 to the same toggle URL.
     * Neither checks the login state, and the callback gets the SimpleCodeParser String
     * unfiltered.
     */
    public void undoCancelUser(final ResultCallback<String> callback) {
        new UserCancelFlagRequest(AccountPrefs.getAppTokenId(context), userId,
                callback).execute();
    }

    public void cancelUser(final ResultCallback<String> callback) {
        new UserCancelRequest(AccountPrefs.getAppTokenId(context), userId,
                callback).execute();
    }

    /**
     * Sends is_remove 0 to the toggle-black URL through UserRemoveRequest, with no login check.
     */
    public void removeUser(final ResultCallback<String> callback) {
        new UserRemoveRequest(AccountPrefs.getAppTokenId(context), userId,
                callback).execute();
    }

    /**
     * Runs a DeleteFriendRequest with the stored token and user id and passes the callback
     * straight through.
     */
    public void shareStatus(final ResultCallback<String> callback) {
        new DeleteFriendRequest(AccountPrefs.getAppTokenId(context), userId,
                callback).execute();
    }

    /**
     * Passes the constant 1 and the page index as the two int arguments of GetUserListRequest. The
     * overload below passes topk and specialFollow in those same positions.
     */
    public void getFollowers(final int pageIndex,
            final ResultCallback<List<User>> callback) {
        new GetUserListRequest(AccountPrefs.getAppTokenId(context), 1,
                pageIndex, callback).execute();
    }

    public void getFollowers(final int topk, final int specialFollow,
            final ResultCallback<List<User>> callback) {
        new GetUserListRequest(AccountPrefs.getAppTokenId(context), topk,
                specialFollow, callback).execute();
    }

    /**
     * newName goes out as "nick_name" through UpdateNickNameRequest; the stored target user id is
     * not sent.
     */
    public void updateNickName(final String newName,
            final ResultCallback<String> callback) {
        new UpdateNickNameRequest(AccountPrefs.getAppTokenId(context), newName,
                callback).execute();
    }
}
