/*
 * Pairs the waterfall presenter and view: loadPosts is answered by onPostsLoaded or onRequestError
 * with the same request code, updateCursor moves the paging position, and onPostDeleted reports
 * deletions broadcast from elsewhere.
 */
package cn.dradaria.neoshare.contest.presenter;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class WaterfallContract {
    public interface WaterfallPresenter extends PresenterView {
        public void loadPosts(String requestCode);

        public void updateCursor(List<SimplePost> posts);
    }

    public interface WaterfallView extends Presenter<WaterfallPresenter> {
        public void onPostsLoaded(List<SimplePost> posts, String requestCode);

        public void onRequestError(String errorCode, String requestCode);

        public void onPostDeleted(String feedId);
    }
}
