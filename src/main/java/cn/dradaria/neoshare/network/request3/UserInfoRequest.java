/*
 * Calls authenticateCheckUrl with no parameters, and ProfileInfoParser turns the reply into a
 * Counters object.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.ProfileInfoParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.Counters;

public class UserInfoRequest extends ParamsRequest<Counters> {

    public UserInfoRequest(ResultCallback<Counters> callback) {
        super(ApiUrls.authenticateCheckUrl, callback);

        // applyParams is still called with an empty parameter set, in the same construction order
        // as the other requests.
        applyParams();
    }

    @Override
    protected ResultParser<Counters> createParser() {
        return new ProfileInfoParser();
    }
}
