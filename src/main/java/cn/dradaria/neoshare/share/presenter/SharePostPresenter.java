/*
 * Fetches post lists and authorized-photo data from DataRepository and hands them to the
 * AuthorizePresenter it was given. Both fetches register their requests so onUpdate can cancel
 * them, and either failure falls back to fetchAuthorizeInfo on that receiver.
 */
package cn.dradaria.neoshare.share.presenter;

import android.content.Context;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class SharePostPresenter implements AuthorizeContract.AuthorizeView {

    public static final String TAG = SharePostPresenter.class.getSimpleName();

    /**
     * The receiver of every result and fallback call.
     */
    private AuthorizeContract.AuthorizePresenter view;
    private Context context;
    private DataRepository repository;
    private CancelableRegistry requests = null;

    public SharePostPresenter(Context context, AuthorizeContract.AuthorizePresenter view) {
        this.context = context;
        this.view = view;
        this.repository = DataRepository.getInstance();
        this.requests = new CancelableRegistry();
    }

    /**
     * The flag is copied into a final local so the callback can read it, and it reaches
     * publishPosts unchanged.
     */
    @Override
    public void showNotice(String deviceType, String androidId, int lastId,
                           boolean flag) {
        final boolean isNew = flag;
        CancelableRequest request =
                repository.fetchSimplePosts(deviceType, androidId,
                        lastId, new DataCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                // The untyped result is assumed to be a List of SimplePost.
                                handlePosts((List) o);
                            }

                            public void handlePosts(List<SimplePost> posts) {
                                view.publishPosts(posts, isNew);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // A failed post fetch is logged and then falls back to fetching
                                // authorize info.
                                NeoLog.debug(TAG,
                                        "Exception message" + e.getMessage());
                                view.fetchAuthorizeInfo();
                            }
                        });
        requests.register(request);
    }

    /**
     * The whole ApiResponse goes to requestOneKeyGrant without a code check, so the receiver has
     * to deal with error codes itself.
     */
    @Override
    public void showNotice(String accessToken, String id, int lastId) {
        CancelableRequest request =
                repository.fetchAuthorizePhoto(accessToken, id, lastId,
                        new DataCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                handleResponse((ApiResponse) o);
                            }

                            public void handleResponse(
                                    ApiResponse<AuthorizePhotoInfo> response) {
                                view.requestOneKeyGrant(response);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                view.fetchAuthorizeInfo();
                            }
                        });
        requests.register(request);
    }

    @Override
    public void onReset() {
        /* left empty */
    }

    /**
     * Cancels every request registered by either showNotice overload.
     */
    @Override
    public void onUpdate() {
        requests.cancelAll();
    }
}
