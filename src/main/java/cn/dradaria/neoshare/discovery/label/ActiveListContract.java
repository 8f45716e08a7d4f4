/*
 * Pairs a view that receives a page of PhotoItem results, flagged as refresh or append, or an
 * error signal, with a presenter that loads a page by type and page number.
 */
package cn.dradaria.neoshare.discovery.label;

import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class ActiveListContract {
    interface ActiveListPresenter extends PresenterView {
        void loadPage(int type, int page);
    }

    interface ActiveListView extends Presenter<ActiveListPresenter> {
        void showTags(List<PhotoItem> tags, boolean isRefresh);

        void showError();
    }
}
