/*
 * Requests an anonymous access and secret key pair for this device, sending only the device id and
 * returning the map built by AnonymousKeyParser.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser.AnonymousKeyParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.Map;

public class DeviceIdRequest extends ParamsRequest<Map<String, String>> {

    public DeviceIdRequest(ResultCallback<Map<String,String>> callback){
        super(ApiUrls.anonymousKeyUrl(), callback);
        // The parameter is added before applyParams, which is the constructor's final step.
        addStringParam("device_id", CommonUtils.getDeviceId2());
        applyParams();
    }

    @Override
    protected ResultParser<Map<String, String>> createParser() {
        return new AnonymousKeyParser();
    }
}
