/*
 * Builds the request that unfollows one user. The constructor sends the token as "tokenid" and the
 * target as "userid" to the cancel-follow URL. CodeXmlParser then turns the reply into the Integer
 * that the callback receives.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.CodeXmlParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class CancelFollowRequest extends ParamsRequest<Integer> {

    private static final String TAG = CancelFollowRequest.class.getSimpleName();

    public CancelFollowRequest(String token, String userId,
            ResultCallback<Integer> callback) {
        super(ApiUrls.cancelFollowUrl(), callback);
        addStringParam("tokenid", token);
        addStringParam("userid", userId);

        // applyParams is called only after both parameters have been added.
        applyParams();
        NeoLog.info(TAG, "CancelFollowUserRequest new = ");
    }

    @Override
    protected ResultParser<Integer> createParser() {
        return new CodeXmlParser();
    }
}
