/*
 * Gives callers one process-wide entry point for circle data. Each fetch method wraps the caller's
 * DataCallback in a callback object, starts the matching request through CircleNetworkRequests,
 * attaches that request to the callback, and returns the callback as the CancelableRequest handle.
 * Plain fetches use NetworkCallback, which forwards success and failure unchanged. The two
 * circle-list fetches use CachingCallback, which first runs a database task over the network
 * result. On network failure, CachingCallback falls back to the list kept in CircleTrendCache.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleTopicIdListParser;
import cn.dradaria.neoshare.service.parser.FeedListParser;
import cn.dradaria.neoshare.service.parser.RemainTimeParser;

import java.util.List;

public class RepositoryManager {

    private CircleNetworkRequests requests = new CircleNetworkRequests();
    private static RepositoryManager instance;
    private LocalRepository localRepository;
    CircleRepository circleRepository;
    /**
     * Creates the single instance lazily from the application context; the lock is taken on every
     * call, not only the first.
     */
    public static RepositoryManager getInstance() {
        synchronized (RepositoryManager.class) {
            if (instance == null) {
                instance = new RepositoryManager(XApplication.getContext());
            }
        }
        return instance;
    }

    private RepositoryManager(Context context) {
        circleRepository = new CircleRepository(context);
        localRepository = new LocalRepository(context);
    }

    public CancelableRequest fetchCircleFeeds(String circleId, String uid, String tag, int max, DataCallback<FeedListParser> callback) {
        NetworkCallback<FeedListParser> networkCallback = createCallback(callback);
        ApiRequest request = requests.requestCircleFeeds(circleId, uid, tag, max, networkCallback);
        // setRequest is reached only after execute() has already been called inside
        // CircleNetworkRequests.
        networkCallback.setRequest(request);
        return networkCallback;
    }

    public CancelableRequest fetchCircleInfo(String circleId, String uid, DataCallback<RemainTimeParser> callback) {
        NetworkCallback<RemainTimeParser> networkCallback = createCallback(callback);
        ApiRequest request = requests.requestCircleInfo(circleId, uid, networkCallback);
        networkCallback.setRequest(request);
        return networkCallback;
    }

    public CancelableRequest fetchCircleTopics(String circleId, String uid, long sinceId, int max, DataCallback<CircleTopicIdListParser> callback) {
        NetworkCallback<CircleTopicIdListParser> networkCallback = createCallback(callback);
        // Passes uid as the tag argument of requestCircleMembers, sinceId as its page and max as
        // newPageCount.
        ApiRequest request = requests.requestCircleMembers(circleId, uid, sinceId, max, networkCallback);
        networkCallback.setRequest(request);
        return networkCallback;
    }

    public CancelableRequest fetchCircleItems(String uid, long sinceId, DataCallback<List<CircleItem>> callback) {
        // Uses a default page size of 10.
        return fetchCircleItemsPage(uid, 10, sinceId, callback);
    }

    public CancelableRequest fetchCircleItemsPage(String uid, int max, long sinceId, DataCallback<List<CircleItem>> callback) {
        CachingCallback<List<CircleItem>> cachingCallback = new CachingCallback<List<CircleItem>>(callback) {
            @Override
            DatabaseTask findCachedResult(List<CircleItem> items) {
                // Returning a non-null task makes CachingCallback hand delivery to the database
                // query, which posts the items with their unread counts filled back to this
                // callback's onResult.
                return queryCachedItems(items);
            }

            DatabaseTask<List<CircleItem>> queryCachedItems(List<CircleItem> items) {
                return circleRepository.queryCircleItems(items,this);
            }

            @Override
            public void onFail(NetworkException error) {
                // On network failure, the last managed-circles response in CircleTrendCache is
                // delivered instead; the caller sees the error only when that cache is missing,
                // fails to parse, or holds no items.
                List<CircleItem> circleItems = CircleRepository.getManagedCircles();
                if (circleItems == null || circleItems.size() == 0) {
                    onFailure(error);
                } else {
                    notifySuccess(circleItems);
                }
            }
        };
        ApiRequest task = requests.requestCircleItems(uid, max, sinceId, cachingCallback);
        cachingCallback.setRequest(task);
        return cachingCallback;
    }


    public CancelableRequest fetchParticipatedCircles(String uid, long sinceId, DataCallback<List<CircleItem>> callback) {
        // Uses the same default page size of 10 as fetchCircleItems.
        return fetchParticipatedCirclesPage(uid, 10, sinceId, callback);
    }

    public CancelableRequest fetchParticipatedCirclesPage(String uid, int max, long sinceId, DataCallback<List<CircleItem>> callback) {
        CachingCallback<List<CircleItem>> cachingCallback = new CachingCallback<List<CircleItem>>(callback) {
            @Override
            DatabaseTask findCachedResult(List<CircleItem> items) {
                return queryCachedItems(items);
            }

            DatabaseTask<List<CircleItem>> queryCachedItems(List<CircleItem> items) {
                return circleRepository.queryCircleItems(items,this);
            }

            @Override
            public void onFail(NetworkException error) {
                // Falls back to the cached participated-circles list under the same null-or-empty
                // rule as the managed list.
                List<CircleItem> circleItems = CircleRepository.getParticipatedCircles();
                if (circleItems == null || circleItems.size() == 0) {
                    onFailure(error);
                } else {
                    notifySuccess(circleItems);
                }
            }
        };
        ApiRequest task = requests.requestParticipatedItems(uid, max, sinceId, cachingCallback);
        cachingCallback.setRequest(task);
        return cachingCallback;
    }


    public CancelableRequest fetchCircleList(String uid, DataCallback<List<CircleItem>> callback) {
        NetworkCallback<List<CircleItem>> networkCallback = createCallback(callback);
        ApiRequest<List<CircleItem>> request = requests.requestParticipatedCircles(uid,networkCallback);
        networkCallback.setRequest(request);
        return networkCallback;
    }

    public CancelableRequest fetchCircleMemberList(String circleId, String uid, String max, int sinceId, DataCallback<List<CircleNotice>> callback) {
        NetworkCallback<List<CircleNotice>> netWorkCallback = createCallback(callback);
        // Sends the String max as the tag argument and sinceId as the page number.
        ApiRequest<List<CircleNotice>> request = requests.requestCircleMemberList(circleId, uid, max, sinceId,netWorkCallback);
        netWorkCallback.setRequest(request);
        return netWorkCallback;
    }

    public CancelableRequest fetchCircleName(String circleId, String text, String uid, DataCallback<String> callback) {
        NetworkCallback<String> netWorkCallback = createCallback(callback);
        // Leads to a BulletinDeleteRequest built from circleId, text and uid.
        ApiRequest<String> request = requests.requestCircleJoin(circleId, text, uid,netWorkCallback);
        netWorkCallback.setRequest(request);
        return netWorkCallback;
    }

    public CancelableRequest fetchCircleTag(String circleId, String bid, String uid, DataCallback<String> callback) {
        NetworkCallback<String> netWorkCallback = createCallback(callback);
        // Leads to a BulletinPublishRequest, with bid sent as its text.
        ApiRequest<String> request = requests.requestCircleLeave(circleId, bid, uid,netWorkCallback);
        netWorkCallback.setRequest(request);
        return netWorkCallback;
    }


    public CancelableRequest fetchCircleDescription(String circleId, String text, String uid, DataCallback<String> callback) {
        NetworkCallback<String> request = createCallback(callback);
        // Leads to a BulletinReadRequest, with text placed in the uid slot and uid in the bid slot
        // of requestCircleReport.
        ApiRequest requestTask = requests.requestCircleReport(circleId, text, uid,request);
        request.setRequest(requestTask);
        return request;
    }


    /**
     * 创建一个callback
     *
     * @param callback 回调接口
     */
    private <T> NetworkCallback<T> createCallback(DataCallback<T> callback) {
        return new NetworkCallback<T>(callback);
    }

    /**
     * Forwards a network success to notifySuccess and a failure to onFailure with no extra work.
     */
    private class NetworkCallback<T> extends RequestCallback<T> implements ResultCallback<T> {
        NetworkCallback(DataCallback<T> callback) {
            super(callback);
        }

        @Override
        public void onSuccess(T result) {
            notifySuccess(result);
        }

        @Override
        public void onFail(NetworkException error) {
            onFailure(error);
        }
    }

    /**
     * 网络结果返回后可先执行一个数据库任务，由该任务回调最终结果
     * @param <T>
     */
    class CachingCallback<T> extends TaskBoundCallback<T> implements cn.dradaria.neoshare.database.DataCallback<T>, ResultCallback<T> {
        CachingCallback(DataCallback<T> callback) {
            super(callback);
        }

        /**
         * Reached when the database task from findCachedResult finishes, so the caller receives
         * the database-processed result, not the raw network one.
         */
        @Override
        public void onResult(T result) {
            notifySuccess(result);
        }


        @Override
        public void onError(AccessError error) {
            // In case query for a cached result failed, trigger the failure
            onFailure((Exception) error);
        }

        @Override
        public void onSuccess(T result) {
            // With the base findCachedResult, which returns null, the network result goes straight
            // to notifySuccess; a subclass that returns a task hands delivery over to it through
            // setTask.
            DatabaseTask<T> query = findCachedResult(result);
            if (query != null) {
                setTask(query);
            } else {
                notifySuccess(result);
            }
        }

        @Override
        public void onFail(NetworkException error) {
            onFailure(error);
        }

        /**
         * 返回处理网络结果的数据库任务，为空时直接回调结果
         */
        DatabaseTask<T> findCachedResult(T result) {
            return null;
        }
    }
}
