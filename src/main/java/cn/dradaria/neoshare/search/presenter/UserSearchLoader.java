/*
 * Loads user lists for the search screen from DataRepository2 and hands them to the ResultView.
 * loadHot fetches the default hot users and searchPage fetches one page for a keyword. It
 * registers itself as the view's presenter, and each request handle is stored in a
 * CancelableRegistry, so onUpdate can cancel all outstanding requests.
 */
package cn.dradaria.neoshare.search.presenter;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository2;

import java.util.List;

public class UserSearchLoader implements SearchContract.SearchPresenter {

    private DataRepository2 repository;
    private CancelableRegistry registry;
    private SearchContract.ResultView view;

    public UserSearchLoader(SearchContract.ResultView view){
        this.repository = DataRepository2.getInstance();
        this.view = view;
        // setPresenter runs before registry is assigned, so the view must not call onUpdate,
        // loadHot or searchPage from inside setPresenter.
        view.setPresenter(this);
        registry = new CancelableRegistry();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        // Cancels every request registered since construction.
        registry.cancelAll();
    }

    @Override
    public void loadHot() {
        CancelableRequest request = repository.getUsers(new DataCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                deliverResult(users);
            }

            public void deliverResult(List<User> users){
                view.showHotResults(users);
            }

            @Override
            public void onFailure(Exception e) {
                view.showHotError();
            }
        });

        // Registered after getUsers returns the handle, so onUpdate can cancel it later.
        registry.register(request);
    }

    @Override
    public void searchPage(String keyword, int pageIndex, int pageSize) {
        // keyword, pageIndex and pageSize go to the repository unchanged.
        CancelableRequest request = repository.getUsersPaged(keyword, pageIndex, pageSize,
                new DataCallback<List<User>>() {
                    @Override
                    public void onSuccess(List<User> users) {
                        deliverResult(users);
                    }

                    public void deliverResult(List<User> users){
                        view.showSearchResults(users);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showSearchError();
                    }
                });

        // Kept in the same registry as hot loads, so one onUpdate cancels both.
        registry.register(request);
    }
}
