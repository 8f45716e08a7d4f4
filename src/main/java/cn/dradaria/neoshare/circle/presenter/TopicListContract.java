/*
 * Pairs a presenter that fetches active topics with a view that shows the list, an empty state or
 * an error.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class TopicListContract {
    public interface Presenter extends PresenterView {
        void fetchTopics();
    }

    public interface View2 extends cn.dradaria.neoshare.presentation.Presenter<Presenter> {
        void showTopics(List<FetchedActiveTopic> topics);

        void showEmpty();

        void showError();
    }
}
