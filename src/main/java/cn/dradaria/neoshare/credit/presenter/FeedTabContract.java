/*
 * Declares the presenter and view interfaces for a tabbed feed screen. The presenter refreshes or
 * loads a given page, and the view receives a success flag plus a list, either as the first page
 * or as a later one.
 */
package cn.dradaria.neoshare.credit.presenter;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface FeedTabContract {

    interface FeedTabPresenter extends PresenterView {
        void refreshFeeds();

        void loadFeeds(int page);
    }

    interface FeedTabView extends Presenter<FeedTabPresenter> {
        void showFeeds(boolean success, List<Feed> feedList);

        void showMoreFeeds(boolean success, List<Feed> feedList);
    }

}
