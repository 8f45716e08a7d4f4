/*
 * Loads Product pages with GoodsListRequest using the stored app token. It keeps one request at a
 * time and cancels it on onUpdate. Results and errors reach the view only while the view is
 * attached.
 */
package cn.dradaria.neoshare.discovery.presenter;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.Product;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request5.GoodsListRequest;

import java.util.List;

public class UserListPresenterImpl implements UserListContract.UserListPresenter {
    private UserListContract.UserListView view;
    private GoodsListRequest userListRequest;

    public UserListPresenterImpl(UserListContract.UserListView view) {
        this.view = view;
    }

    @Override
    public void onReset() {
    }

    /**
     * Cancels the pending load when the screen stops updating.
     */
    @Override
    public void onUpdate() {
        if (userListRequest != null) {
            userListRequest.cancel();
        }
    }

    @Override
    public void loadUserList(final int page, int pageSize) {
        // A new load supersedes the previous one, so only the latest page request is expected to
        // report.
        if (userListRequest != null) {
            userListRequest.cancel();
        }
        String appTokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        userListRequest = new GoodsListRequest(appTokenId, page, pageSize, new ResultCallback() {
            @Override
            public void onSuccess(Object model) {
                onGoodsList((List<Product>) model);
            }

            public void onGoodsList(List<Product> products) {
                if (view.isAttached()) {
                    // Only page 1 counts as the first page. For example, loadUserList(1, 20)
                    // passes true, while loadUserList(2, 20) passes false.
                    view.showUserList(page == 1, products);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                if (view.isAttached()) {
                    view.showError();
                }
            }
        });
        userListRequest.execute();
    }
}
