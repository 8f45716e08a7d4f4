/*
 * Loads a list of CircleNotice entries through fetchCircleMemberList, and runs name checks and
 * description updates through RepositoryManager, reporting to a CircleListView. refreshCircles and
 * loadMoreCircles set page to 0 or 1 and call loadCircles. loadCircles copies page into the
 * callback, so results and errors are reported with the page they were requested for. Callbacks do
 * nothing once view.isAttached returns false.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.content.Context;

import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;

import java.util.List;

/**
 * Every request is registered so onUpdate can cancel them all.
 */
public class CircleListPresenterImpl implements CircleListContract.CircleListPresenter {

    private Context context;
    private CircleListContract.CircleListView view;
    private CancelableRegistry requests;
    private RepositoryManager repository;
    /**
     * Only 0, set by refresh, or 1, set by load more, is ever stored here.
     */
    private int page;
    /**
     * Identifies the circle whose list is loaded; loadCircles always sends this field as the first
     * id.
     */
    private String circleId;

    public CircleListPresenterImpl(CircleListContract.CircleListView view, Context context, String circleId) {
        this.view = view;
        this.context = context;
        this.circleId = circleId;
        requests = new CancelableRegistry();
        repository = RepositoryManager.getInstance();
    }

    @Override public void refreshCircles() {
        // page is stored in a field and copied when each request is sent, so overlapping refresh and
        // load-more each report their own page.
        page = 0;
        loadCircles(null);
    }

    /**
     * The argument shadows the field; it is sent to the repository as the second id, while refresh
     * sends null there.
     */
    @Override public void loadMoreCircles(String circleId) {
        page = 1;
        loadCircles(circleId);
    }

    @Override public void checkCircle(final String circleId, final String circleName) {
        final CancelableRequest request = repository.fetchCircleName(AccountPrefs.getAppTokenId(context),
                circleId, circleName, new DataCallback() {
                    @Override public void onSuccess(Object data) {
                        handleCheckResult((String) data);
                    }

                    @Override public void onFailure(Exception e) {
                        if (view.isAttached()) {
                            // Request failures reach showError with null instead of a response
                            // string.
                            view.showError(null);
                        }
                    }

                    private void handleCheckResult(String data) {
                        if (view.isAttached()) {
                            // Success is the string "1", and then the view gets back the name that
                            // was checked; otherwise the response string is shown as the error.
                            if (String.valueOf(1).equals(data)) {
                                view.showCheckResult(circleName);
                            } else {
                                view.showError(data);
                            }
                        }
                    }
                });
        requests.register(request);
    }

    private void loadCircles(String circleId) {
        // Example: load more sets page 1 and a refresh sets 0 before it returns; this callback
        // still reports 1 and the refresh reports 0.
        final int requestPage = page;
        CancelableRequest request = repository.fetchCircleMemberList(AccountPrefs.getAppTokenId(context), this.circleId,
                circleId, 10, new DataCallback() {
                    @Override public void onSuccess(Object data) {
                        handleCircles((List<CircleNotice>) data);
                    }

                    @Override public void onFailure(Exception e) {
                        if (view.isAttached()) {
                            // Failures on refresh also go to showLoadMoreError, with page 0.
                            view.showLoadMoreError(requestPage);
                        }
                    }

                    private void handleCircles(List<CircleNotice> data) {
                        // A null list on success is dropped without notifying the view.
                        if (view.isAttached() && data != null) {
                            view.showCircles(data, requestPage);
                        }
                    }
                });
        requests.register(request);
    }

    @Override public void onReset() {

    }

    @Override public void onUpdate() {
        requests.cancelAll();
    }

    @Override public void updateCircle(String circleId, String description) {
        CancelableRequest request = repository.fetchCircleDescription(AccountPrefs.getAppTokenId(context),
                circleId, description, new DataCallback() {
                    @Override public void onSuccess(Object data) {
                        handleUpdate((String) data);
                    }

                    @Override public void onFailure(Exception e) {

                    }

                    private void handleUpdate(String data) {

                    }
                });
        requests.register(request);
    }
}
