/*
 * Loads a user's stats through ThresholdListRequest and a page of award posts through
 * AwardPostsRequest, keeping the latest request of each kind. Starting a load cancels the previous
 * one of the same kind, and onUpdate cancels both and clears the view, so callbacks check view for
 * null. Failures are ignored, so the view sees only successful results.
 */
package cn.dradaria.neoshare.profile.presenter;

import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request3.AwardPostsRequest;
import cn.dradaria.neoshare.network.request3.ThresholdListRequest;
import cn.dradaria.neoshare.profile.model.AwardPostList;
import cn.dradaria.neoshare.profile.model.FeedList;

/**
 * Implementation of the profile presenter
 */
public class UserProfilePresenterImpl implements UserProfileContract.UserProfilePresenter {

    private UserProfileContract.UserProfileView view;
    /**
     * Only the latest request of each kind is kept, so it can be cancelled.
     */
    private ThresholdListRequest statsRequest;
    private AwardPostsRequest profileRequest;

    public UserProfilePresenterImpl(UserProfileContract.UserProfileView view) {
        this.view = view;
    }

    @Override
    public void onReset() {
        // Do nothing
    }

    @Override
    public void onUpdate() {
        if (null != profileRequest) {
            profileRequest.cancel();
        }
        if (null != statsRequest) {
            statsRequest.cancel();
        }

        view = null;
    }

    @Override
    public void loadUserStats(int userId) {
        // An earlier stats request is cancelled before a new one replaces it in statsRequest.
        if (null != statsRequest) {
            statsRequest.cancel();
        }
        statsRequest = new ThresholdListRequest(4, userId, true, -1, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onStatsLoaded((FeedList) result);
            }

            @Override
            public void onFail(NetworkException exception) {
            }

            private void onStatsLoaded(FeedList feedList) {
                // A null FeedList is still passed to the view; only a cleared view stops the call.
                if (null != view) {
                    view.showUserStats(feedList);
                }
            }
        });
        statsRequest.execute();
    }

    @Override
    public void loadUserProfile(final int userId, final long cursor) {
        // The contract's offset arrives here as cursor and goes through unchanged.
        requestProfile(userId, cursor);
    }

    private void requestProfile(final int userId, final long cursor) {
        if (null != profileRequest) {
            profileRequest.cancel();
        }

        profileRequest = new AwardPostsRequest(userId, cursor, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onProfileLoaded((AwardPostList) result);
            }

            // Failures are dropped; the view keeps whatever it showed before.
            @Override
            public void onFail(NetworkException exception) {
            }

            private void onProfileLoaded(AwardPostList awardPostList) {
                if (awardPostList != null) {
                    if (null != view) {
                        // Refresh is true only for cursor -1: loadUserProfile(7, -1) passes true,
                        // and any other cursor passes false.
                        view.showProfileInfo(awardPostList, cursor == -1);
                    }
                }
            }
        });
        profileRequest.execute();
    }
}
