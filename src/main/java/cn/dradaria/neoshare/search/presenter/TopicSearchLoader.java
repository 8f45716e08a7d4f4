/*
 * Loads circle topics for the search screen from DataRepository2. loadHot fetches the default hot
 * topics and searchPage fetches one page for a keyword. Each request handle is stored in a
 * CancelableRegistry so onUpdate can cancel them all. Success and failure are logged at debug
 * level under the "dev" tag and then passed to the matching ResultView method.
 */
package cn.dradaria.neoshare.search.presenter;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository2;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class TopicSearchLoader implements SearchContract.SearchPresenter {

    private DataRepository2 repository;
    private SearchContract.ResultView view;
    private CancelableRegistry registry;


    public TopicSearchLoader(SearchContract.ResultView view) {
        repository = DataRepository2.getInstance();
        this.view = view;
        registry = new CancelableRegistry();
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
        CancelableRequest request = repository.getCircleTopics(new DataCallback<List<CircleTopic>>() {
            @Override
            public void onSuccess(List<CircleTopic> circleTopics) {
                deliverResult(circleTopics);
            }

            public void deliverResult(List<CircleTopic> topics){
                // Logs before delivering, so the log line appears even if the view then throws.
                NeoLog.debug("dev","loadHotData: onComplete");
                view.showHotResults(topics);
            }

            @Override
            public void onFailure(Exception e) {
                NeoLog.debug("dev", "loadHotData: onError");
                view.showHotError();
            }
        });

        // Registered after the repository returns, so onUpdate can cancel it.
        registry.register(request);
    }

    @Override
    public void searchPage(String keyword, int pageIndex, int pageSize) {
        // keyword and paging values pass through unchanged; the repository defines how pages are
        // counted.
        CancelableRequest request = repository.getCircleTopicsPaged(keyword, pageIndex,
                pageSize, new DataCallback<List<CircleTopic>>() {
                    @Override
                    public void onSuccess(List<CircleTopic> circleTopics) {
                        deliverResult(circleTopics);
                    }

                    public void deliverResult(List<CircleTopic> topics){
                        NeoLog.debug("dev", "SearchTopicPresenter: onComplete");
                        view.showSearchResults(topics);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        NeoLog.debug("dev", "SearchTopicPresenter: onComplete");
                        view.showSearchError();
                    }
                });

        // Shares the registry with hot loads, so a single onUpdate cancels both.
        registry.register(request);
    }
}
