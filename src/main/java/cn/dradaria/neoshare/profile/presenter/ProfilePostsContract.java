/*
 * Pairs a profile post list view with a presenter that loads a user's posts or photos, either the
 * first number items or an explicit start to end range.
 */
package cn.dradaria.neoshare.profile.presenter;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

/**
 * Contract for profile postList contract
 */
public interface ProfilePostsContract {

    /**
     * Contract for view
     */
    interface ProfilePostsView extends Presenter<ProfilePostsPresenter> {

        void showLoadError();

        /**
         * In the shown presenter, operationType is 0 for count loads and 1 for range loads.
         */
        void showPosts(List<SimplePost> postList, int operationType);
    }

    /**
     * Contract for presenter
     */
    interface ProfilePostsPresenter extends PresenterView {

        void loadPosts(int number);

        void loadPostsInRange(int start, int end);

        void loadPhotos(int number);

        void loadPhotosInRange(int start, int end);
    }
}
