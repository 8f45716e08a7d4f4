/*
 * Declares the view and presenter pair for a circle's list of CircleNotice entries: the presenter
 * refreshes, pages, checks and updates, and the view shows a page, a load error tagged with its
 * page number, a check result or an error.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;

import java.util.List;

public class CircleListContract {

    public interface CircleListView extends BaseView<CircleListPresenter> {
        void showCircles(List<CircleNotice> circles, int page);
        void showLoadMoreError(int page);
        void showCheckResult(String name);
        void showError(String error);
        boolean isAttached();
    }

    public interface CircleListPresenter extends PresenterView {
        void refreshCircles();
        void loadMoreCircles(String circleId);
        void checkCircle(String circleId, String name);
        void updateCircle(String circleId, String description);
    }
}
