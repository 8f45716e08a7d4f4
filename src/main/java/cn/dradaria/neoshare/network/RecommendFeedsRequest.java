package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedListParser;

import java.util.List;

/**
 * Builds the followed-feed request with paging, follow type and a recommend-photo switch, and
 * parses the reply as NEWS Feed objects. AccountPrefs and Settings are read when the request is
 * constructed, so later changes to either do not alter a request that is already built.
 */
public class RecommendFeedsRequest extends ApiRequest {
    private static final String recommendFeedsUrl = ApiUrls.followPostUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseFeeds(response);
    }

    public RecommendFeedsRequest(int thresholdId, int followType, int passedCount,
                                 ResultCallback<List<Feed>> callback) {
        super(recommendFeedsUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        // -1 leaves threshold_id out, the same sentinel used for passed_count below.
        if (-1 != thresholdId) {
            params.put("threshold_id", thresholdId);
        }
        params.put("page_size", 10);
        // Sent as the string "false", not as a boolean.
        params.put("is_need_exif", "false");
        params.put("selected", 1);
        int recommendPhoto = 0;
        // recommend_photo becomes 1 when the account uid is still the default or the settings flag
        // is on. For example, a user whose uid is not the default and whose flag is off stays at
        // 0, so the parameter is not sent at all.
        if (AccountPrefs.isAppUidDefault(XApplication.getContext())
                || Settings.INSTANCE.getShowAttentionPageRecommendFeed()) {
            recommendPhoto = 1;
        }
        if (recommendPhoto > 0) { //默认是0
            params.put("recommend_photo", recommendPhoto);
        }
        params.put("follow_type", followType);
        if (-1 != passedCount) {
            params.put("passed_count", passedCount);
        }

        setParams(params);
    }

    protected List<Feed> parseFeeds(String response) {
        final FeedListParser parser = new FeedListParser(Feed.Remark.NEWS.name());
        parser.onRawResponse(response);

        return parser.getFeeds();
    }
}
