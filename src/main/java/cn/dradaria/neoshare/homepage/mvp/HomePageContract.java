/*
 * Declares the two sides used by HomePageCirclePresenter. HomePageView receives circle lists,
 * paging and error states, and HomePagePresenter starts a load or loads the next page for a user
 * id and request type.
 */
package cn.dradaria.neoshare.homepage.mvp;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface HomePageContract {
    interface HomePageView extends Presenter<HomePagePresenter>{
        void showLoadError();
        void showCircles(List<CircleItem> circles);
        void showCirclesPage(List<CircleItem> circles, boolean isNeedLoadMore, boolean isCurrentUser);
        /**
         * HomePageCirclePresenter passes false as the second argument for a first page and true
         * for later pages.
         */
        void appendCircles(List<CircleItem> circles, boolean isCurrentUser, boolean isMoreError);
        void setLoadingMore(boolean isNeedShow);
        void setRefreshing(boolean isRefreshing);
        void showNetworkError();
        void onLoadFinished();
    }

    interface HomePagePresenter extends PresenterView {
        void loadCircles(String userId, int type);
        void loadMoreCircles(String userId, int type);
    }
}
