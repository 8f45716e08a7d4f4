package cn.dradaria.neoshare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.componentsdk.pay.PayConstants;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The screen that WeChat opens with the result of a WeChat Pay payment (WeChat finds it by this
 * name). It hands the result code ("0" paid, "-1" failed, "-2" cancelled) to the pay component's
 * screen as the "pay_result_component" broadcast, and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, PayConstants.wxAppId);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent result = new Intent("pay_result_component");
            result.putExtra("ResultCode", String.valueOf(resp.errCode));
            sendBroadcast(result);
        }
        finish();
    }
}
