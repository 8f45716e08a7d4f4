package cn.dradaria.neoshare.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.dradaria.neoshare.XApplication;

/**
 * The app's one handle on the WeChat SDK, registered with the app's WeChat id; login and sharing
 * send their requests through it.
 */
public enum WXApi {
    INSTANCE;

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;

    /** Creates the SDK handle and registers the app; the first request does it when this has not run. */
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
