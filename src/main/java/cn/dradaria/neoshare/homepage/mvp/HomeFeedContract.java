/*
 * Pairs the view and presenter interfaces for the home feed. The view side renders feeds, unsent
 * feeds and their progress by id, likes, senders, pages, and empty or error states. The presenter
 * side loads, refreshes, pages, deletes and favorites feeds, and tells the view when loading ends
 * or fails.
 */
package cn.dradaria.neoshare.homepage.mvp;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

import java.util.List;

public interface HomeFeedContract {

    /**
     * Parameterised with HomeFeedPresenter, which ties each view to its presenter type in the same
     * way HomePageView is tied to its presenter.
     */
    interface HomeFeedView extends Presenter<HomeFeedPresenter> {
        void showLoading();

        void hideLoading();

        void showFeeds(List<Feed> list);

        void showUnsendFeeds(List<UnsendFeed> list);

        void updateFeedLike(Feed feed, boolean isSuccess);

        void updateUnsendProgress(String id, UnsendFeed.State state, float progress);

        void showFeedPage(List<Feed> list, int size, int page, boolean isMine);

        void setPageState(int state);

        void appendFeeds(List<Feed> list);

        void showSenders(List<FeedSenderInfo> list);

        void showEmptyView();

        void showErrorView();
    }

    interface HomeFeedPresenter extends PresenterView {
        void loadFeeds(int pageSize);

        void refreshFeeds();

        void deleteFeed(String id);

        void setFeedFavorite(String id, boolean isFavorite);

        void loadMoreFeeds();

        void showFeeds(List<Feed> list);

        void showFeedError();

        void loadFeedsPage(String uid, int page);

        void showEmptyFeeds();

        void hideFeedLoading();
    }
}
