/*
 * Builds one album request object per call, starts it with execute() and returns it as a handle
 * the caller can keep for cancelling. Results reach the caller only through the ResultCallback
 * given to the request. No state is kept between calls.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.network.CommentRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.album.AlbumCommentListRequest;
import cn.dradaria.neoshare.network.request.album.AlbumCommentPostRequest;
import cn.dradaria.neoshare.network.request.album.AlbumDetailRequest;
import cn.dradaria.neoshare.network.request.album.AlbumStatusRequest;
import cn.dradaria.neoshare.network.request.album.RecommendedAlbumsRequest;

import java.util.List;

public class AlbumNetworkApi {

    /**
     * filter, page and pageSize go unchanged to RecommendedAlbumsRequest; the request is already
     * running when it is returned.
     */
    public ApiRequest<List<Album>> fetchAlbums(String filter, int page, int pageSize, ResultCallback<List<Album>> callback) {
        ApiRequest<List<Album>> request = new RecommendedAlbumsRequest(filter, page, pageSize, callback);
        request.execute();
        return request;
    }


    /**
     * Sends an AlbumDetailRequest for the user and album; the callback receives the wrapped
     * ApiResponse<AlbumDetail>.
     */
    public ApiRequest<ApiResponse<AlbumDetail>> fetchAlbumDetail(String userId, int albumId, ResultCallback<ApiResponse<AlbumDetail>> callback) {
        ApiRequest<ApiResponse<AlbumDetail>> request = new AlbumDetailRequest(userId, albumId, callback);
        request.execute();
        return request;
    }



    /**
     * Fetches a paged comment list for one album with AlbumCommentListRequest; page and pageSize
     * are not checked here.
     */
    public ApiRequest<List<NeoAlbumComment>> fetchAlbumComments(String userId, int albumId, int page, int pageSize, ResultCallback<List<NeoAlbumComment>> callback) {
        ApiRequest<List<NeoAlbumComment>> request = new AlbumCommentListRequest(userId, albumId, page, pageSize, callback);
        request.execute();
        return request;
    }

    public ApiRequest<ApiResponse<Integer>> createAlbum(String userId, int labelId,
                                                                         String name,
                                                                         String photoUrl, String intro, String labels, ResultCallback<ApiResponse<Integer>> callback) {
        // Builds an AlbumCommentPostRequest from the user, label id, name, photo URL, intro and
        // labels string; the callback receives an ApiResponse<Integer>.
        ApiRequest<ApiResponse<Integer>> request = new AlbumCommentPostRequest(userId, labelId, name, photoUrl, intro, labels, callback);
        request.execute();
        return request;
    }

    public ApiRequest<String> fetchAlbumInfo(String userId, int albumId, ResultCallback<String> callback) {
        // Sends a CommentRequest for the album and delivers its result as a String that this class
        // does not parse.
        ApiRequest<String> request = new CommentRequest(userId, albumId, callback);
        request.execute();
        return request;
    }


    public ApiRequest<ApiResponse<Integer>> deleteAlbum(String userId, int albumId, ResultCallback<ApiResponse<Integer>> callback) {
        // Sends an AlbumStatusRequest for the given user and album.
        ApiRequest<ApiResponse<Integer>> request = new AlbumStatusRequest(userId, albumId, callback);
        request.execute();
        return request;
    }
}
