/*
 * Pairs a profile screen, which either renders a ProfileContent or shows a load error, with a
 * presenter that starts a load for a given user id.
 */
package cn.dradaria.neoshare.profile.presenter;

import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.profile.model.ProfileContent;

/**
 * Contract for user profile information
 */
public interface ProfileInfoContract {

    /**
     * UI layer
     */
    interface ProfileInfoView extends Presenter<ProfileInfoPresenter> {

        void showLoadError();

        void showProfile(ProfileContent profile);
    }

    /**
     * Business layer
     */
    interface ProfileInfoPresenter extends PresenterView {

        void loadProfile(String userId);
    }
}
