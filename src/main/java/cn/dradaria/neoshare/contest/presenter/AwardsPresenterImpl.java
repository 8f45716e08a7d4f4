/*
 * Loads a contest's awards page by page through ContestRespository and hands each result to the
 * AwardsView. Every request is registered in a CancelableRegistry so that onUpdate can cancel
 * whatever is still pending. onReset does nothing, so loading starts only when the view calls
 * loadAwards.
 */
package cn.dradaria.neoshare.contest.presenter;

import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.ContestRespository;
import cn.dradaria.neoshare.repository.DataCallback;

import java.util.ArrayList;
import java.util.List;

public class AwardsPresenterImpl implements AwardsContract.AwardsPresenter {

    private AwardsContract.AwardsView view;
    private CancelableRegistry taskManager;
    private int contestId;
    private int innerGroupId;

    public AwardsPresenterImpl(AwardsContract.AwardsView view, int contestId, int innerGroupId) {
        this.view = view;
        this.view.setPresenter(this);
        this.contestId = contestId;
        this.innerGroupId = innerGroupId;
        taskManager = new CancelableRegistry();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {
        taskManager.cancelAll();
    }

    @Override
    public void loadAwards(final boolean isRefresh, int page) {
        // A refresh always asks for page 1, whatever page is passed. Pages hold 18 awards, and a
        // null or shorter list is reported as the end; for example, 18 awards mean more may follow
        // and 7 mean the end.
        CancelableRequest cancelableRequest = ContestRespository.INSTANCE.getContestAwards(contestId, innerGroupId, isRefresh ? 1 : page, 18, new DataCallback<List<ContestAward>>() {
            @Override
            public void onSuccess(List<ContestAward> awards) {
                onAwardsLoaded(awards);
            }

            public void onAwardsLoaded(List<ContestAward> awards) {
                // Results are ignored once the view reports that it is detached.
                if (view.isAttached()) {
                    view.showAwards((ArrayList<ContestAward>) awards, isRefresh, (awards == null || awards.size() < 18));
                }
            }

            @Override
            public void onFailure(Exception ex) {
                // Failures reach an attached view with an empty error text.
                if (view.isAttached()) {
                    view.showError("");
                }
            }
        });
        taskManager.register(cancelableRequest);
    }
}
