/*
 * Posts the session token and a phoneNums string to the contacts-info endpoint, and parses the
 * reply with FollowerListParser into a list of User.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.FollowerListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class FindUsersByPhoneRequest extends ParamsRequest<List<User>> {
    public FindUsersByPhoneRequest(String tokenId, String phoneNums,
            ResultCallback<List<User>> callback) {
        super(ApiUrls.contactionsInfoUrl(), callback);
        setTokenId(tokenId);
        // phoneNums is sent as one string value exactly as given, so any joining of several
        // numbers must be done by the caller.
        addStringParam("phoneNums", phoneNums);
        applyParams();
    }

    @Override
    protected ResultParser<List<User>> createParser() {
        return new FollowerListParser();
    }

}
