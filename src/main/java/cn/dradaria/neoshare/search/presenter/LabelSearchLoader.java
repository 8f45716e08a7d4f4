/*
 * Loads label lists for the search screen from DataRepository2. loadHot asks for the default hot
 * labels and searchPage asks for one page of labels matching a keyword. Each request handle is
 * kept in a CancelableRegistry so onUpdate can cancel all of them. Each callback passes success to
 * showHotResults or showSearchResults and failure to the matching error method.
 */
package cn.dradaria.neoshare.search.presenter;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository2;

import java.util.List;

public class LabelSearchLoader implements SearchContract.SearchPresenter {
    private SearchContract.ResultView view;
    private DataRepository2 repository;
    private CancelableRegistry registry;

    public LabelSearchLoader(SearchContract.ResultView view) {
        this.view = view;
        this.repository = DataRepository2.getInstance();
        registry = new CancelableRegistry();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        // Cancels every request registered so far, hot or paged.
        registry.cancelAll();
    }

    @Override
    public void loadHot() {
        CancelableRequest request = repository.getLabels(new DataCallback<List<NeoLabel>>() {
            @Override
            public void onSuccess(List<NeoLabel> neoLabels) {
                deliverResult(neoLabels);
            }

            public void deliverResult(List<NeoLabel> labels){
                view.showHotResults(labels);
            }
            @Override
            public void onFailure(Exception e) {
                view.showHotError();
            }
        });
        // Registered after the repository hands back the handle; only onUpdate cancels it.
        registry.register(request);
    }

    @Override
    public void searchPage(String keyword, int pageIndex, int pageSize) {
        // keyword and paging values pass to the repository unchanged.
        CancelableRequest request = repository.getLabelsPaged(keyword, pageIndex, pageSize,
                new DataCallback<List<NeoLabel>>() {
                    @Override
                    public void onSuccess(List<NeoLabel> neoLabels) {
                        deliverResult(neoLabels);
                    }

                    public void deliverResult(List<NeoLabel> labels){
                        view.showSearchResults(labels);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showSearchError();
                    }
                });
        // Shares the registry with hot loads, so one onUpdate cancels both.
        registry.register(request);
    }
}
