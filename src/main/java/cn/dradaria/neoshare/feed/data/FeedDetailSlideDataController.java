/*
 * Fetches the next page of item ids for a detail screen that slides through a list opened from
 * elsewhere. requestNextPage reads "type" and "feedIds" from the launching Bundle and picks one
 * fetch method per source. Each fetch method builds a network or repository request whose callback
 * turns the result into string ids. Those ids go to PageLoadCallback.onIdsLoaded together with a
 * next-page parameter; some sources also pass the raw items to onPageLoaded, and network errors go
 * to onFailed. The only shared state is pageType from the constructor, which sets the page size
 * through getPageSize and gates the contest group branch. The controller keeps no paging position,
 * so each call works only from the Bundle it is given.
 */
package cn.dradaria.neoshare.feed.data;

import android.os.Bundle;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopicAwardFeed;
import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.discovery.model.PostInfo;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.FeedConfig;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.CircleFeedsRequest;
import cn.dradaria.neoshare.network.NearbyFeedsRequest;
import cn.dradaria.neoshare.network.NewsFeedsRequest;
import cn.dradaria.neoshare.network.RecommendFeedsRequest;
import cn.dradaria.neoshare.network.TagFeedsRequest;
import cn.dradaria.neoshare.network.TagNewsRequest;
import cn.dradaria.neoshare.network.TagPostsRequest;
import cn.dradaria.neoshare.network.TagPostsWithGroupRequest;
import cn.dradaria.neoshare.network.TopicRecommendRequest;
import cn.dradaria.neoshare.network.UserFeedsRequest;
import cn.dradaria.neoshare.network.UserPostsRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.SubjectAllTopicsRequest;
import cn.dradaria.neoshare.network.circle.SubjectAwardFeedRequest;
import cn.dradaria.neoshare.network.circle.SubjectTopicListRequest;
import cn.dradaria.neoshare.network.discovery.ContestAwardRequest;
import cn.dradaria.neoshare.network.discovery.MegagameSortRequest;
import cn.dradaria.neoshare.network.discovery.TagTimeRequest;
import cn.dradaria.neoshare.network.request3.ThresholdListRequest;
import cn.dradaria.neoshare.network.request.api.FeedSearchRequest;
import cn.dradaria.neoshare.profile.model.FeedList;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.search.view.SearchBaseFragment;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Feed详情页面滑动数据控制器（按类型分模块）
 */
public class FeedDetailSlideDataController {

    /**
     * 分页数据回调接口
     */
    public interface PageLoadCallback {
        /**
         * 加载到新的一页id列表
         *
         * @param ids IDs列表
         * @param sourceType 来源类型
         * @param paramOfNextPageRequest 用于下次请求的参数
         */
        void onIdsLoaded(List<String> ids, int sourceType, Object... paramOfNextPageRequest);

        /**
         * 加载到新的一页数据（可选回调）
         */
        void onPageLoaded(List feeds, int sourceType);

        /**
         * 加载某一页失败
         */
        void onFailed();
    }

    /**
     * Page kind fixed at construction. getPageSize switches on it, and the default branch of
     * requestNextPage tests it with FeedConfig.isContestGroupType. It is separate from the
     * Bundle's "type", so a controller built with one kind but given a bundle of another still
     * uses its own kind's page size.
     */
    private int pageType = 0;

    /**
     * Only pageType is set here, so one instance can serve repeated requestNextPage calls for the
     * same page kind.
     */
    public FeedDetailSlideDataController(int type) {
        this.pageType = type;
    }

    /**
     * 根据bundleSource对应的类型，请求对应的 下一页数据
     *
     * @param bundleSource 启动该页面的源bundle
     * @param callback 回调
     */
    public void requestNextPage(Bundle bundleSource, PageLoadCallback callback) {
        // The bundle's "type" selects the switch branch and is passed on unchanged as sourceType
        // to every callback. A type with no case falls to the default branch.
        int type = bundleSource.getInt("type");

        // 通过解析bundle参数，获取各个模块拉取下一页数据的参数
        final List<String> sourceIdsList = bundleSource.getStringArrayList("feedIds");
        // feedIds must be present and non-empty: a null list throws NullPointerException, and an
        // empty one makes get(-1) throw. For feedIds ["12","34","56"], lastId is "56". Cases 8, 11
        // and 12 parse it to the int cursor 56, so their ids must be numeric; case 4 passes the
        // string on as is.
        final String lastId = sourceIdsList.get(sourceIdsList.size() - 1);

        switch (type) {
            case 1: // 个人主页瀑布流
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: PROFILE_WATERFALL");
                // Page-number paging: CommonUtils.calcPageCount derives the next index from how
                // many ids are already shown and getPageSize(). The index therefore only lines up
                // if earlier pages used the same size. The result comes back through
                // requestFeedPage and createResultCallback.
                requestFeedPage(bundleSource.getString("userId"),
                        bundleSource.getInt("year"),
                        bundleSource.getInt("month"),
                        CommonUtils.calcPageCount(sourceIdsList.size(), getPageSize()), type, callback);
                break;

            case 3: // 发现-热门推荐
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: DISCOVERY_HOT_RECOMMEND_FEEDS");
                // Cursor paging: the bundle's int "sinceId" is where to continue. The new cursor
                // comes back as the last item's getSort() in the onIdsLoaded extra parameter; this
                // class does not write it back into the bundle.
                requestDiscoveryHotPage(bundleSource.getInt("sinceId"), type, callback);
                break;

            case 4: // 圈子-详情-美图
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: CIRCLE_DETAIL_PHOTO_LIST");
                // The last shown id itself, still a string, is the continuation point for the
                // circle photo request.
                requestCirclePhotoPage(bundleSource.getString("circleId"), lastId, type, callback);
                break;

            case 5: // 用户-收藏列表
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: USER_FAV_LIST");
                // Again an index derived from the shown count; requestUserFavPage receives it in
                // its lastSortId parameter.
                requestUserFavPage(bundleSource.getString("userId"),
                        CommonUtils.calcPageCount(sourceIdsList.size(), getPageSize()), type, callback);
                break;

            case 6: // 用户-合集列表
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: USER_COLLECTION_LIST");
                // Both index and size are passed, and the size is the same getPageSize() used to
                // derive the index.
                requestCollectionPage(bundleSource.getString("userId"),
                        CommonUtils.calcPageCount(sourceIdsList.size(), getPageSize()), getPageSize(), type, callback);
                break;

            case 7: // 标签详情-热门列表
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: LABEL_DETAIL_HOT_LIST");
                requestLabelHotPage(bundleSource.getString("tagId"),
                        CommonUtils.calcPageCount(sourceIdsList.size(), getPageSize()), getPageSize(), type, callback);
                break;

            case 8: // 标签详情-最新列表
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: LABEL_DETAIL_NEW_LIST");
                // innerGroupId is -1 here, and the numeric last id serves as sinceId; the bundle's
                // own "sinceId" is not read on this branch.
                requestLabelFeedPage(bundleSource.getString("tagId"), -1, Integer.parseInt(lastId), type, callback);
                break;

            case 9: // 大赛详情-全部作品
                NeoLog.debug("FeedDetailSlideDataController", "requestNextPage: CONTEST_ALL");
                // innerGroupId -1 and the "sort_key" string are the only inputs besides the tag.
                // The callback reports the last post's getLargestUrl() as the next-page parameter.
                requestSubjectPostPage(bundleSource.getString("tagId"), -1, bundleSource.getString("sort_key"), type, callback);
                break;

            case 10: // 大赛详情-精选作品
                NeoLog.debug("FeedDetailSlideDataController", "requestNextPage: CONTEST_SELECTED");
                String tagId = bundleSource.getString("tagId");
                // Read with getLong, unlike the int "sinceId" of other cases. tagId is stored as a
                // string and parsed to int, so a missing or non-numeric tag throws
                // NumberFormatException here, before any request is made.
                long sinceIdLong = bundleSource.getLong("sinceIdLong");
                NeoLog.debug("FeedDetailSlideDataController", "tagId: " + tagId + " sinceId: " + sinceIdLong);
                requestSortedPostPage(Integer.parseInt(tagId), sinceIdLong, type, callback);
                break;

            case 11: // 圈子-详情-话题分页
                // The last shown id, parsed to int, is the cursor. The callback returns the last
                // new item's id as the next one, so the cursor stays the same kind of value from
                // page to page.
                requestCircleTopicRecommendPage(bundleSource.getString("subjectId"), Integer.parseInt(lastId), type, callback);
                break;

            case 12: // 圈子-话题-所有话题
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: CIRCLE_TOPIC_CARD_LIST");
                requestCircleTopicPage(bundleSource.getString("subjectId"), Integer.parseInt(lastId), type, callback);
                break;

            case 13: // 新鲜有趣-最新
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: RECOMMEND_NEW_CARD_LIST");
                // An int cursor goes in; the callback reports the last feed's getType2() value as
                // the next one.
                requestNewCardPage(bundleSource.getInt("sinceId"), type, callback);
                break;

            case 14: // 新鲜有趣-漂亮
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: RECOMMEND_PRETTY_CARD_LIST");

                requestPrettyCardPage(bundleSource.getInt("sinceId"), type, callback);
                break;

            case 15: // 关注卡片列表
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: FOLLOWING_CARD_LIST");
                // follow_option defaults to 0 when absent. The count of ids already shown is
                // passed as pageLoaded next to the sinceId cursor.
                requestFollowingCardPage(bundleSource.getInt("sinceId"), bundleSource.getInt("follow_option", 0),
                        sourceIdsList.size(), type, callback);
                break;

            case 16: // 新鲜有趣附近
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNextPage: NEARBY_WATERFALL");
                // Latitude and longitude stay strings as stored. The third argument is the
                // calcPageCount index, which requestNearbyFeedPage receives in its lastSortId
                // parameter.
                requestNearbyFeedPage(
                        bundleSource.getString("latitude"),
                        bundleSource.getString("longitude"),
                        CommonUtils.calcPageCount(sourceIdsList.size(), getPageSize()),
                        type, callback);
                break;

            case 17: // 搜索用户作品
                // The page index is the bundle's "pageIndex" as stored, not one derived from
                // feedIds, so the page requested is whatever index the bundle currently holds.
                requestUserFeedPage(bundleSource.getString("searchWords"), bundleSource.getInt("pageIndex"), type, callback);
                break;

            case 18: // 圈子-圈主活动模块-获奖列表
                // With pageType 18, getPageSize() returns 3, so both the index derivation and the
                // request work in pages of three.
                requestActiveTopicAwardPage(bundleSource.getString("subjectId"), CommonUtils.calcPageCount(sourceIdsList.size(), getPageSize()), getPageSize(), type, callback);
                break;

            case 19: // 发现-混合推荐列表
                requestDiscoveryMixPage(bundleSource.getInt("sinceId"), type, callback);
                break;

            case 20: // 大赛-获奖作品
                // subjectId is stored as a string and parsed to int before the award request is
                // built; a non-numeric value throws NumberFormatException here.
                requestContestAwardPage(Integer.parseInt(bundleSource.getString("subjectId")), CommonUtils.calcPageCount(sourceIdsList.size(), getPageSize()), getPageSize(), type, callback);
                break;

            case 21: // 话题清单列表
                // userId is read as an int with default -1, unlike the string "userId" read in
                // cases 1, 5 and 6.
                requestTopicCardPage(bundleSource.getInt("sinceId"), bundleSource.getInt("userId", -1), type, callback);
                break;
            default:
                // 大赛分组类型
                if (FeedConfig.isContestGroupType(pageType)) {
                    NeoLog.debug("FeedDetailSlideDataController", "requestNextPage: isContestGroupType");
                    // innerGroupId defaults to -1 when the bundle lacks it, the same value that
                    // cases 8 and 9 pass directly.
                    requestSubjectPostPage(bundleSource.getString("tagId"), bundleSource.getInt("innerGroupId", -1),
                            bundleSource.getString("sort_key"), type, callback);
                }
                break;
        }
    }

    /**
     * Search results: one of the fetchers that also calls onPageLoaded, after onIdsLoaded, with
     * the whole Feed list.
     */
    private void requestUserFeedPage(String searchWords, final int pageIndex, final int type,
                                     final PageLoadCallback callback) {
        // Page size comes from getPageSize(), which returns SearchBaseFragment.PAGE_SIZE when
        // pageType is 17.
        FeedSearchRequest request = new FeedSearchRequest(searchWords, pageIndex, getPageSize(), new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> result) {
                List<String> ids = null;
                // A null or empty page returns without calling anything, so the caller gets
                // neither onIdsLoaded nor onFailed. Every request callback below does the same;
                // only createResultCallback differs.
                if (result == null || result.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                for (Feed item : result) {
                    ids.add(item.getFeedId());
                }
                // callback may be null; every success and failure path checks for this before
                // calling it.
                if (callback != null) {
                    // -1 is the next-page parameter for sources that page by index and have no
                    // cursor to return.
                    callback.onIdsLoaded(ids, type, -1);
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    /**
     * Executes the request and returns it, unlike the other fetchers. Only ids are reported;
     * onPageLoaded is not called.
     */
    private ApiRequest<List<ContestAward>> requestContestAwardPage(int subjectId, int page, int size, final int type, final PageLoadCallback callback) {
        ApiRequest<List<ContestAward>> request = new ContestAwardRequest(subjectId, -1, page, size, new ResultCallback<List<ContestAward>>() {
            @Override
            public void onSuccess(List<ContestAward> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                for (ContestAward item : result) {
                    // getFeedId() is added as returned, without String.valueOf, so here it is
                    // already a String.
                    ids.add(item.getFeedId());
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, -1);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
        return request;
    }

    private void requestDiscoveryMixPage(final int sinceId, final int type,
                                         final PageLoadCallback callback) {
        NeoLog.debug("requestDisHotMixRecommendOnlyFeed");
        TopicRecommendRequest request = new TopicRecommendRequest(false, sinceId, new ResultCallback<List<RecommendItem>>() {
            @Override
            public void onSuccess(List<RecommendItem> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                // Filtering keeps only item type 0, but the cursor comes from the last raw item.
                // For [type 0 with id 5, another type with sort 42], ids is ["5"] and the next
                // parameter is 42, so skipped entries still advance paging. If every item is
                // filtered out, onIdsLoaded still runs with an empty list.
                int len = result.size();
                for (int i = 0; i < len; ++i) {
                    RecommendItem item = result.get(i);
                    // 只取作品类型的条目
                    if (item.getItemType() == 0) {
                        // getRecommendTopic() is read only for type 0 items.
                        ids.add(String.valueOf(item.getRecommendTopic().getItemId()));
                    }
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, result.get(len - 1).getSort());
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }


    private void requestNearbyFeedPage(final String latitude, final String longitude, final int lastSortId,
                                       final int type, final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestNearbyFeedList");
        // The page size does not come from getPageSize() here; the request gets fixed constructor
        // arguments instead.
        NearbyFeedsRequest request = new NearbyFeedsRequest(latitude, longitude, lastSortId, 10, 7,
                new ResultCallback<List<PostInfo>>() {
                    @Override
                    public void onSuccess(List<PostInfo> result) {
                        List<String> ids = null;
                        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestFavList#onSuccess");
                        if (result == null || result.size() == 0) {
                            return;
                        }
                        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestFavList#onSuccess size: " + result.size());
                        ids = new ArrayList<>();
                        for (PostInfo item : result) {
                            ids.add(String.valueOf(item.getPostId()));
                        }
                        if (callback != null) {
                            // Only ids are reported; the PostInfo items are not passed to
                            // onPageLoaded.
                            callback.onIdsLoaded(ids, type, -1);
                        }
                    }

                    @Override
                    public void onFail(NetworkException e) {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
        request.execute();
    }

    private void requestFollowingCardPage(final int lastSortId, final int followOption, final int pageLoaded, final int type, final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestFollowingCardList");
        // pageLoaded, the count of ids already shown, goes along with the cursor and the follow
        // option.
        RecommendFeedsRequest request = new RecommendFeedsRequest(lastSortId,followOption, pageLoaded, new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    LogUtil2.logDebugTag("FeedDetailSlideDataController", "onSuccess == none");
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "onSuccess != none");
                ids = new ArrayList<>();
                for (Feed item : result) {
                    ids.add(String.valueOf(item.getFeedId()));
                }
                if (callback != null) {
                    // The next cursor is not simply the last feed's id. findLastFeedId walks back
                    // to the last feed that passes its filter, and Integer.valueOf converts the
                    // String result, so a non-numeric feed id throws NumberFormatException. If no
                    // feed qualifies, "-1" becomes -1.
                    callback.onIdsLoaded(ids, type, Integer.valueOf(findLastFeedId(result)));
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    /**
     * Scans from the end and returns the id of the first feed found with getSourceType() == 0 and
     * a feed type other than 5 or 6. Example: for A(source 0, type 2), B(source 0, type 5),
     * C(source 1, type 2), C fails the source test and B fails the type test, so A's id is
     * returned. A null list or no match gives "-1".
     */
    private String findLastFeedId(List<Feed> result) {
        if (result != null) {
            for (int i = result.size() - 1; i >= 0; i--) {
                Feed feed = result.get(i);
                // 跳过类型为5、6的作品
                if (feed.getSourceType() == 0 && feed.getFeedType() != 5
                        && feed.getFeedType() != 6) {
                    return feed.getFeedId();
                }
            }
        }
        return "-1";
    }

    private void requestPrettyCardPage(final int lastSortId, final int type, final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestRecommendPrettyCardList# sinceId: " + lastSortId);
        TagNewsRequest request = new TagNewsRequest(lastSortId, new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    LogUtil2.logDebugTag("FeedDetailSlideDataController", "onSuccess == none");
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "onSuccess != none");
                ids = new ArrayList<>();
                for (Feed item : result) {
                    ids.add(String.valueOf(item.getFeedId()));
                }
                if (callback != null) {
                    // The last feed's getType2() value becomes the next parameter, taken from the
                    // raw last item without filtering.
                    callback.onIdsLoaded(ids, type, result.get(result.size()-1).getType2());
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestTopicCardPage(final int lastSortId, int userId, final int type, final PageLoadCallback callback) {
        // 10 is passed as the first constructor argument rather than getPageSize(); userId is -1
        // when the bundle had none.
        ThresholdListRequest request = new ThresholdListRequest(10, userId, false, lastSortId, new ResultCallback<FeedList>() {
            @Override
            public void onSuccess(FeedList result) {
                List<String> ids = null;
                // Both the FeedList and its feeds field are checked, so a response without a feeds
                // list ends silently, just like an empty page.
                if (result == null || result.feeds == null || result.feeds.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                for (Feed item : result.feeds) {
                    ids.add(String.valueOf(item.getFeedId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, result.feeds.get(result.feeds.size()-1).getType2());
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestNewCardPage(final int lastSortId, final int type, final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestRecommendNewCardList# sinceId: " + lastSortId);
        NewsFeedsRequest request = new NewsFeedsRequest(lastSortId, new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                for (Feed item : result) {
                    ids.add(String.valueOf(item.getFeedId()));
                }
                if (callback != null) {
                    // Same shape as the pretty-card fetch: ids only, with the last feed's
                    // getType2() as the cursor.
                    callback.onIdsLoaded(ids, type, result.get(result.size()-1).getType2());
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }


    private void requestCircleTopicRecommendPage(final String subjectId, final int lastSortId, final int type,
                                                 final PageLoadCallback callback) {
        // For pageType 11 or 12 this is 10; otherwise it is whatever getPageSize() picks for the
        // constructor's kind.
        final int pageSize = getPageSize();
        SubjectTopicListRequest request = new SubjectTopicListRequest(subjectId, pageSize, lastSortId, new ResultCallback<List<PhotoItem>>() {
            @Override
            public void onSuccess(List<PhotoItem> result) {

                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleTopicRecommendFeedList");
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleTopicRecommendFeedList size: " + result.size());
                ids = new ArrayList<>();
                for (PhotoItem item : result) {
                    ids.add(String.valueOf(item.getItemId()));
                }
                if (callback != null) {
                    // The next cursor is the last item's id, the same kind of value that
                    // requestNextPage parses from lastId for this source.
                    callback.onIdsLoaded(ids, type, result.get(result.size() - 1).getItemId());
                    // onPageLoaded gets PhotoItem elements here. The interface takes a raw List,
                    // so listeners must not assume Feed elements.
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestCircleTopicPage(final String subjectId, final int lastSortId, final int type,
                                        final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleTopicList# subjectId: " + subjectId
                + " sinceId: " + lastSortId);

        final int pageSize = getPageSize();
        // Same flow as the topic recommend fetch, but through SubjectAllTopicsRequest.
        SubjectAllTopicsRequest request = new SubjectAllTopicsRequest(subjectId, pageSize, lastSortId, new ResultCallback<List<PhotoItem>>() {
            @Override
            public void onSuccess(List<PhotoItem> result) {

                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleTopicRecommendFeedList");
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleTopicRecommendFeedList size: " + result.size());
                ids = new ArrayList<>();
                for (PhotoItem item : result) {
                    ids.add(String.valueOf(item.getItemId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, result.get(result.size() - 1).getItemId());
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestSubjectPostPage(final String subjectId, int innerGroupId, final String sortKey, final int type,
                                        final PageLoadCallback callback) {
        // subjectId is parsed to int before the request exists, so a missing or non-numeric
        // "tagId" throws NumberFormatException synchronously inside requestNextPage.
        MegagameSortRequest request = new MegagameSortRequest(Integer.parseInt(subjectId), getPageSize(), sortKey, innerGroupId, new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                if (map == null) {
                    return;
                }

                // The "data" entry of the map is cast unchecked to List<SimplePost>. A missing key
                // is treated like an empty page, and a non-List value throws ClassCastException at
                // this cast.
                List<SimplePost> result = (List<SimplePost>) map.get("data");
                if (result == null || result.size() == 0) {
                    return;
                }
                List<String> ids = new ArrayList<>();
                for (SimplePost outIdItem : result) {
                    ids.add(String.valueOf(outIdItem.getFeedId()));
                }
                if (callback != null) {
                    // Listeners for this source receive the last post's getLargestUrl() value in
                    // paramOfNextPageRequest, not an id or a sort number.
                    callback.onIdsLoaded(ids, type, result.get(result.size() - 1).getLargestUrl());
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestSortedPostPage(final int tagId, long sinceId, final int type,
                                       final PageLoadCallback callback) {
        // sinceId is a long, matching the "sinceIdLong" bundle key; the last post's getTimestamp()
        // is reported as the next value.
        TagTimeRequest request = new TagTimeRequest(tagId, getPageSize(), sinceId, new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                if (map == null) {
                    return;
                }

                List<SimplePost> result = (List<SimplePost>) map.get("data");
                if (result == null || result.size() == 0) {
                    return;
                }
                List<String> ids = new ArrayList<>();
                for (SimplePost outIdItem : result) {
                    ids.add(String.valueOf(outIdItem.getFeedId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, result.get(result.size() - 1).getTimestamp());
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestLabelFeedPage(final String tagId, int innerGroupId, final int sinceId,
                                            final int type, final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestLabelList# tagId: " + tagId
                + " innerGroupId: " + innerGroupId + " sinceId: " + sinceId);
        // innerGroupId is -1 when called from case 8, and the sinceId is the parsed last shown id.
        TagPostsWithGroupRequest request = new TagPostsWithGroupRequest(tagId, sinceId, getPageSize(), innerGroupId, new ResultCallback<List<PhotoItem>>() {
            @Override
            public void onSuccess(List<PhotoItem> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                for (PhotoItem item : result) {
                    ids.add(String.valueOf(item.getItemId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, result.get(result.size() - 1).getItemId());
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestLabelHotPage(final String tagId, int pageIndex, int pageSize,
                                     final int type, final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestLabelHotList# tagId: " + tagId
                + " pageIndex: " + pageIndex + " pageSize: " + pageSize);
        // Index-based paging: -1 is the next parameter, and onPageLoaded is not called.
        TagPostsRequest request = new TagPostsRequest(tagId, pageIndex, pageSize, new ResultCallback<List<PhotoItem>>() {
            @Override
            public void onSuccess(List<PhotoItem> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                for (PhotoItem item : result) {
                    ids.add(String.valueOf(item.getItemId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, -1);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestCollectionPage(final String userId, int pageIndex, int pageSize, final int type,
                                       final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCollectionList# userId: " + userId
                + " pageIndex: " + pageIndex + " pageSize: " + pageSize);
        // Reports the ids and also the SimplePost list; -1 is the next parameter because paging is
        // by index.
        UserFeedsRequest request = new UserFeedsRequest(userId, pageIndex, pageSize, new ResultCallback<List<SimplePost>>() {
            @Override
            public void onSuccess(List<SimplePost> result) {
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                ids = new ArrayList<>();
                for (SimplePost postItem : result) {
                    ids.add(String.valueOf(postItem.getFeedId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, -1);
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    /**
     * lastSortId receives the page index computed in requestNextPage, which is why the log labels
     * it pageIndex.
     */
    private void requestUserFavPage(final String userId, int lastSortId, final int type,
                                    final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestFavList# userId: " + userId
                + " pageIndex: " + lastSortId);
        final int pageSize = getPageSize();
        UserPostsRequest request = new UserPostsRequest(userId, lastSortId, pageSize, new ResultCallback<List<SimplePost>>() {
            @Override
            public void onSuccess(List<SimplePost> result) {
                List<String> ids = null;
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestFavList#onSuccess");
                if (result == null || result.size() == 0) {
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestFavList#onSuccess size: " + result.size());
                ids = new ArrayList<>();
                for (SimplePost postItem : result) {
                    ids.add(String.valueOf(postItem.getFeedId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, -1);
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestCirclePhotoPage(final String circleId, final String lastSortId, final int type,
                                        final PageLoadCallback callback) {
        final int pageSize = getPageSize();
        // lastSortId is the last shown feed id as a string, passed on unchanged.
        CircleFeedsRequest request = new CircleFeedsRequest(circleId, lastSortId, pageSize, new ResultCallback<List<Feed>>() {
            @Override
            public void onSuccess(List<Feed> result) {
                List<String> ids = null;
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleDetailPhotoList#onSuccess");
                if (result == null || result.size() == 0) {
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleDetailPhotoList#onSuccess size: " + result.size());
                ids = new ArrayList<>();
                for (Feed item : result) {
                    ids.add(String.valueOf(item.getFeedId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, -1);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    private void requestDiscoveryHotPage(final int lastSortId, final int type,
                                         final PageLoadCallback callback) {
        LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestDisHotRecommendFeeds lastSortId: " + lastSortId);
        // The next cursor is the last item's getSort(); only ids are reported.
        TagFeedsRequest request = new TagFeedsRequest(lastSortId, getPageSize(), new ResultCallback<List<PhotoItem>>() {
            @Override
            public void onSuccess(List<PhotoItem> result) {
                List<String> ids = null;
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestDisHotRecommendFeeds#onSuccess");
                if (result == null || result.size() == 0) {
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestDisHotRecommendFeeds#onSuccess size: " + result.size());
                ids = new ArrayList<>();
                for (PhotoItem item : result) {
                    ids.add(String.valueOf(item.getItemId()));
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, result.get(result.size() - 1).getSort());
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    /**
     * 请求Feeds，用于个人主页数据的加载
     */
    public void requestFeedPage(String userId, int year, int month, int pageIndex, int type,
                                final PageLoadCallback callback) {
        // The token is read from AccountPrefs on every call, and a new SocialRepository is built
        // each time. createResultCallback adapts its DataCallback to PageLoadCallback.
        String userTokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        new SocialRepository().fetchPosts(userTokenId, userId, year, month, pageIndex, getPageSize(),
                createResultCallback(callback, type));
    }

    /**
     * 泛化的活动获奖作品的加载
     */
    private void requestActiveTopicAwardPage(String subjectId, int pageIndex, int pageSize, final int type, final PageLoadCallback callback) {

        // subjectId stays a string here, whereas case 20 parses its subjectId to int.
        SubjectAwardFeedRequest request = new SubjectAwardFeedRequest(subjectId, pageIndex, pageSize, new ResultCallback<List<CircleTopicAwardFeed>>() {
            @Override
            public void onSuccess(List<CircleTopicAwardFeed> result) {
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestActiveTopicAwardFeedList");
                List<String> ids = null;
                if (result == null || result.size() == 0) {
                    return;
                }
                LogUtil2.logDebugTag("FeedDetailSlideDataController", "requestCircleTopicRecommendFeedList size: " + result.size());
                ids = new ArrayList<>();
                for (CircleTopicAwardFeed item : result) {
                    ids.add(item.getFeedId());
                }
                if (callback != null) {
                    callback.onIdsLoaded(ids, type, -1);
                    callback.onPageLoaded(result, type);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        request.execute();
    }

    /**
     * Only type 1 with a List payload produces ids: each element is cast to SimplePost, and its
     * feed id is turned into a string by concatenation. For any other type, or a non-List payload,
     * onIdsLoaded still runs with an empty list, and onPageLoaded is skipped.
     */
    private DataCallback createResultCallback(final PageLoadCallback callback, final int type) {
        return new DataCallback() {
            @Override
            public void onSuccess3(Object data) {

                // A null payload ends with no callback. An empty type 1 list still produces both
                // callbacks, each with empty data.
                if (data == null) {
                    return;
                }

                List<String> idsList = null;
                if (callback != null) {
                    idsList = new ArrayList<String>();
                    if (type == 1 && data instanceof List) {
                        // The cast is to ArrayList, so the payload must be an ArrayList of
                        // SimplePost; another List class or element type throws
                        // ClassCastException.
                        List result = (ArrayList) data;
                        for (int i = 0; i < result.size(); i++) {
                            SimplePost item = (SimplePost) result.get(i);
                            idsList.add(item.getFeedId() + "");
                        }
                        // The order differs from the request callbacks: here onPageLoaded fires
                        // before onIdsLoaded.
                        callback.onPageLoaded(result, type);
                    }
                    callback.onIdsLoaded(idsList, type, -1);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        };
    }

    /**
     * Depends only on pageType. Kinds 1, 5 to 10 and 20 give 18; 11 and 12 give 10; 17 gives
     * SearchBaseFragment.PAGE_SIZE; 18 gives 3; every unlisted kind gives 10.
     */
    public int getPageSize() {
        // Every switch branch assigns a size, so this starting 18 never reaches the return on its
        // own.
        int itemCountPerPage = 18;
        switch (pageType) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 20: {
                itemCountPerPage = 18;
                break;
            }
            case 11:
                itemCountPerPage = 10;
                break;
            case 12: {
                itemCountPerPage = 10;
            }
            // The break sits after the closing brace, so 12 ends at 10 exactly like 11, with no
            // fall-through.
            break;
            case 17: {
                // Ties the search source to the constant that requestUserFeedPage then sends as
                // its page size.
                itemCountPerPage = SearchBaseFragment.PAGE_SIZE;
            }
            break;
            case 18:
                itemCountPerPage = 3;
                break;
            default:
                itemCountPerPage = 10;
                break;
        }
        return itemCountPerPage;
    }

}
