/*
 * Pairs the vote presenter and view: vote is answered by showVoteResult or by showVoteError, which
 * also carries an option id, and loadVotes is answered by showVotes, which echoes the requested
 * page, or by showError.
 */
package cn.dradaria.neoshare.contest.presenter;

import cn.dradaria.neoshare.contest.model.VoteChildren;
import cn.dradaria.neoshare.contest.model.VoteStats;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class VoteContract {

    public interface VotePresenter extends PresenterView {
        public void vote(int voteId, int optionId);

        public void loadVotes(int voteId, int page, int sort);
    }

    public interface VoteView extends Presenter<VotePresenter> {
        public void showVoteResult(VoteStats voteStats);

        public void showError(String error);

        public void showVoteError(String error, int optionId);

        public void showVotes(List<VoteChildren> children, int page);
    }
}
