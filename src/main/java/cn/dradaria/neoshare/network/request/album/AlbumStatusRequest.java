/*
 * Posts an album id with the token to ApiUrls.albumCommentCountUrl(). CertificationParser gives
 * the callback the integer from the reply, or the error code and message when that integer is
 * missing.
 */
package cn.dradaria.neoshare.network.request.album;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.album.parser.CertificationParser;

public class AlbumStatusRequest extends ParamsRequest<ApiResponse<Integer>> {
    public AlbumStatusRequest(String token, int id, ResultCallback<ApiResponse<Integer>> resultListener) {
        super(ApiUrls.albumCommentCountUrl(), resultListener);

        setTokenId(token);

        addIntParam("album_id", id);

        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<Integer>> createParser() {
        return new CertificationParser();
    }

}
