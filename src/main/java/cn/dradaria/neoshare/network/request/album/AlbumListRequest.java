/*
 * Requests a list of albums without a token, parsed by AlbumListParser into a List<Album>. Both
 * filters are optional.
 */
package cn.dradaria.neoshare.network.request.album;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.service.parser.AlbumListParser;

import java.util.List;

public class AlbumListRequest extends ParamsRequest<List<Album>> {
    public AlbumListRequest(int typeId, int systemId, ResultCallback<List<Album>> resultListener) {
        super(ApiUrls.albumListUrl, resultListener);

        // -1 for either argument leaves that parameter out.
        if (typeId != -1) {
            addIntParam("album_type_id", typeId);
        }

        if (systemId != -1) {
            // systemId is sent under the name since_id.
            addIntParam("since_id", systemId);
        }

        applyParams();
    }

    @Override
    protected ResultParser<List<Album>> createParser() {
        return new AlbumListParser();
    }
}
