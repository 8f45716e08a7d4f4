/*
 * Fetches the active topic list and keeps only the newest request alive through a shared request
 * tag.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.ActiveTopicListRequest;
import cn.dradaria.neoshare.service.RequestManager;

import java.util.List;

public class TopicListPresenter implements TopicListContract.Presenter {
    private TopicListContract.View2 view;

    public TopicListPresenter(TopicListContract.View2 view) {
        this.view = view;
    }

    @Override
    public void fetchTopics() {
        // Cancels any earlier request carrying this tag. The new request receives the same tag at
        // setTag, so the next fetch cancels it if it is still in flight.
        RequestManager.INSTANCE.cancelAllVolleyApi("fetch_topic_data");
        ApiRequest<List<FetchedActiveTopic>> request = new ActiveTopicListRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleTopics((List<FetchedActiveTopic>) result);
            }

            public void handleTopics(List<FetchedActiveTopic> response) {
                // A null list and an empty list both show the empty state. The view is called
                // without an attachment check, on failure too.
                if (response == null || response.isEmpty()) {
                    view.showEmpty();
                } else {
                    view.showTopics(response);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                view.showError();
            }
        });
        request.setTag("fetch_topic_data");
        request.execute();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {

    }
}
