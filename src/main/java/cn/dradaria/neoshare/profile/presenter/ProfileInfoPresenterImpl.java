/*
 * Loads one user's profile through SocialRepository and hands the result to the view. Each request
 * is registered in a CancelableRegistry, so onUpdate can cancel every load in flight and then drop
 * the view. Callbacks check the view for null and attachment before touching it, which covers
 * replies that arrive after onUpdate.
 */
package cn.dradaria.neoshare.profile.presenter;

import android.content.Context;

import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.model.ProfileContent;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;

/**
 * Implementation of the profile info presenter
 */
public class ProfileInfoPresenterImpl implements ProfileInfoContract.ProfileInfoPresenter {

    private Context context;

    private ProfileInfoContract.ProfileInfoView view;

    private SocialRepository repository;

    private CancelableRegistry requestManager;

    /**
     * Each presenter builds its own repository and registry, so cancelling here affects only this
     * presenter's requests.
     */
    public ProfileInfoPresenterImpl(ProfileInfoContract.ProfileInfoView view, Context context) {
        this.view = view;
        this.context = context;
        this.repository = new SocialRepository();
        this.requestManager = new CancelableRegistry();
    }

    @Override
    public void loadProfile(String userId) {
        // The app token is read from AccountPrefs on every call, so a load uses whatever token is
        // stored at that moment.
        CancelableRequest request = repository.fetchProfile(
                AccountPrefs.getAppTokenId(context),
                userId,
                new DataCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        onProfileReceived((ProfileContent) data);
                    }

                    private void onProfileReceived(ProfileContent profileContent) {
                        if (null != view && view.isAttached()) {
                            // A successful reply carrying null is shown as a load error, the same
                            // as a failure.
                            if (null != profileContent) {
                                view.showProfile(profileContent);
                            } else {
                                view.showLoadError();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        if (null != view && view.isAttached()) {
                            view.showLoadError();
                        }
                    }
                });
        requestManager.register(request);
    }

    @Override
    public void onReset() {
        // Do nothing
    }

    @Override
    public void onUpdate() {
        // Cancel before clearing the view; a callback that still fires finds view null and
        // returns.
        requestManager.cancelAll();
        view = null;
    }
}
