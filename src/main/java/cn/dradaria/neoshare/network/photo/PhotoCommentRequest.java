package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;
import cn.dradaria.neoshare.network.core.ResultCallback;

/**
 * Takes a photo out of the caller's stored photos (the store request's counterpart), parsed by
 * SimpleCodeParser into a String.
 */
public class PhotoCommentRequest extends ParamsRequest<String> {
    public PhotoCommentRequest(String tokenId, String photoId, ResultCallback<String> callback) {
        super(ApiUrls.cancelCollectionUrl(), callback);
        // The token is set before applyParams so it is sent.
        setTokenId(tokenId);
        addStringParam("photo_id", photoId);
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
