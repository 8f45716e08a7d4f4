/*
 * Sends votes and loads a vote's child entries through ContestRespository, reporting to the
 * VoteView only while it is attached. Both kinds of request are kept in a CancelableRegistry that
 * onUpdate cancels, and onReset does nothing. A parser result code of 1 counts as success; for any
 * other code, the parser's error code is passed to the view.
 */
package cn.dradaria.neoshare.contest.presenter;

import cn.dradaria.neoshare.network.contest.VoteChildrenParser;
import cn.dradaria.neoshare.network.contest.VoteStatisticsParser;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.ContestRespository;
import cn.dradaria.neoshare.repository.DataCallback;

public class VotePresenterImpl implements VoteContract.VotePresenter {

    private VoteContract.VoteView view;
    private CancelableRegistry taskManager;

    public VotePresenterImpl(VoteContract.VoteView view) {
        this.view = view;
        this.view.setPresenter(this);
        taskManager = new CancelableRegistry();
    }

    @Override
    public void vote(final int voteId, final int optionId) {
        CancelableRequest voteRequest = ContestRespository.INSTANCE.doVoteRequest(voteId, optionId,
                new DataCallback<VoteStatisticsParser>() {

                    @Override
                    public void onSuccess(VoteStatisticsParser t) {
                        onVoteResponse(t);
                    }

                    public void onVoteResponse(VoteStatisticsParser voteResult) {
                        if (view.isAttached()) {
                            // A rejected vote reports the server error code together with the
                            // option id that was voted.
                            if (voteResult.getResultCode() == 1) {
                                view.showVoteResult(voteResult.getStatistics());
                            } else {
                                view.showVoteError(voteResult.getErrorCode(), optionId);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        // A failed request reports an empty error and option id 0 rather than the
                        // chosen option.
                        if (view.isAttached()) {
                            view.showVoteError("", 0);
                        }
                    }
                });
        taskManager.register(voteRequest);
    }

    @Override
    public void loadVotes(final int voteId, final int page, int sort) {
        // Pages hold 16 entries. The sort value is passed through unchanged, and the requested
        // page is handed back to the view together with the children.
        CancelableRequest votesRequest = ContestRespository.INSTANCE.getVotesData(voteId, page, sort, 16,
                new DataCallback<VoteChildrenParser>() {

                    @Override
                    public void onSuccess(VoteChildrenParser t) {
                        onVotesLoaded(t);
                    }

                    public void onVotesLoaded(VoteChildrenParser voteResult) {
                        if (view.isAttached()) {
                            if (voteResult.getResultCode() == 1) {
                                view.showVotes(voteResult.getChildren(), page);
                            } else {
                                view.showError(voteResult.getErrorCode());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        if (view.isAttached()) {
                            view.showError("");
                        }
                    }
                });
        taskManager.register(votesRequest);
    }


    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        taskManager.cancelAll();
    }
}
