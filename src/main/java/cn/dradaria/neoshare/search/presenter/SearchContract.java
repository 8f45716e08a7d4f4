/*
 * Pairs a view that shows search results, hot results or their errors with a presenter that loads
 * the hot list and keyword pages. As written, ResultView extends Presenter and SearchPresenter
 * extends PresenterView.
 */
package cn.dradaria.neoshare.search.presenter;

import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface SearchContract{


    interface ResultView<T> extends Presenter<SearchPresenter>{
        void showSearchResults(List<T> data);
        void showSearchError();

        void showHotResults(List<T> hot);
        void showHotError();
    }

    interface SearchPresenter extends PresenterView{
        void loadHot();
        void searchPage(String keyword, int pageIndex, int pageSize);
    }

}
