/*
 * Submits circle join requests through RepositoryManager and reports the result to a
 * CircleJoinView. Each request is registered in a CancelableRegistry, and onUpdate cancels all of
 * them. Every callback first checks view.isAttached, so a detached view receives nothing.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.content.Context;

import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;

public class CircleJoinPresenterImpl implements CircleJoinContract.CircleJoinPresenter {

    private CircleJoinContract.CircleJoinView view;
    /**
     * Used only to read the app token for each request.
     */
    private Context context;
    private CancelableRegistry requests;
    private RepositoryManager repository;

    public CircleJoinPresenterImpl(CircleJoinContract.CircleJoinView view, Context context) {
        this.view = view;
        requests = new CancelableRegistry();
        repository = RepositoryManager.getInstance();
        this.context = context;
    }

    @Override public void submitJoin(String circleId, final String tag) {
        // The token is read when the request is sent, so a token changed later does not affect
        // this request.
        CancelableRequest request = repository.fetchCircleTag(AccountPrefs.getAppTokenId(context),
                circleId, tag, new DataCallback() {
                    @Override public void onSuccess(Object data) {
                        handleJoin((String) data);
                    }

                    // A failed request is passed to onJoinFailed, so the view can tell a network
                    // failure from success.
                    @Override public void onFailure(Exception e) {
                        if (view.isAttached()) {
                            view.onJoinFailed(e.getMessage());
                        }
                    }

                    private void handleJoin(String data) {
                        if (view.isAttached()) {
                            // Only the string "1" counts as success; any other response string is
                            // handed to the view as the error text.
                            if ("1".equals(data)) {
                                // 申请通过
                                view.onJoinSuccess();
                            } else {
                                view.onJoinFailed(data);
                            }
                        }
                    }
                });
        requests.register(request);
    }

    @Override public void onReset() {

    }

    @Override public void onUpdate() {
        // Cancels everything registered so far through the registry.
        requests.cancelAll();
    }
}
