/*
 * Requests recommended albums from a URL built from ApiConfig's base address. The response is
 * parsed by AlbumListParser into a List<Album>.
 */
package cn.dradaria.neoshare.network.request.album;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.service.parser.AlbumListParser;

import java.util.List;

public class RecommendedAlbumsRequest extends ParamsRequest<List<Album>> {

    /**
     * Evaluated once, when the class is initialised, so a later change to ApiConfig.getApiUrl()
     * does not reach this constant.
     */
    public static final String RECOMMEND_ALBUMS_URL = ApiConfig.getApiUrl() + "album/recommend_albums.action";

    public RecommendedAlbumsRequest(String token, int befor, int pageSize, ResultCallback<List<Album>> resultCallback) {
        super(RECOMMEND_ALBUMS_URL, resultCallback);

        setTokenId(token);

        // The token is given both through setTokenId and as an explicit token_id parameter.
        addStringParam("token_id", token);
        // The befor argument is sent as album_id.
        addIntParam("album_id", befor);

        // pageSize is sent under album_type_id and left out when it is -1.
        if (pageSize != -1) {
            addIntParam("album_type_id", pageSize);
        }

        applyParams();
    }

    @Override
    protected ResultParser<List<Album>> createParser() {
        return new AlbumListParser();
    }

}
