/*
 * Declares the view and presenter pair for joining a circle: the presenter submits a join request
 * and the view hears success or a failure message.
 */
package cn.dradaria.neoshare.circle.presenter;

import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.presentation.BaseView;

public class CircleJoinContract {

    public interface CircleJoinView extends BaseView<CircleJoinPresenter> {

        void onJoinSuccess();

        void onJoinFailed(String error);

        boolean isAttached();
    }

    public interface CircleJoinPresenter extends PresenterView {

        void submitJoin(String circleId, String tag);

    }
}
