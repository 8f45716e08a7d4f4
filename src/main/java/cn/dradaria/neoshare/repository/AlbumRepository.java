/*
 * Exposes album network calls as cancellable requests with DataCallback results. Each method wraps
 * the caller's DataCallback in an AlbumResultCallback and passes that wrapper as the
 * ResultCallback to an AlbumNetworkApi call. It stores the returned request on the wrapper with
 * setRequest and hands the wrapper back, so callers cancel through the wrapper and never see the
 * raw request. The single enum constant Instance holds the one AlbumNetworkApi that all methods
 * share.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public enum AlbumRepository {
    Instance;

    private AlbumNetworkApi mRemoteDataSource = new AlbumNetworkApi();

    public CancelableRequest getRecommendAlbumList(String token, int page, int pageSize,
                                                   DataCallback<List<Album>> callback) {
        AlbumResultCallback<List<Album>> resultCallback =
                new AlbumResultCallback<List<Album>>(callback);
        // fetchAlbums is called first and its returned request is then attached to the wrapper;
        // token, page and pageSize pass through unchanged.
        resultCallback.setRequest(mRemoteDataSource.fetchAlbums(token, page, pageSize, resultCallback));
        return resultCallback;
    }

    public CancelableRequest getAlbumDetailInfo(String token, int albumId,
                                                DataCallback<ApiResponse<AlbumDetail>> callback) {
        AlbumResultCallback<ApiResponse<AlbumDetail>> resultCallback =
                new AlbumResultCallback<ApiResponse<AlbumDetail>>(callback);
        // Unlike the list calls, the callback here receives the whole ApiResponse rather than
        // unwrapped data.
        resultCallback.setRequest(mRemoteDataSource.fetchAlbumDetail(token, albumId, resultCallback));
        return resultCallback;
    }

    public CancelableRequest getAlbumComments(String token, int albumId, int page,
                                              int pageSize, DataCallback<List<NeoAlbumComment>> callback) {
        AlbumResultCallback<List<NeoAlbumComment>> resultCallback =
                new AlbumResultCallback<List<NeoAlbumComment>>(callback);
        resultCallback.setRequest(mRemoteDataSource.fetchAlbumComments(
                token, albumId, page, pageSize, resultCallback));
        return resultCallback;
    }

    public CancelableRequest sendAlbumComment(String token, int albumId, String requestId, String content,
                                              String replyUserIds, String extra, DataCallback<ApiResponse<Integer>> callback) {
        AlbumResultCallback<ApiResponse<Integer>> resultCallback =
                new AlbumResultCallback<ApiResponse<Integer>>(callback);
        // The comment is sent through createAlbum with albumId, requestId, content, replyUserIds
        // and extra in that order; the callback gets an ApiResponse holding an Integer.
        resultCallback.setRequest(mRemoteDataSource.createAlbum(
                token, albumId, requestId, content, replyUserIds, extra, resultCallback));
        return resultCallback;
    }

    public CancelableRequest deleteAlbumComment(String token, int comment_id,
                                                DataCallback<String> callback) {
        AlbumResultCallback<String> resultCallback =
                new AlbumResultCallback<String>(callback);
        // Deletion goes through fetchAlbumInfo with comment_id, and the result arrives as a
        // String.
        resultCallback.setRequest(mRemoteDataSource.fetchAlbumInfo(
                token, comment_id, resultCallback));
        return resultCallback;
    }

    public CancelableRequest getAlbumCommentCount(String token,  int album_id,
                                                  DataCallback<ApiResponse<Integer>> callback) {
        AlbumResultCallback<ApiResponse<Integer>> resultCallback =
                new AlbumResultCallback<ApiResponse<Integer>>(callback);
        // The count is requested through deleteAlbum with album_id, and the Integer arrives
        // wrapped in an ApiResponse.
        resultCallback.setRequest(mRemoteDataSource.deleteAlbum(
                token, album_id, resultCallback));
        return resultCallback;
    }

    /**
     * Adapts network results to the DataCallback passed to RequestCallback: success goes to
     * notifySuccess and failure to onFailure.
     */
    private class AlbumResultCallback<T> extends RequestCallback<T> implements
            ResultCallback<T> {
        AlbumResultCallback(DataCallback<T> dataCallback) {
            super(dataCallback);
        }

        @Override
        public void onSuccess(T response) {
            notifySuccess(response);
        }

        @Override
        public void onFail(NetworkException exception) {
            onFailure(exception);
        }
    }
}
