/*
 * Reposts a photo. The token, the picture URL as "status", photo_id, an int repost_sina target and
 * the Sina access token go to the repost URL. SimpleCodeParser turns the reply into a String.
 */
package cn.dradaria.neoshare.network.share;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class SinaRepostRequest extends ParamsRequest<String> { 

    public SinaRepostRequest(String tokenId, String picUrl, String photoId, int target,
            String sinaToken, ResultCallback<String> callback) {
        super(ApiUrls.repostPhotoUrl(), callback);
        setTokenId(tokenId);
        addStringParam("status", picUrl);
        addStringParam("photo_id", photoId);
        // target is sent as given, with no check of its value here.
        addIntParam("repost_sina", target);
        addStringParam("access_token", sinaToken);
        applyParams();
    }
    
    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
    
}
