/*
 * Loads one page of a user's profile data and reports the outcome through LoadListener. The
 * ProfileRequest type fixes the source at construction: type 8 fetches a PostList with
 * UserListRequest, type 9 fetches a list of SimplePost with SimplePostListRequest, and for any
 * other type load does nothing. Each load call takes a page number and a reason. The reason
 * "PROFILE_REFRESH_REQUEST" maps outcomes to the refresh states 6 and 5, and any other reason maps
 * them to the load-more states 8 and 7.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request3.SimplePostListRequest;
import cn.dradaria.neoshare.network.request3.UserListRequest;
import cn.dradaria.neoshare.profile.model.PostList;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class ProfileLoader {

    private static final String TAG = ProfileLoader.class.getSimpleName();
    /**
     * Type and userId are copied from the request once, so later setUserId calls on that request
     * do not reach this loader.
     */
    private int type;
    private String userId;
    private LoadListener callback;

    /**
     * state: 5 refresh failed, 6 refresh succeeded, 7 load more failed, 8 load more succeeded
     */
    public interface LoadListener {
        void onStateChanged(int state, Object data);

        void onDataLoaded(int state, Object data, int count);
    }

    public ProfileLoader(ProfileRequest request, LoadListener callback) {
        applyRequest(request);
        this.callback = callback;
    }

    private void applyRequest(ProfileRequest request) {
        type = request.getType();
        switch (type) {
            case 8:
                NeoLog.info(TAG,"init----------->store"+" userId:");
                userId = request.getUserId();
                break;
            case 9:
                userId = request.getUserId();
                break;
            // For other types userId stays null and load ignores every call.
            default:
                break;
        }
    }

    /**
     * reason must not be null, because each response handler calls reason.equals on it. Example:
     * with type 9, load(2, "more") succeeds and onDataLoaded(8, posts, 0) fires.
     */
    public void load(int page, String reason) {
        switch (type) {
            case 8:
                loadProfile(page, reason);
                break;
            case 9:
                loadPosts(page, reason);
                break;
            default:
                break;
        }
    }

    private void loadProfile(int page, final String reason) {
        // 18 is the page size for both request kinds.
        new UserListRequest(userId, page, 18,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleProfile((PostList) o);
                    }

                    public void handleProfile(PostList data) {
                        if (reason.equals("PROFILE_REFRESH_REQUEST")) {
                            // A successful response with null data is reported as the matching
                            // failure state, 5 or 7, through onStateChanged.
                            if (data != null) {
                                callback.onDataLoaded(6, data.getPosts(), data.getCount());
                            } else {
                                callback.onStateChanged(5, null);
                            }
                        } else {
                            if (data != null) {
                                callback.onDataLoaded(8, data.getPosts(), data.getCount());
                            } else {
                                callback.onStateChanged(7, null);
                            }
                        }
                    }

                    @Override
                    public void onFail(NetworkException e) {
                        // Failures carry no data, and the exception is not passed on to the
                        // listener.
                        if (reason.equals("PROFILE_REFRESH_REQUEST")) {
                            callback.onStateChanged(5, null);
                        } else {
                            callback.onStateChanged(7, null);
                        }
                    }
                }).execute();
    }

    private void loadPosts(int page, final String reason) {
        new SimplePostListRequest(userId, page, 18,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handlePosts((List<SimplePost>) o);
                    }

                    public void handlePosts(List<SimplePost> simplePosts) {
                        if (reason.equals("PROFILE_REFRESH_REQUEST")) {
                            // Post lists carry no total, so the count here is always 0.
                            callback.onDataLoaded(6, simplePosts, 0);
                        } else {
                            callback.onDataLoaded(8, simplePosts, 0);
                        }
                    }

                    @Override
                    public void onFail(NetworkException e) {
                        if (reason.equals("PROFILE_REFRESH_REQUEST")) {
                            callback.onStateChanged(5, null);
                        } else {
                            callback.onStateChanged(7, null);
                        }
                    }
                }).execute();
    }
}
