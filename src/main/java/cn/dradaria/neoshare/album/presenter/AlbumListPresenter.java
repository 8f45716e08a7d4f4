/*
 * Loads pages of albums into an AlbumListView, keeping at most one request in flight. Each
 * loadAlbums call cancels the pending request before starting a new one, and onUpdate cancels it
 * as well. A lastAlbumId of -1 marks the first page, which replaces the shown list. Any other id
 * appends to the list.
 */
package cn.dradaria.neoshare.album.presenter;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.album.AlbumListRequest;

import java.util.List;

public class AlbumListPresenter implements AlbumListContract.ListBaseView {
    private AlbumListContract.AlbumListView view;
    private AlbumListRequest request;
    public AlbumListPresenter(AlbumListContract.AlbumListView albumListView) {
        view = albumListView;
    }
    @Override
    public void loadAlbums(int pageSize, final int lastAlbumId) {
        // Cancelling the previous request leaves only the latest page request live.
        if (request != null) {
            request.cancel();
        }

        request = new AlbumListRequest(pageSize, lastAlbumId, new ResultCallback<List<Album>>() {
            @Override
            public void onSuccess(List<Album> result) {
                onAlbumsLoaded(result);
            }

            public void onAlbumsLoaded(List<Album> albumList) {
                if (lastAlbumId == -1) {
                    view.showAlbums(albumList);
                } else {
                    view.appendAlbums(albumList);
                }

            }

            @Override
            public void onFail(NetworkException networkException) {
                // Passes true only for a failed first page. For example, a failure with
                // lastAlbumId 42 passes false.
                view.showLoadState(lastAlbumId == -1);
            }
        });
        request.execute();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        if (request != null) {
            request.cancel();
        }
    }

}
