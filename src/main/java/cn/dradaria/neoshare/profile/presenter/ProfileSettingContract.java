/*
 * Defines the profile-settings view and presenter. The view receives the loaded User, load and
 * save errors, save success, avatar upload progress and result, and a share dialog that also
 * carries upload error text. The presenter loads and saves user info, exposes lookup data for
 * province, sex and area pickers, and drives avatar capture through a Fragment whose activity
 * results must be forwarded to onActivityResult.
 */
package cn.dradaria.neoshare.profile.presenter;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.profile.model.CategoryGroup;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.upload.HeadShotInfo;

import java.util.List;

/**
 * Contract for profile setting
 */
public interface ProfileSettingContract {

    /**
     * UI layer contract
     */
    interface ProfileSettingView extends Presenter<ProfileSettingPresenter> {

        void showUserInfo(User user);

        void showLoadError(String errorMsg);

        void showSaveError(String errorMsg);

        void onSaveSuccess();

        void showShareDialog(FeedSenderState feedSender, String msg);

        void onAvatarUploaded(HeadShotInfo headShotInfo);

        void showUploadProgress();
    }

    /**
     * Business layer contract
     */
    interface ProfileSettingPresenter extends PresenterView {

        /**
         * The two booleans say whether the profile fields and the portrait changed; the
         * implementation passes them to the repository as given.
         */
        void saveUserInfo(boolean modifyInfo, User userInfo, boolean modifyPortrait);

        void loadUserInfo();

        String[] getProvinceNames();

        String[] getSexNames();

        User getCurrentUser();

        List<CategoryGroup> getAreaList();

        void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data);

        void openCamera(Fragment fragment);

        void openGallery(Fragment fragment);
    }
}
