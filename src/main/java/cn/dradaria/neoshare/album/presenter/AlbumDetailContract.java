/*
 * Declares the contract between the album detail screen and its presenter. The roles are inverted
 * relative to the names: AlbumDetailView extends Presenter<BaseView> and carries every display
 * callback, while BaseView is an empty PresenterView. AlbumPresenter implements BaseView and
 * drives an AlbumDetailView.
 */
package cn.dradaria.neoshare.album.presenter;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface AlbumDetailContract {

    interface BaseView extends PresenterView {

    }

    interface AlbumDetailView extends Presenter<BaseView> {
        void showLoading();
        void showCommentCount(int count);
        void showError(String hint);
        void showAlbumDetail(AlbumDetail detail);
        void showComment(NeoAlbumComment comment, boolean showSoftKeyBoard);
        void showRefreshedComments(List<NeoAlbumComment> comments);
        void showMoreComments(List<NeoAlbumComment> comments);
        /**
         * requestId is the client-generated id the comment was shown under. commentId is the id
         * returned by the server.
         */
        void showCommentSent(String requestId, int commentId);
        void showCommentFailed(String requestId, String hint);
        void showRecommendAlbums(List<Album> albums);
        void showDetailError();
        void showDetailDeleted();
        void showCommentsError();
        void showMoreCommentsError();

        void updateLikeState(String feedId, boolean isLiked);
        /**
         * AlbumPresenter uses this lookup after a photo upload confirms, to recover the pending
         * comment by its request id.
         */
        NeoAlbumComment findComment(String requestId);

        void onCommentDeleted(NeoAlbumComment comment);
    }
}
