package cn.dradaria.neoshare.wxapi;

import cn.dradaria.neoshare.XApplication;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's one WeChat API (WeChat Open SDK), registered with the app's WeChat app id on first
 * use: install and API level checks, and the share, login and pay requests.
 */
public enum WXApi {
    INSTANCE;

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;

    public synchronized void init() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(XApplication.getContext(), WX_APP_ID, true);
            api.registerApp(WX_APP_ID);
        }
    }

    private IWXAPI api() {
        init();
        return api;
    }

    public boolean isWXAppInstalled() {
        return api().isWXAppInstalled();
    }

    public int getWXAppSupportAPI() {
        return api().getWXAppSupportAPI();
    }

    public boolean sendReq(BaseReq req) {
        return api().sendReq(req);
    }
}
