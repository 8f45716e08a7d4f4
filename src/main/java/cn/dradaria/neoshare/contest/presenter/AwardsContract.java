/*
 * Pairs the awards presenter and view: the view calls loadAwards with a refresh flag and a page,
 * and the presenter answers with showAwards, which says whether the last page was reached, or with
 * showError.
 */
package cn.dradaria.neoshare.contest.presenter;

import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.ArrayList;

public class AwardsContract {

    public interface AwardsPresenter extends PresenterView {

        public void loadAwards(boolean isRefresh, int page);
    }

    public interface AwardsView extends Presenter<AwardsPresenter> {

        public void showAwards(ArrayList<ContestAward> awards, boolean isRefresh, boolean isEnd);

        public void showError(String error);
    }
}
