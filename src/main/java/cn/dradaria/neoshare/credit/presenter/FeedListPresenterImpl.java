/*
 * Fetches news feeds through NewsFeedsRequest and reports them to its FeedListView. Both public
 * entry points funnel into requestFeeds, which cancels the request held from the last call before
 * it issues a new one. The page value captured by the callback decides whether showFeeds or
 * showMoreFeeds gets the result, on success and on failure alike.
 */
package cn.dradaria.neoshare.credit.presenter;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.NewsFeedsRequest;

import java.util.List;

public class FeedListPresenterImpl implements FeedListContract.FeedListPresenter {

    /**
     * Holds the most recent request, kept only so the next requestFeeds call can cancel it.
     */
    private NewsFeedsRequest request;
    private FeedListContract.FeedListView view;

    public FeedListPresenterImpl(FeedListContract.FeedListView view) {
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
        request = new NewsFeedsRequest(page, new ResultCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                handleFeeds((List<Feed>) result);
            }

            public void handleFeeds(List<Feed> feedList) {
                // For example, loadFeeds(2) captures page 2, so its result goes to showMoreFeeds,
                // while refreshFeeds captures -1 and its result goes to showFeeds.
                if (page != -1) {
                    view.showMoreFeeds(true, feedList);
                } else {
                    view.showFeeds(true, feedList);
                }
            }

            @Override
            public void onFail(NetworkException e) {
                if (page != -1) {
                    // On failure the list argument is null and the success flag is false, so the
                    // view has to check the flag before it reads the list.
                    view.showMoreFeeds(false, null);
                } else {
                    view.showFeeds(false, null);
                }
            }
        });
        request.execute();
    }
}
