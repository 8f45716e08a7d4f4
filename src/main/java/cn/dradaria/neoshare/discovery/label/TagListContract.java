/*
 * Declares the contract between a tag's post list screen and its presenter: the view shows pages
 * as a refresh or an append, removes a deleted feed by id, or shows an error, and the presenter
 * loads a page by number.
 */
package cn.dradaria.neoshare.discovery.label;

import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class TagListContract {
    interface TagListView extends Presenter<TagListPresenter> {
        void showTags(List<PhotoItem> tags, boolean isRefresh);

        void removeFeed(String feedId);

        void showError();
    }

    interface TagListPresenter extends PresenterView {
        void loadPage(int page);
    }
}
