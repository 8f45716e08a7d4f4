/*
 * Declares the view and presenter pair for one topic's detail: the presenter fetches by source id
 * and action, and the view shows the fetched topic.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;

public class TopicDetailContract {

    public interface TopicDetailView extends BaseView<TopicDetailPresenter> {
        void showTopicDetail(FetchedActiveTopic topic);

        boolean isAttached();
    }

    public interface TopicDetailPresenter extends PresenterView {
        void fetchTopicDetail(String sourceId, String action);
    }
}
