/*
 * Fetches one topic's detail and passes a non-null result to TopicDetailView.showTopicDetail. The
 * action string chooses which ApiUrls endpoint the ActiveTopicRequest uses.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.ActiveTopicRequest;

public class TopicDetailPresenterImpl implements TopicDetailContract.TopicDetailPresenter {

    private TopicDetailContract.TopicDetailView view;

    public TopicDetailPresenterImpl(TopicDetailContract.TopicDetailView view) {
        this.view = view;
    }

    @Override public void fetchTopicDetail(String sourceId, String action) {
        // "fetch_active_topic_list" selects the official subject URL and "circle_topic_detail" the
        // subject URL; any other action keeps url empty and the request is still sent.
        String url = "";
        if ("fetch_active_topic_list".equals(action)) {
            url = ApiUrls.officialSubjectInfoUrl();

        } else if ("circle_topic_detail".equals(action)) {
            url = ApiUrls.subjectInfoUrl();
        }

        ApiRequest<FetchedActiveTopic> request = new ActiveTopicRequest(url, sourceId, new ResultCallback() {
            @Override public void onSuccess(Object data) {
                handleTopic((FetchedActiveTopic) data);
            }

            @Override public void onFail(NetworkException error) {

            }

            private void handleTopic(FetchedActiveTopic topic) {
                // A null topic leaves the view unchanged.
                if (topic != null) {
                    view.showTopicDetail(topic);
                }
            }
        });
        // Every detail request carries the same tag, "get_active_topic_description".
        request.setTag("get_active_topic_description");
        request.execute();
    }

    @Override public void onReset() {

    }

    @Override public void onUpdate() {

    }
}
