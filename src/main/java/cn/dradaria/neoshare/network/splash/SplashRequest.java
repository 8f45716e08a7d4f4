/*
 * Requests splash-screen and advertisement data from flashPhotoWithAdUrl and passes the SplashInfo
 * built by SplashParser to the callback.
 */
package cn.dradaria.neoshare.network.splash;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.model.SplashInfo;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.splash.parser.SplashParser;

public class SplashRequest extends ParamsRequest<SplashInfo> {

    public SplashRequest(ResultCallback<SplashInfo> resultCallback) {
        super(ApiUrls.flashPhotoWithAdUrl(), resultCallback);
        // Both string parameters are added before applyParams, which the constructor calls last;
        // isAdv is sent as "1".
        addStringParam("splash_key", "SPLASH_KEY_PLACEHOLDER");
        addStringParam("isAdv", "1");
        applyParams();
    }

    @Override
    protected ResultParser<SplashInfo> createParser() {
        return new SplashParser();
    }

}
