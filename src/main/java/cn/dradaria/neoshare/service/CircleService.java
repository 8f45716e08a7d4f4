package cn.dradaria.neoshare.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.service.callback.ContestServiceListener;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestParameters;
import cn.dradaria.neoshare.service.http.api.RequestSender;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

/**
 * The screens' request service: each request goes to an {@code ApiUrls} endpoint through the
 * request sender, under the tag that the caller names, and its answer text (or failure) reaches
 * the caller's {@link ServiceCallback} with that tag. Requests are cancelled by their tag.
 */
public enum CircleService {
    INSTANCE;

    private final RequestSender sender = new RequestSender();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    void send(String url, String tag, RequestParameters params, RequestCallback callback) {
        sender.sendRequest(XApplication.getContext(), url, new ValueHolder(tag), params, callback);
    }

    RequestParameters tokenParams() {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        return params;
    }

    /** Cancels the requests sent under this tag. */
    public void cancel(String tag) {
        sender.cancelRequest(tag);
    }

    public void cancelRequest(String tag) {
        cancel(tag);
    }

    public void cancelRequests(String tag) {
        cancel(tag);
    }

    public void cancelByTag(String tag) {
        cancel(tag);
    }

    /**
     * A visitor's requests need the anonymous access keys: they are fetched, then the listener
     * hears whether the service can be used (on the main thread).
     */
    public void addServiceListener(final ContestServiceListener listener) {
        RequestManager.INSTANCE.getAnonymousKey(new ConnectionListener() {
            @Override
            public void onStart() {
                listener.onSuccess();
            }

            @Override
            public void onFinish() {
                listener.onError();
            }
        });
    }

    /**
     * Renews the expired token's time on the server; the listener hears the outcome on the main
     * thread.
     */
    public void refreshToken(final ContestServiceListener listener) {
        RequestManager.INSTANCE.refreshAccessKey("refresh_token", new ServiceCallback() {
            @Override
            public void onSuccess(String response, String tag) {
                JsonBaseParser parser = new JsonBaseParser();
                parser.onRawResponse(response);
                final boolean renewed = parser.getErrorCode() == 1;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (renewed) {
                            listener.onSuccess();
                        } else {
                            listener.onError();
                        }
                    }
                });
            }

            @Override
            public void onError(ServiceError error, String tag) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
            }
        });
    }

    /**
     * The explore tab's recommended posts, ten a page; a cursor of -1 asks for the first page,
     * later pages go on from the last post's cursor.
     */
    public void requestRecommendFeed(int sinceId, String tag, ServiceCallback callback) {
        RequestParameters params = tokenParams();
        params.add("tag_id", 5694);
        params.add("page_size", 10);
        if (-1 != sinceId) {
            params.add("since_id", sinceId);
        }
        params.add("is_recommend", 1);
        send(ApiUrls.recommendMettlePostFallsV2Url, tag, params, callback);
    }

    /** The square's recommended topics, parsed and shown by the task. */
    public void getSquareTopics(AsyncLoadTask task) {
        send(ApiUrls.recommendSubjectUrl(), "get_square_topics", tokenParams(), task);
    }

    /** A page (from 1, ten a page) of the labels that the user subscribes to. */
    public void requestLabelList(Context context, String tag, RequestCallback callback, int page) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", AccountPrefs.getAppTokenId(context));
        params.add("user_id", AccountPrefs.getUserId(context));
        params.add("page_index", page);
        params.add("page_size", 10);
        send(ApiUrls.subscribedTagsUrl(), tag, params, callback);
    }

    /** The address of the page that tells what a circle is, read by the task. */
    public void getWhatIsCircleUrl(AsyncLoadTask task) {
        send(ApiUrls.circleIntroUrl(), "get_what_is_circle_url", tokenParams(), task);
    }

    /** The hot circles, most members first, read by the task. */
    public void getHotCircles(AsyncLoadTask task) {
        send(ApiUrls.hotCircleUrl(), "get_hot_circles", tokenParams(), task);
    }

    /** The kinds of circle (the first level of the circle types). */
    public void getCircleCategories(String tag, ServiceCallback callback) {
        send(ApiUrls.circleTypeFirstUrl(), tag, tokenParams(), callback);
    }

    /**
     * Whether the user may create a circle now, or has created one or applied for one already,
     * asked before a circle is created.
     */
    public void createCircle(ServiceCallback callback) {
        send(ApiUrls.isCreateCircleUrl(), "check_user_circle_create", tokenParams(), callback);
    }

    /** The camera skill categories for a skill key. */
    public void requestCameraSkillTypes(String skillKey, String tag, ServiceCallback callback) {
        RequestParameters params = tokenParams();
        params.add("skill_key", skillKey);
        send(ApiUrls.skillTypesUrl(), tag, params, callback);
    }

    /** The circles recommended to the user, as the circle trends page shows them. */
    public void requestRecommendCircles(String tag, ServiceCallback callback) {
        send(ApiUrls.dynamicRecommendCircleUrl(), tag, tokenParams(), callback);
    }

    /** A photo contest's detail: its groups, rules and dates. */
    public void getContestDetail(int contestId, String tag, ServiceCallback callback) {
        RequestParameters params = tokenParams();
        params.add("megagame_id", contestId);
        send(ApiUrls.megagameDetailUrl(), tag, params, callback);
    }

    /**
     * A page (twelve) of a contest group's photos: a feed id of -1 asks for the newest, later
     * pages go on after the last feed shown.
     */
    public void getContestPhotos(int contestId, int feedId, int innerGroupId, String tag,
            ServiceCallback callback) {
        RequestParameters params = tokenParams();
        params.add("megagame_id", contestId);
        params.add("inner_group_id", innerGroupId);
        if (-1 != feedId) {
            params.add("since_id", feedId);
        }
        params.add("page_size", 12);
        send(ApiUrls.postByMegagameUrl(), tag, params, callback);
    }

    /** Whether the user may post to the contest (its tag). */
    public void checkQualification(int contestId, String tag, ServiceCallback callback) {
        RequestParameters params = tokenParams();
        params.add("tag_id", contestId);
        send(ApiUrls.postQualificationUrl(), tag, params, callback);
    }

    /**
     * The circles that the user manages (role 1), newest update first: a page of pageSize after
     * sinceTime (each left out when not above zero).
     */
    public void requestManageCircles(String tag, int pageSize, long sinceTime, ServiceCallback callback) {
        send(ApiUrls.circleTimelineUrl(), tag, timelineParams(1, pageSize, sinceTime), callback);
    }

    /** The circles that the user takes part in (role 2), as {@link #requestManageCircles}. */
    public void requestParticipateCircles(String tag, long sinceTime, ServiceCallback callback) {
        send(ApiUrls.circleTimelineUrl(), tag, timelineParams(2, 0, sinceTime), callback);
    }

    private RequestParameters timelineParams(int role, int pageSize, long sinceTime) {
        RequestParameters params = tokenParams();
        if (pageSize > 0) {
            params.add("page_size", pageSize);
        }
        if (sinceTime > 0) {
            params.add("since_time", sinceTime);
        }
        params.add("role", role);
        return params;
    }

    /**
     * The circles whose name holds the words, the latest updated first: ten of those updated
     * before sinceTime (0 the first page).
     */
    public void searchCircles(String token, String keyword, long sinceTime, String tag, ServiceCallback callback) {
        RequestParameters params = new RequestParameters();
        params.add("token_id", token);
        params.add("name", keyword);
        params.add("page_size", 10);
        if (sinceTime > 0) {
            params.add("since_time", sinceTime);
        }
        send(ApiUrls.circleByNameUrl(), tag, params, callback);
    }

    /**
     * Makes a topic in a circle, its cover the photo that the authentication uploaded under
     * coverUuid; answered under the tag "create_subject".
     */
    public void createSubject(String authentication, String coverUuid, String circleId, String name, String intro,
            ServiceCallback callback) {
        RequestParameters params = tokenParams();
        params.add("authentication", authentication);
        params.add("circle_id", circleId);
        params.add("cover_uuid", coverUuid);
        params.add("subject_name", name);
        params.add("subject_intro", intro);
        send(ApiUrls.createSubjectUrl(), "create_subject", params, callback);
    }

    /**
     * A page of all the albums (album/list.action): a cursor of -1 asks for the first page, later
     * pages go on after the last album's id.
     */
    public void requestAlbums(int sinceId, String tag, ServiceCallback callback) {
        RequestParameters params = tokenParams();
        if (-1 != sinceId) {
            params.add("since_id", sinceId);
        }
        send(ApiUrls.albumListUrl, tag, params, callback);
    }
}
