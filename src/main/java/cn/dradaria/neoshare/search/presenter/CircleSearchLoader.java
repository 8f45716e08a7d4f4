/*
 * Loads circle lists for the search screen from the shared DataRepository2 and hands them to a
 * ResultView. loadHot fetches the default hot list, and searchPage fetches one page of matches for
 * a keyword. Each request handle goes into a CancelableRegistry, so onUpdate can cancel all
 * outstanding requests at once. Successes go to showHotResults or showSearchResults, and failures
 * go to the matching error method.
 */
package cn.dradaria.neoshare.search.presenter;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository2;

import java.util.List;

public class CircleSearchLoader implements SearchContract.SearchPresenter {

    private DataRepository2 repository;
    private SearchContract.ResultView view;
    private CancelableRegistry registry;

    public CircleSearchLoader(SearchContract.ResultView view){
        repository = DataRepository2.getInstance();
        this.view = view;
        registry = new CancelableRegistry();
    }

    @Override
    public void onReset() {
        loadHot();
    }

    @Override
    public void onUpdate() {
        // Cancels every request registered since this loader was created.
        registry.cancelAll();
    }


    @Override
    public void loadHot() {
        CancelableRequest request = repository.getCircleItems(new DataCallback<List<CircleItem>>() {
            @Override
            public void onSuccess(List<CircleItem> circleItems) {
                deliverResult(circleItems);
            }

            // A helper inside the callback; onSuccess routes through it so the result always
            // reaches showHotResults.
            public void deliverResult(List<CircleItem> circleItems){
                view.showHotResults(circleItems);
            }

            @Override
            public void onFailure(Exception e) {
                view.showHotError();
            }
        });

        // Registered only after getCircleItems returns, so a later onUpdate can cancel it.
        registry.register(request);
    }

    @Override
    public void searchPage(String keyword, int pageIndex, int pageSize) {
        // pageIndex and pageSize are passed to the repository unchanged, and the repository
        // decides how pages are counted.
        CancelableRequest request = repository.getCircleItemsPaged(keyword, pageIndex, pageSize,
                new DataCallback<List<CircleItem>>() {
                    @Override
                    public void onSuccess(List<CircleItem> circles) {
                        deliverResult(circles);
                    }

                    public void deliverResult(List<CircleItem> circles){
                        view.showSearchResults(circles);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showSearchError();
                    }
                });

        // Each page request is kept in the same registry as hot loads, so one onUpdate cancels
        // both kinds.
        registry.register(request);

    }
}
