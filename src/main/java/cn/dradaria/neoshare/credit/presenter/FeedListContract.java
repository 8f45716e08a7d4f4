/*
 * Declares the presenter and view interfaces for a feed list screen. The presenter offers a
 * refresh and a paged load, and the view receives each result as a success flag plus a list, split
 * into the first page and further pages.
 */
package cn.dradaria.neoshare.credit.presenter;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface FeedListContract {

    interface FeedListPresenter extends PresenterView {
        void refreshFeeds();

        void loadFeeds(int page);
    }

    interface FeedListView extends Presenter<FeedListContract.FeedListPresenter> {
        void showFeeds(boolean success, List<Feed> feedList);

        void showMoreFeeds(boolean success, List<Feed> feedList);
    }

}
