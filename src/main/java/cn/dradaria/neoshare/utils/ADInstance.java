/*
 * Holds a single enum instance that attaches the ad SDK factory to a context, passing the app
 * version and the test-build flag, then fetches its ad manager and ad utilities.
 */
package cn.dradaria.neoshare.utils;

import android.content.Context;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.BuildConfig;

import com.zendalia.ssp.sdk.inf.AdInfFactory;

public enum ADInstance {
    INSTANCE;

    private boolean bInit = false;

    public void init(Context context) {
        AdInfFactory.getInstance().attach(context, ApiConfig.appVersion,
                BuildConfig.isTestBuild());
        AdInfFactory.getInstance().getAdManager();
        AdInfFactory.getInstance().getAdUtils();
    }
}
