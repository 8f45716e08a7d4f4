/*
 * Fetches active topics and a circle list over the network and pushes the results into an
 * ActiveTopicsView. Topic loads go through requestTopics, which keeps one ActiveTopicListRequest2
 * in a field and cancels it before each new load. refresh is a load with sinceTime -1, which the
 * success handler turns into showTopics instead of appendTopics. Circle loads are independent
 * requests, and only non-empty results reach showCircles.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.ActiveTopicListRequest2;
import cn.dradaria.neoshare.network.circle.CircleListRequest;

import java.util.List;

public class ActiveTopicsPresenterImpl implements ActiveTopicsContract.ActiveTopicsPresenter {

    private ActiveTopicsContract.ActiveTopicsView view;
    /**
     * Most recently started topic request, held so the next load can cancel it first.
     */
    private ActiveTopicListRequest2 request;

    public ActiveTopicsPresenterImpl(ActiveTopicsContract.ActiveTopicsView view) {
        this.view = view;
    }

    @Override public void onReset() {

    }

    @Override public void onUpdate() {

    }

    @Override public void refresh() {
        requestTopics(-1, null);
    }

    @Override public void loadTopics(long sinceTime, String topicId) {
        requestTopics(sinceTime, topicId);
    }

    @Override public void loadCircles() {
        requestCircles();
    }

    private void requestCircles() {
        // A local request, not the field, so topic loads never cancel circle loads.
        ApiRequest<List<CircleItem>> request = new CircleListRequest(new ResultCallback() {
            @Override public void onSuccess(Object data) {
                handleCircles((List<CircleItem>) data);
            }

            @Override public void onFail(NetworkException error) {

            }

            private void handleCircles(List<CircleItem> list) {
                // Null or empty lists leave the view's circles untouched.
                if (list != null && !list.isEmpty()) {
                    view.showCircles(list);
                }
            }
        });
        request.setTag("get_user_managed_circle");
        request.execute();
    }

    private void requestTopics(final long sinceTime, String topicId) {
        if (request != null) {
            request.cancel();
        }
        request = new ActiveTopicListRequest2(sinceTime, topicId, new ResultCallback() {
            @Override public void onSuccess(Object data) {
                handleTopics((List<ActiveTopic>) data);
            }

            @Override public void onFail(NetworkException error) {
                view.onError();
            }

            private void handleTopics(List<ActiveTopic> list) {
                // sinceTime -1 marks a refresh, so the list is replaced; any other value appends a
                // further page.
                if (sinceTime == -1) {
                    view.showTopics(list);
                } else {
                    view.appendTopics(list);
                }
            }
        });
        request.execute();
    }
}
