/*
 * Loads a fixed user's posts through SimplePostListRequest and photos through UserListRequest,
 * each either from position 1 up to a count or over a caller-given range. Results go to showPosts
 * with operationType 0 for the count loads and 1 for the range loads. Requests are executed and
 * not kept, and both lifecycle hooks are empty, so nothing here cancels a request or clears view.
 * Every callback checks only isAttached before calling the view.
 */
package cn.dradaria.neoshare.profile.presenter;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request3.SimplePostListRequest;
import cn.dradaria.neoshare.network.request3.UserListRequest;
import cn.dradaria.neoshare.profile.model.PostList;

import java.util.List;

/**
 * Implementation of the postList contract
 */
public class ProfilePostsPresenterImpl implements ProfilePostsContract.ProfilePostsPresenter {

    private ProfilePostsContract.ProfilePostsView view;

    /**
     * Set once in the constructor; every request made by this presenter is for this user.
     */
    private String userId;

    public ProfilePostsPresenterImpl(ProfilePostsContract.ProfilePostsView view, String userId) {
        this.view = view;
        this.userId = userId;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void loadPostsInRange(int start, int end) {
        // start and end go to the request unchanged; nothing here checks their order or range.
        SimplePostListRequest request = new SimplePostListRequest(userId, start, end, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The cast is unchecked; a non-list result fails here with ClassCastException,
                // while null goes on to the error branch.
                onPostsLoaded((List<SimplePost>) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                // Show error
                if (view.isAttached()) {
                    view.showLoadError();
                }
            }

            private void onPostsLoaded(List<SimplePost> postList) {
                if (view.isAttached()) {
                    if (postList != null) {
                        view.showPosts(postList, 1);
                    } else {
                        view.showLoadError();
                    }
                }
            }
        });
        request.execute();
    }

    @Override
    public void loadPosts(int number) {
        // Start is fixed at 1 and number is the end, so loadPosts(20) asks for positions 1 to 20.
        SimplePostListRequest request = new SimplePostListRequest(userId, 1, number, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onPostsLoaded((List<SimplePost>) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                if (view.isAttached()) {
                    view.showLoadError();
                }
            }

            private void onPostsLoaded(List<SimplePost> postList) {
                if (view.isAttached()) {
                    // Unlike the other three loads, a null list here leaves the view as it is
                    // instead of showing a load error.
                    if (postList != null) {
                        view.showPosts(postList, 0);
                    }
                }
            }
        });
        request.execute();
    }

    @Override
    public void loadPhotosInRange(final int start, final int end) {
        UserListRequest request = new UserListRequest(userId, start, end, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // UserListRequest returns a PostList wrapper, so the posts are unwrapped with
                // getPosts before reaching the view.
                onPhotosLoaded((PostList) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                if (view.isAttached()) {
                    view.showLoadError();
                }
            }

            private void onPhotosLoaded(PostList postList) {
                if (view.isAttached()) {
                    if (postList != null) {
                        view.showPosts(postList.getPosts(), 1);
                    } else {
                        view.showLoadError();
                    }
                }
            }
        });
        request.execute();
    }

    @Override
    public void loadPhotos(final int number) {
        // Same shape as loadPosts: loadPhotos(20) requests positions 1 to 20 and reports with
        // operationType 0.
        UserListRequest request = new UserListRequest(userId, 1, number, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onPhotosLoaded((PostList) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                if (view.isAttached()) {
                    view.showLoadError();
                }
            }

            private void onPhotosLoaded(PostList postList) {
                if (view.isAttached()) {
                    if (postList != null) {
                        view.showPosts(postList.getPosts(), 0);
                    } else {
                        view.showLoadError();
                    }
                }
            }
        });
        request.execute();
    }
}
