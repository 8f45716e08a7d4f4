/*
 * Pairs the album list screen (AlbumListView, which receives albums and load errors) with its
 * loader (ListBaseView, implemented by AlbumListPresenter).
 */
package cn.dradaria.neoshare.album.presenter;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public interface AlbumListContract {

    interface AlbumListView extends Presenter<ListBaseView> {
        void showAlbums(List<Album> albumList);
        void appendAlbums(List<Album> albumList);
        void showLoadState(boolean isError);
    }

    interface ListBaseView extends PresenterView {
        /**
         * A lastId of -1 requests the first page. AlbumListPresenter replaces the list for that
         * page and appends for any other id.
         */
        void loadAlbums(int pageSize, int lastId);
    }
}
