/*
 * Pairs a presenter that loads one page of circles with a view that gets the list plus a flag, or
 * an error signal.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface CircleListContract2 {
    interface Presenter extends PresenterView {
        void loadCircles(int page, int pageSize);



    }

    interface View2 extends cn.dradaria.neoshare.presentation.Presenter<Presenter> {
        void showCircles(boolean success, List<CircleItem> circleItems);

        void showError();
    }
}
