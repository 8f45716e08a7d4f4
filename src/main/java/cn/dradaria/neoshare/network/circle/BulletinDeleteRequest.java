/*
 * Asks for one bulletin in a circle to be deleted, using a fixed endpoint under
 * ApiConfig.getApiUrl(). The String result comes from SimpleCodeParser, which the base
 * ParamsRequest obtains through createParser.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class BulletinDeleteRequest extends ParamsRequest<String> {

    private static final String deleteBulletinUrl = ApiConfig.getApiUrl()
            + "circle/bulletin/delete_bulletin.action";

    public BulletinDeleteRequest(final String authentication, final String circleId,
                                 final String bulletinId, final ResultCallback<String> callback) {
        super(deleteBulletinUrl, callback);
        // The caller's authentication value is sent as the token id, in place of the token stored
        // in AccountPrefs.
        setTokenId(authentication); //token_id
        addStringParam("circle_id", circleId);
        addStringParam("bulletin_id", bulletinId);
        // Called last, after every parameter has been added, as in the other ParamsRequest
        // subclasses here.
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
