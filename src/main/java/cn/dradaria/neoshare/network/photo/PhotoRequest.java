/*
 * Adds a photo to the user's collection. The token goes through setTokenId, photo_id is added as a
 * string param, and SimpleCodeParser reads the reply into the string passed to the callback.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class PhotoRequest extends ParamsRequest<String> {
    public PhotoRequest(String tokenId, String photoId, ResultCallback<String> callback) {
        super(ApiUrls.addCollectionUrl(), callback);
        setTokenId(tokenId);
        addStringParam("photo_id", photoId);
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
