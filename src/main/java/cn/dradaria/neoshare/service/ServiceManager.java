package cn.dradaria.neoshare.service;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.service.callback.ContestServiceListener;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestParameters;

/**
 * The label pages' request service: a visitor's sign-in (the anonymous keys, as
 * {@link CircleService#addServiceListener} fetches them), a label's detail and its newest and
 * hottest posts. Requests go to their {@code ApiUrls} endpoints under the caller's tag.
 */
public enum ServiceManager {
    INSTANCE;

    private static final int TAG_POSTS_PAGE_SIZE = 18;

    /** A visitor's access keys are fetched; the listener hears whether requests may be made. */
    public void guestLogin(ContestServiceListener listener) {
        CircleService.INSTANCE.addServiceListener(listener);
    }

    public void autoLogin(ContestServiceListener listener) {
        guestLogin(listener);
    }

    public void requestTagInfo(int tagId, String tag, RequestCallback callback) {
        ContestService.INSTANCE.requestTagInfo(tagId, tag, callback);
    }

    /**
     * A label's newest posts after the cursor (-1: the first page), of one group (-1: all).
     */
    public void requestNewestPosts(int tagId, int sinceId, int internalGroupId, String tag,
            RequestCallback callback) {
        RequestManager.INSTANCE.requestPostsFallsByTag(XApplication.getContext(), tagId,
                TAG_POSTS_PAGE_SIZE, sinceId, internalGroupId, tag, callback);
    }

    public void requestTagFeeds(int tagId, int sinceId, int internalGroupId, String tag,
            RequestCallback callback) {
        requestNewestPosts(tagId, sinceId, internalGroupId, tag, callback);
    }

    /** A page (from 1) of a label's hottest posts. */
    public void requestHottestPosts(int tagId, int pageIndex, String tag,
            RequestCallback callback) {
        RequestParameters params = CircleService.INSTANCE.tokenParams();
        params.add("tag_id", tagId);
        params.add("page_index", pageIndex);
        params.add("page_size", TAG_POSTS_PAGE_SIZE);
        CircleService.INSTANCE.send(ApiUrls.hotPostFallsByTagUrl(), tag, params, callback);
    }
}
