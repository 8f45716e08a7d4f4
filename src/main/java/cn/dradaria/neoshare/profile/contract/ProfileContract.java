/*
 * Declares the presenter and view pair for the profile feature: the presenter loads, saves and
 * updates a UserWithFollowers, and the view shows status, progress and errors, each identified by
 * an int.
 */
package cn.dradaria.neoshare.profile.contract;

import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.profile.model.UserWithFollowers;

public interface ProfileContract {

    interface Presenter extends cn.dradaria.neoshare.presentation.Presenter<View> {
        void loadProfile();
        void saveProfile(UserWithFollowers user);
        void updateProfile(UserWithFollowers user);
    }

    interface View extends PresenterView {
        void showStatus(int res);
        void showProgress(int res, int progress);
        void showError(int res);
    }
}
