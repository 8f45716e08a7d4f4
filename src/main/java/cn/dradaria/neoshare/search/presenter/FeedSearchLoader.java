/*
 * Loads feed lists for the search screen from DataRepository2. loadHot fetches the default hot
 * feeds and searchPage fetches one page of feeds matching a keyword. Each request is kept in a
 * CancelableRegistry, so onUpdate can cancel everything still running. Results and failures go to
 * the matching show method on the ResultView.
 */
package cn.dradaria.neoshare.search.presenter;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository2;

import java.util.List;

public class FeedSearchLoader implements SearchContract.SearchPresenter {

    private DataRepository2 repository;
    private CancelableRegistry registry;
    private SearchContract.ResultView view;

    public FeedSearchLoader(SearchContract.ResultView view){
        this.repository = DataRepository2.getInstance();
        registry = new CancelableRegistry();
        this.view = view;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        // Cancels every request registered so far, whether hot or paged.
        registry.cancelAll();
    }

    @Override
    public void loadHot() {
        CancelableRequest request = repository.getFeeds(
                new DataCallback<List<Feed>>() {
                    @Override
                    public void onSuccess(List<Feed> feeds) {
                        // The list goes to showHotResults through the deliverResult helper
                        // declared below.
                        deliverResult(feeds);
                    }

                    public void deliverResult(List<Feed> feeds){
                        view.showHotResults(feeds);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showHotError();
                    }
                }
        );
        // Registered after getFeeds returns the handle, so onUpdate can cancel it later.
        registry.register(request);
    }

    @Override
    public void searchPage(String keyword, int pageIndex, int pageSize) {
        // keyword, pageIndex and pageSize are passed to the repository unchanged; paging rules
        // belong to it.
        CancelableRequest request = repository.getFeedsPaged(keyword, pageIndex, pageSize,
                new DataCallback<List<Feed>>() {
                    @Override
                    public void onSuccess(List<Feed> feeds) {
                        deliverResult(feeds);
                    }

                    public void deliverResult(List<Feed> feeds){
                        view.showSearchResults(feeds);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        view.showSearchError();
                    }
                }
        );

        // Kept in the same registry as hot loads, so a single onUpdate cancels both.
        registry.register(request);
    }


}
