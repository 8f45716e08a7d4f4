/*
 * Declares the avatar-editing pair of interfaces. AvatarEditView lists what the screen can be told
 * to do: loading state, dialogs, failures with or without an error code, toasts, launching an
 * Intent, showing a User and opening a profile by id. AvatarEditPresenter adds nothing beyond
 * PresenterView.
 */
package cn.dradaria.neoshare.profile.presenter;

import android.content.Intent;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

/**
 * Avatar edit contract
 */
public interface AvatarEditContract {

    /**
     * UI layer
     */
    interface AvatarEditView extends Presenter<AvatarEditPresenter> {

        void showLoading();

        void hideLoading();

        void showDialog(String msg);

        void showFailure(String error);

        void showFailureWithCode(String error, int errorCode);

        void launchIntent(Intent intent);

        void showUserInfo(User user, boolean origin);

        void showToast(String msg);

        void showToastWithCode(String msg, int errorCode);

        void openProfile(String id);
    }

    /**
     * Business layer
     */
    interface AvatarEditPresenter extends PresenterView {
    }
}
