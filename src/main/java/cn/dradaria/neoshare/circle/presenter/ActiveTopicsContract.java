/*
 * Declares the view and presenter pair for the active-topics screen: the presenter loads or
 * refreshes topics and circles, and the view shows, appends or reports errors on them.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;

import java.util.List;

public interface ActiveTopicsContract {

    interface ActiveTopicsView extends BaseView<ActiveTopicsPresenter> {
        void showTopics(List<ActiveTopic> list);

        void appendTopics(List<ActiveTopic> list);

        void onError();

        void showCircles(List<CircleItem> list);

        boolean isAttached();
    }

    interface ActiveTopicsPresenter extends PresenterView {
        /**
         * sinceTime and topicId are passed through to the topic request; the implementation treats
         * sinceTime -1 as a refresh.
         */
        void loadTopics(long sinceTime, String topicId);

        void refresh();

        void loadCircles();
    }

}
