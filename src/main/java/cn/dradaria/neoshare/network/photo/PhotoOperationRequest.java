/*
 * Adds or removes a favorite on a photo. The add flag picks the URL, tokenid and photoid are sent
 * as params, and a ResultCodeParser reads the XML reply into a code string for the callback.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.parser.ResultCodeParser;

public class PhotoOperationRequest extends ParamsRequest<String> {
    public PhotoOperationRequest(boolean add, String tokenId, String photoId, ResultCallback<String> callback) {
        // true selects addFavoriteUrl and false selects cancelFavoriteUrl; the params are the same
        // for both.
        super(add ? ApiUrls.addFavoriteUrl() : ApiUrls.cancelFavoriteUrl(), callback);
        addStringParam("tokenid", tokenId);
        addStringParam("photoid", photoId);
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new ResultCodeParser();
    }
}
