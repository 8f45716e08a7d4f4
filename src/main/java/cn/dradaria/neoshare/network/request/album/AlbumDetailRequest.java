/*
 * Fetches one album's detail by id with the caller's token. AlbumDetailParser fills an AlbumDetail
 * and wraps it in an ApiResponse for the callback.
 */
package cn.dradaria.neoshare.network.request.album;

import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.album.parser.AlbumDetailParser;

public class AlbumDetailRequest extends ParamsRequest<ApiResponse<AlbumDetail>> {
    public AlbumDetailRequest(String token, int albumId, ResultCallback<ApiResponse<AlbumDetail>> resultListener) {
        super(ApiUrls.albumUrl(), resultListener);

        setTokenId(token);

        // The album id is the only parameter besides the token.
        addIntParam("id", albumId);

        applyParams();
    }

    @Override
    protected ResultParser createParser() {
        return new AlbumDetailParser();
    }
}
