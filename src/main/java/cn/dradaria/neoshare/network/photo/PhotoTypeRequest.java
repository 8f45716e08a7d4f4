/*
 * Reports a photo with a numeric reason type. The token, photo_id and type are sent to the report
 * URL, and SimpleCodeParser turns the reply into a string for the callback.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class PhotoTypeRequest extends ParamsRequest<String> {

    public PhotoTypeRequest(String tokenId, String photoId, int type, ResultCallback<String> callback) {
        super(ApiUrls.reportPhotoUrl(), callback);
        setTokenId(tokenId);
        addStringParam("photo_id", photoId);
        addIntParam("type", type);
        applyParams();
    }

    /**
     * Returning true for every key and value means this check lets any type value through, 0 or
     * negative included.
     */
    @Override
    protected boolean isValidIntParam(String key, int value) {
        return true;
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
