/*
 * Fetches tagged news through TagNewsRequest for its FeedTabView, with page -1 meaning a refresh.
 * Each call cancels the previously held request and then executes a new one. The callback's
 * captured page routes both successes and failures to showFeeds or showMoreFeeds.
 */
package cn.dradaria.neoshare.credit.presenter;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.TagNewsRequest;

import java.util.List;

public class FeedTabPresenterImpl implements FeedTabContract.FeedTabPresenter {

    /**
     * Holds the last request started, retained so a later call can cancel it before replacing it.
     */
    private TagNewsRequest request;
    private FeedTabContract.FeedTabView view;

    public FeedTabPresenterImpl(FeedTabContract.FeedTabView view) {
        this.view = view;
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void refreshFeeds() {
        requestFeeds(-1);
    }

    @Override
    public void loadFeeds(int page) {
        requestFeeds(page);
    }

    // page -1 refreshes the list, any other value loads more
    private void requestFeeds(final int page) {
        if (request != null) {
            request.cancel();
        }
        request = new TagNewsRequest(page, new ResultCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                handleFeeds((List<Feed>) result);
            }

            public void handleFeeds(List<Feed> feedList) {
                // Example: loadFeeds(3) sends a success to showMoreFeeds(true, list), whereas
                // refreshFeeds sends it to showFeeds(true, list).
                if (page != -1) {
                    view.showMoreFeeds(true, feedList);
                } else {
                    view.showFeeds(true, feedList);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (page != -1) {
                    // A failure hands the view a null list with success false, on whichever of the
                    // two paths the page selects.
                    view.showMoreFeeds(false, null);
                } else {
                    view.showFeeds(false, null);
                }
            }
        });
        request.execute();
    }
}
