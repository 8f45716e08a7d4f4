/*
 * Builds the request for one page of an album's comments. It sends the token, the album id, an
 * optional since_id cursor and the page size, and gives the response to AlbumCommentParser, whose
 * list of NeoAlbumComment becomes the callback result.
 */
package cn.dradaria.neoshare.network.request.album;

import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.album.parser.AlbumCommentParser;

import java.util.List;

public class AlbumCommentListRequest extends ParamsRequest<List<NeoAlbumComment>> {
    public AlbumCommentListRequest(String token, int albumId, int sinceId, int pageSize,
            ResultCallback<List<NeoAlbumComment>> resultListener) {
        super(ApiUrls.albumCommentListUrl(), resultListener);

        setTokenId(token);

        addIntParam("id", albumId);

        // -1 means no cursor: since_id is left out of the request entirely rather than sent as -1.
        if (sinceId != -1) {
            addIntParam("since_id", sinceId);
        }

        addIntParam("page_size", pageSize);

        // Called only after every parameter has been added.
        applyParams();
    }

    @Override
    protected ResultParser createParser() {
        return new AlbumCommentParser();
    }

}
