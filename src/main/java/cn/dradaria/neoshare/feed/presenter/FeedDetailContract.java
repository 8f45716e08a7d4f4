/*
 * Pairs the two sides of a feed detail screen. The side the screen drives refreshes and pages
 * comments, sends, uploads, deletes and removes them, and loads the feed, its favorites and its
 * extras. The other side receives what to display: comment list changes, counts, a capped
 * favorites list with its total, the feed itself, and errors or toasts keyed by a result code
 * string.
 */
package cn.dradaria.neoshare.feed.presenter;

import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface FeedDetailContract {
    interface FeedDetailPresenterApi extends PresenterView {
        boolean refresh();

        boolean loadMoreComments();

        Comment getComment(int position);

        int getCommentCount();

        /**
         * The server-side comment total, which can differ from getCommentCount, the number of
         * comments held locally.
         */
        int getCommentTotal();

        void sendComment(Comment comment, boolean isUpdateList);

        void uploadComment(Comment comment, boolean isUpdateList);

        void deleteComment(String id, Comment comment);

        void removeComment(String commentId);

        void loadFeed(String feedId);

        void loadFavorites(String feedId);

        void loadFeedDetail(String feedId);
    }

    interface FeedDetailViewApi extends Presenter<FeedDetailPresenterApi> {
        void showCommentsUpdated();

        void showCommentCount(int count);

        void showLoadingMore();

        void showLoadFailed();

        void showToast(String code);

        void showCommentError(String code);

        void showError(String code);

        void showFeed(Feed feed);

        void showFavorites(List<User> users, int total);

        void showFeedFromCache(Feed feed);

        void showRefreshedFeed(Feed feed);

        void scrollToComment(int position);
    }
}
