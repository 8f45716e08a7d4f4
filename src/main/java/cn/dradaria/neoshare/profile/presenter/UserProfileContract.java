/*
 * Pairs a user profile view, which shows an AwardPostList page with a refresh flag and a FeedList
 * of stats, with a presenter that loads both by integer user id.
 */
package cn.dradaria.neoshare.profile.presenter;

import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.profile.model.AwardPostList;
import cn.dradaria.neoshare.profile.model.FeedList;

/**
 * Contract for user profile browse
 */
public interface UserProfileContract {

    /**
     * UI layer
     */
    interface UserProfileView extends Presenter<UserProfilePresenter> {

        void showProfileInfo(AwardPostList awardPostList, boolean refresh);

        void showUserStats(FeedList feedList);
    }

    /**
     * Business layer
     */
    interface UserProfilePresenter extends PresenterView {

        void loadUserStats(int userId);

        /**
         * The implementation treats an offset of -1 as a refresh.
         */
        void loadUserProfile(int userId, long offset);
    }
}
