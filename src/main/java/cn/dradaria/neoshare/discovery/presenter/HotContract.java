/*
 * Pairs the screen side of the hot discovery tab with the logic side that drives it: the presenter
 * loads feeds, album types and users, and pushes the results into the view through these
 * callbacks.
 */
package cn.dradaria.neoshare.discovery.presenter;

import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface HotContract {
    interface HotView extends Presenter<HotPresenter> {
        void showFeedUpdate(Feed feed);
        void showHotFeeds(List<RecommendItem> hotFeeds);//new feeds
        void showUser(User user);
        /**
         * HotPresenterImpl passes false when a refresh fails and true when a later page fails.
         */
        void showLoadError(boolean isLoading);
        void appendHotFeeds(List<RecommendItem> hotFeeds);
        void showAlbumTypes(List<AlbumType> albumTypes);
    }

    interface HotPresenter extends PresenterView {
        void refreshHot();
        void refreshFollow();
        void loadAlbumTypes();
        /**
         * Page -1 is treated as a refresh whose result replaces the list; any other page is
         * appended.
         */
        void loadPage(int page);
        void toggleFavorite(PhotoItem item, int position);
        void loadUser(String userId);
    }
}
