/*
 * Wraps the request methods of SocialRemoteRepository for five content kinds (users, labels,
 * feeds, circle items and circle topics), each in a plain and a paged form, and hands callers a
 * CancelableRequest instead of the raw ApiRequest. Every public method builds a RepositoryCallback
 * around the caller's DataCallback and passes it to the matching remote method as its
 * ResultCallback. It then attaches the ApiRequest that comes back with setRequest and returns that
 * same callback object as the cancel handle. Successful results flow back through
 * RepositoryCallback.onSuccess. One instance and one SocialRemoteRepository are shared by all
 * callers.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class DataRepository2 {

    /**
     * Created eagerly when the class loads and shared by every caller of getInstance.
     */
    private static DataRepository2 instance = new DataRepository2();

    /**
     * Takes the class lock on every call before handing out the shared instance.
     */
    public static DataRepository2 getInstance() {
        synchronized (DataRepository2.class) {
            if (instance == null) {
                instance = new DataRepository2();
            }
        }
        return instance;
    }

    /**
     * The only data source; set once in the private constructor and used by every public method.
     */
    private SocialRemoteRepository remote;

    private DataRepository2() {
        remote = new SocialRemoteRepository();
    }

    //--------------------------------------------------------------------------
    // User
    //--------------------------------------------------------------------------
    public CancelableRequest getUsers(DataCallback<List<User>> callback) {
        // The wrapper does two jobs: it is the ResultCallback the remote request reports to, and
        // it is the CancelableRequest returned here. The remote method has already called
        // execute() by the time it returns, so setRequest attaches a request that is already
        // running.
        RepositoryCallback<List<User>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getUsers(repoCallback));
        return repoCallback;
    }

    /**
     * lastId, uid and count are forwarded unchanged; no range or null checks are made at this
     * level.
     */
    public CancelableRequest getUsersPaged(String lastId, int uid, int count, DataCallback<List<User>> callback) {
        RepositoryCallback<List<User>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getUsersPaged(lastId, uid, count, repoCallback));
        return repoCallback;
    }

    //--------------------------------------------------------------------------
    // Label
    //--------------------------------------------------------------------------
    public CancelableRequest getLabels(DataCallback<List<NeoLabel>> callback) {
        // Same wrap, attach and return sequence as getUsers, typed for labels.
        RepositoryCallback<List<NeoLabel>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getLabels(repoCallback));
        return repoCallback;
    }

    public CancelableRequest getLabelsPaged(String lastId, int uid, int count, DataCallback<List<NeoLabel>> callback) {
        RepositoryCallback<List<NeoLabel>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getLabelsPaged(lastId, uid, count, repoCallback));
        return repoCallback;
    }

    //--------------------------------------------------------------------------
    // Feed
    //--------------------------------------------------------------------------
    public CancelableRequest getFeeds(DataCallback<List<Feed>> callback) {
        RepositoryCallback<List<Feed>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getFeeds(repoCallback));
        return repoCallback;
    }

    /**
     * Paging arguments pass straight through to getFeedsPaged, as in the other paged methods.
     */
    public CancelableRequest getFeedsPaged(String lastId, int uid, int count, DataCallback<List<Feed>> callback) {
        RepositoryCallback<List<Feed>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getFeedsPaged(lastId, uid, count, repoCallback));
        return repoCallback;
    }

    //--------------------------------------------------------------------------
    // Circle
    //--------------------------------------------------------------------------
    public CancelableRequest getCircleItems(DataCallback<List<CircleItem>> callback) {
        // The plain form takes no arguments beyond the callback; the remote side picks the request
        // type.
        RepositoryCallback<List<CircleItem>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getCircleItems(repoCallback));
        return repoCallback;
    }

    public CancelableRequest getCircleItemsPaged(String lastId, int uid, int count, DataCallback<List<CircleItem>> callback) {
        RepositoryCallback<List<CircleItem>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getCircleItemsPaged(lastId, uid, count, repoCallback));
        return repoCallback;
    }

    //--------------------------------------------------------------------------
    // Topic
    //--------------------------------------------------------------------------
    public CancelableRequest getCircleTopics(DataCallback<List<CircleTopic>> callback) {
        RepositoryCallback<List<CircleTopic>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getCircleTopics(repoCallback));
        return repoCallback;
    }

    public CancelableRequest getCircleTopicsPaged(String lastId, int uid, int count, DataCallback<List<CircleTopic>> callback) {
        RepositoryCallback<List<CircleTopic>> repoCallback = new RepositoryCallback<>(callback);
        repoCallback.setRequest(remote.getCircleTopicsPaged(lastId, uid, count, repoCallback));
        return repoCallback;
    }

    //--------------------------------------------------------------------------
    // Inner Callback
    //--------------------------------------------------------------------------
    private class RepositoryCallback<T> extends RequestCallback<T> implements ResultCallback<T> {
        /**
         * Passes the caller's DataCallback up to the RequestCallback superclass, which provides
         * notifySuccess used below.
         */
        RepositoryCallback(DataCallback<T> callback) {
            super(callback);
        }

        /**
         * Invoked by the running ApiRequest with its result, which is forwarded unchanged to the
         * inherited notifySuccess.
         */
        @Override
        public void onSuccess(T data) {
            notifySuccess(data);
        }

        @Override
        public void onFail(NetworkException exception) {

        }
    }
}
