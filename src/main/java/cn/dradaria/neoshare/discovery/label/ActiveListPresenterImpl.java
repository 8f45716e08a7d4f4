/*
 * Loads one page of posts for a fixed label through TagPostsWithGroupRequest and hands it to the
 * view, binding itself to that view on construction. Only one request is in flight at a time: each
 * loadPage cancels the previous one before starting the next.
 */
package cn.dradaria.neoshare.discovery.label;

import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.network.TagPostsWithGroupRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class ActiveListPresenterImpl implements ActiveListContract.ActiveListPresenter {

    private ActiveListContract.ActiveListView view;
    private int labelId = -1;
    private TagPostsWithGroupRequest request;

    public ActiveListPresenterImpl(ActiveListContract.ActiveListView view, int labelId) {
        this.view = view;
        view.setPresenter(this);
        this.labelId = labelId;
    }

    @Override
    public void loadPage(int type, final int page) {
        if (request != null) {
            request.cancel();
        }

        // The label id goes out as text, with 18 items asked for per page.
        request = new TagPostsWithGroupRequest(String.valueOf(labelId), page, 18, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                onPostsLoaded((List<PhotoItem>) data);
            }

            @Override
            public void onFail(NetworkException exception) {
                view.showError();
            }

            public void onPostsLoaded(List<PhotoItem> list) {
                // A null list is dropped without telling the view, so neither showTags nor
                // showError runs.
                if (list != null) {
                    // Page -1 marks a refresh, so the view replaces its list; any other page,
                    // including 0 or 1, is appended.
                    if (page == -1) {
                        view.showTags(list, true);
                    } else {
                        view.showTags(list, false);
                    }
                }
            }

        });
        request.execute();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdate() {
    }

}
