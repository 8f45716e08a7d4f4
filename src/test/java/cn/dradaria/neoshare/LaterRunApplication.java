package cn.dradaria.neoshare;

import cn.dradaria.neoshare.constants.BuildConfig;

/**
 * The tests' application (robolectric.properties): the app's own start, after which the screens
 * open as asked, as once the first-run consent is given. The SDK inits that follow the consent at
 * start (ads, Umeng, TuSdk) are not run here; a test of the start itself gives its application.
 */
public class LaterRunApplication extends XApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        BuildConfig.debugFlag = false;
    }
}
