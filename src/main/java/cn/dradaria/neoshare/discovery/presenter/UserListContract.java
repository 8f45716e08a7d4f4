/*
 * Couples a paged list screen with a presenter that loads Product pages by page number and size;
 * the view is told whether a result is the first page.
 */
package cn.dradaria.neoshare.discovery.presenter;

import cn.dradaria.neoshare.discovery.model.Product;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface UserListContract {
    interface  UserListView extends Presenter<UserListPresenter>{
        void showUserList(boolean isFirst, List<Product> list);
        void showError();

    }
    interface UserListPresenter extends PresenterView{
        void loadUserList(int page , int pageSize);
    }
}
