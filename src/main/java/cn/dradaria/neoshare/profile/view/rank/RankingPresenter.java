/*
 * Sends the ranking requests the fragment asks for and hands each reply back to it. Each of the
 * three request kinds keeps its own field, and a new call cancels the previous request of that
 * kind. A non-null reply goes to saveProfile, or to updateProfile for later pages, and a failure
 * goes to loadProfile.
 */
package cn.dradaria.neoshare.profile.view.rank;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.request3.PageRankRequest;
import cn.dradaria.neoshare.network.request3.RankListRequest;
import cn.dradaria.neoshare.network.request3.TopRankRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.contract.ProfileContract;
import cn.dradaria.neoshare.profile.model.UserWithFollowers;

public class RankingPresenter implements ProfileContract.View {

    private ProfileContract.Presenter view;
    private RankListRequest userListRequest;
    private TopRankRequest followerRequest;
    private PageRankRequest rankRequest;

    public RankingPresenter(ProfileContract.Presenter view) {
        this.view = view;
    }

    @Override
    public void showStatus(int type) {
        // Only one list request is held at a time; the older one is cancelled before the field is
        // replaced.
        if (userListRequest != null) {
            userListRequest.cancel();
        }

        userListRequest = new RankListRequest(type, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((UserWithFollowers) result);
            }

            public void handleResponse(UserWithFollowers result) {
                // A null reply calls nothing back into the fragment.
                if (result != null) {
                    view.saveProfile(result);
                }
            }

            @Override
            public void onFail(NetworkException error) {
                view.loadProfile();
            }
        });
        userListRequest.execute();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void showError(int type) {
        if (followerRequest != null) {
            followerRequest.cancel();
        }

        // Same pattern as showStatus, but with its own field, so a list request and a top request
        // can run side by side.
        followerRequest = new TopRankRequest(type, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((UserWithFollowers) result);
            }

            public void handleResponse(UserWithFollowers result) {
                if (result != null) {
                    view.saveProfile(result);
                }
            }

            @Override
            public void onFail(NetworkException error) {
                // Failures of either whole-list request share the fragment's error path.
                view.loadProfile();
            }
        });
        followerRequest.execute();
    }

    @Override
    public void showProgress(final int type, final int lastRank) {
        if (rankRequest != null) {
            rankRequest.cancel();
        }

        // Type 1 uses the friend credit URL and type 2 the friend favorited URL; other types keep
        // the initial value.
        String url = "";
        if (type == 1) {
            url = ApiUrls.friendCreditRankUrl;
        } else if (type == 2) {
            url = ApiUrls.friendFavoritedRankUrl;
        }
        // lastRank is sent as the paging cursor, and the callback keeps it to tell the first page
        // from later ones.
        rankRequest = new PageRankRequest(url, lastRank, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((UserWithFollowers) result);
            }

            public void handleResponse(UserWithFollowers result) {
                if (result != null) {
                    // -1 marks the first page; later pages are appended
                    if (lastRank == -1) {
                        view.saveProfile(result);
                    } else {
                        view.updateProfile(result);
                    }
                }
            }

            @Override
            public void onFail(NetworkException error) {
                view.loadProfile();
            }
        });
        rankRequest.execute();
    }
}
