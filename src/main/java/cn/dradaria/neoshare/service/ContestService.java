package cn.dradaria.neoshare.service;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestParameters;

/**
 * The contest and label screens' request service: a contest entrant's registration and works, an
 * activity's prizes, a label's detail, photos and subscription, and the labels offered when a post
 * is shared. Each request goes to its {@code ApiUrls} endpoint through the request sender (as
 * {@link CircleService} sends), under the caller's tag.
 */
public enum ContestService {
    INSTANCE;

    private static final int LABEL_SEARCH_PAGE_SIZE = 20;

    private final CircleService service = CircleService.INSTANCE;

    /** The entrant's extra information form (a JSON object of label to answer). */
    public void submitContestInfo(String info, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("info", info);
        service.send(ApiUrls.contestInfoSubmitUrl(), "submit_contest_info", params, callback);
    }

    /** A contest album (an entrant's works) with its photos. */
    public void getContestPhotoDetail(String albumId, String tag, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("id", albumId);
        service.send(ApiUrls.albumUrl(), tag, params, callback);
    }

    /** The registration that the user gave as a contest entrant. */
    public void getContestUserInfo(String userId, String tag, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", userId);
        service.send(ApiUrls.contestUserInfoUrl(), tag, params, callback);
    }

    /** The user's contest works (albums). */
    public void getMyWorks(String userId, String tag, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", userId);
        service.send(ApiUrls.contestWorksUrl(), tag, params, callback);
    }

    /** Whether an identity code lets its holder register as an entrant. */
    public void checkIdentityCode(String code, String tag, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("identity_code", code);
        service.send(ApiUrls.contestIdentityCheckUrl(), tag, params, callback);
    }

    /** Registers the user as an entrant with the identity code. */
    public void register(String identityCode, String userId, String name, String email,
            String qq, String birthday, String address, String zipCode, String mobile, String tel,
            int gender, String province, String tag, RequestCallback callback) {
        RequestParameters params = entrantParams(userId, name, email, qq, birthday, address,
                zipCode, mobile, tel, gender, province);
        params.add("identity_code", identityCode);
        service.send(ApiUrls.contestRegisterUrl(), tag, params, callback);
    }

    /** Changes the entrant's registration (found by the user id). */
    public void editUserInfo(String userId, String name, String email, String qq,
            String birthday, String address, String zipCode, String mobile, String tel, int gender,
            String province, String tag, RequestCallback callback) {
        RequestParameters params = entrantParams(userId, name, email, qq, birthday, address,
                zipCode, mobile, tel, gender, province);
        service.send(ApiUrls.contestUserEditUrl(), tag, params, callback);
    }

    private RequestParameters entrantParams(String userId, String name, String email, String qq,
            String birthday, String address, String zipCode, String mobile, String tel, int gender,
            String province) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", userId);
        params.add("name", name);
        params.add("email", email);
        params.add("qq", qq);
        params.add("birthday", birthday);
        params.add("address", address);
        params.add("zip_code", zipCode);
        params.add("mobile", mobile);
        params.add("tel", tel);
        params.add("gender", gender);
        params.add("province", province);
        return params;
    }

    /** The prizes of a photo activity. */
    public void requestPrizeList(String userId, String actionId, String tag,
            RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("user_id", userId);
        params.add("megagame_id", actionId);
        service.send(ApiUrls.prizeListUrl(), tag, params, callback);
    }

    /** A label's detail. */
    public void requestTagInfo(int tagId, String tag, RequestCallback callback) {
        RequestManager.INSTANCE.requestNewTagDetail(XApplication.getContext(), tagId, tag,
                callback);
    }

    /** A page (from 1) of a label's photos; a group id of -1 asks for all groups. */
    public void requestGridList(int tagId, int pageIndex, int pageSize, int internalGroupId,
            String tag, RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("tag_id", tagId);
        params.add("page_index", pageIndex);
        params.add("page_size", pageSize);
        if (internalGroupId > -1) {
            params.add("internal_group_id", internalGroupId);
        }
        service.send(ApiUrls.postFallsByTagUrl(), tag, params, callback);
    }

    /** Subscribes to a label (1) or cancels the subscription (0). */
    public void subscribe(int tagId, int subscribeStatus, String tag, RequestCallback callback) {
        RequestManager.INSTANCE.requestSubscribeOrCancelUrl(XApplication.getContext(), tagId,
                subscribeStatus, tag, callback);
    }

    /** The labels offered when a post is shared. */
    public void requestData(String tag, RequestCallback callback) {
        service.send(ApiUrls.tagByCreatePostUrl(), tag, service.tokenParams(), callback);
    }

    /** A page (from 1) of the labels whose name holds the words. */
    public void searchLabels(String tokenId, String words, int pageIndex, String tag,
            RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", tokenId);
        params.add("page_index", pageIndex);
        params.add("page_size", LABEL_SEARCH_PAGE_SIZE);
        params.add("tag_name", words);
        service.send(ApiUrls.searchTagUrl(), tag, params, callback);
    }

    /** Makes a label of the user's own. */
    public void addLabel(String tokenId, String name, String tag, RequestCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", tokenId);
        params.add("tag_name", name);
        service.send(ApiUrls.createCustomTagUrl(), tag, params, callback);
    }

    /**
     * The circles that the user joined, those before the time (0: the newest), answered under the
     * path that its caller tells a refresh (0) from a further page by.
     */
    public void fetchJoinCircleList(String userId, long sinceTime, RequestCallback callback) {
        RequestManager.INSTANCE.requestParticipateInCircles(XApplication.getContext(),
                sinceTime == 0 ? "fetch_refresh_join_circle_list" : "fetch_loadmore_join_circle_list",
                userId, 0, sinceTime, callback);
    }

    /** Posts the entrant's work: its title, its text and the upload ids of its photos, in order. */
    public void uploadWorks(String title, String content, String photoUuids, String tag,
            RequestCallback callback) {
        RequestParameters params = service.tokenParams();
        params.add("title", title);
        params.add("content", content);
        params.add("photo_uuids", photoUuids);
        service.send(ApiUrls.contestUploadWorksUrl(), tag, params, callback);
    }
}
