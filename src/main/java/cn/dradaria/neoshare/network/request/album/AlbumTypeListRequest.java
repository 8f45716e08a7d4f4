/*
 * Requests the list of album types with no parameters and no token. An AlbumTypeList instance
 * serves as the parser and produces the List<AlbumType> result.
 */
package cn.dradaria.neoshare.network.request.album;

import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.album.model.AlbumTypeList;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class AlbumTypeListRequest extends ParamsRequest<List<AlbumType>> {
    public AlbumTypeListRequest(ResultCallback<List<AlbumType>> resultListener) {
        super(ApiUrls.albumTypeListUrl, resultListener);
        // Still called with nothing added, the same as in the requests that do add parameters.
        applyParams();
    }

    @Override
    protected ResultParser<List<AlbumType>> createParser() {
        return new AlbumTypeList();
    }
}
