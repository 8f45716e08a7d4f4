/*
 * Declares the interface pair for a paged label list: View2 shows loading, labels or an error for
 * a page index, and Presenter refreshes or loads more by page index.
 */
package cn.dradaria.neoshare.homepage.mvp;

import cn.dradaria.neoshare.discovery.model.ILabel;

import java.util.ArrayList;

public class HomeContract {

    public interface View2 extends cn.dradaria.neoshare.presentation.Presenter<Presenter> {
        void showError(int pageIndex);
        void showLoading();
        void showLabels(ArrayList<ILabel> labels,int pageIndex);
    }

    public interface Presenter extends cn.dradaria.neoshare.presentation.PresenterView {
        void refresh();
        void loadMore(int pageIndex);
    }
}
