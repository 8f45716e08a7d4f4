package cn.dradaria.neoshare.photocontest;

import cn.dradaria.neoshare.contest.ContestAwardsFragment;
import cn.dradaria.neoshare.discovery.model.Contest;

/**
 * The award-winning photos of a contest: the contest page's awards list
 * ({@link ContestAwardsFragment}) under the name that the awards screens open. Those screens open
 * it only once the awards are out, when the contest has ended; the list holds the awards of the
 * group asked for (of the whole contest for -1).
 */
public class AwardPhotoFragment extends ContestAwardsFragment {

    public static AwardPhotoFragment newInstance(int contestId, String contestName,
            int innerGroupId, boolean fromLabel) {
        AwardPhotoFragment fragment = new AwardPhotoFragment();
        fragment.setArguments(ContestAwardsFragment
                .newInstance(contestId, contestName, Contest.CONTEST_END).getArguments());
        fragment.getArguments().putInt("innerGroupId", innerGroupId);
        return fragment;
    }
}
