package cn.dradaria.componentsdk.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.componentsdk.constant.CallbackListener;
import cn.dradaria.neoshare.R;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The pay component's screen: shows the order and the ways to pay, asks the pay server for the
 * chosen way's order, starts Alipay, WeChat Pay or UnionPay with it, and checks the order with the
 * server when the pay app reports back. The result goes once to the caller's listener: 0 paid,
 * 106 being confirmed, 10005 closed unpaid.
 * <p>
 * The pay server's base is system property neoshare.pay.base, else neoshare.api.base, else this
 * machine's http://127.0.0.1:8090/.
 */
public class PayActivity extends BaseActivity {

    public static final String EXTRA_PAY_INFO = "pay_info";
    static final String ACTION_PAY_RESULT = "pay_result_component";

    static PayActivity instance;
    static Context appContext;
    static Handler handler;
    public static CallbackListener<String> pendingCallback;

    CallbackListener<String> callback;
    boolean resultDelivered;
    PayCountDownTimer countDownTimer;
    int selectedPosition;
    PayChannelAdapter channelAdapter;

    private HashMap<String, String> payInfo;
    private final List<PayChannel> channels = new ArrayList<>();
    private PayResultReceiver resultReceiver;
    private ProgressDialog requestDialog;
    private PayDialog checkingDialog;
    private boolean requesting;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        handler = new PayResultHandler();
        callback = pendingCallback;
        pendingCallback = null;
        payInfo = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_PAY_INFO);
        if (payInfo == null) {
            payInfo = new HashMap<>();
        }
        channels.add(new PayChannel("alipay", "支付宝", "支付宝安全支付", Color.rgb(0x1B, 0x8C, 0xE0)));
        channels.add(new PayChannel("wxpay", "微信支付", "微信安全支付", Color.rgb(0x2A, 0xAE, 0x44)));
        channels.add(new PayChannel("unionpay", "银联支付", "银行卡支付", Color.rgb(0xD9, 0x3A, 0x2B)));
        setContentView(buildContent());
        resultReceiver = new PayResultReceiver(this);
        registerReceiver(resultReceiver, new IntentFilter(ACTION_PAY_RESULT));
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView product = new TextView(this);
        product.setTextColor(Color.BLACK);
        product.setTextSize(18);
        product.setPadding(24, 24, 24, 8);
        product.setText(payInfo.get("product_name"));
        root.addView(product);
        TextView amount = new TextView(this);
        amount.setTextColor(Color.BLACK);
        amount.setPadding(24, 8, 24, 24);
        amount.setText("¥" + payInfo.get("amount"));
        root.addView(amount);
        ListView list = new ListView(this);
        channelAdapter = new PayChannelAdapter(this, channels);
        list.setAdapter(channelAdapter);
        list.setOnItemClickListener(new PayItemClickListener(this));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button pay = new Button(this);
        pay.setText("立即支付");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOrder();
            }
        });
        root.addView(pay);
        return root;
    }

    static String serverUrl(String path) {
        String base = System.getProperty("neoshare.pay.base", System.getProperty("neoshare.api.base", "http://127.0.0.1:8090/"));
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    /** Asks the pay server for the order of the chosen way to pay. */
    void requestOrder() {
        if (requesting || ClickThrottle.isFastClick()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastHelper.showToast("网络不给力，请查看网络设置", Toast.LENGTH_SHORT, appContext);
            return;
        }
        PayChannel channel = channels.get(selectedPosition);
        HashMap<String, String> params = new HashMap<>(payInfo);
        params.put("channel", channel.type);
        BaseRequest<?> listener;
        if ("wxpay".equals(channel.type)) {
            listener = new WxPayCallback(this);
        } else if ("unionpay".equals(channel.type)) {
            listener = new UnionPayCallback(this);
        } else {
            listener = new AliPayCallback(this);
        }
        requesting = true;
        requestDialog = ProgressDialog.show(this, null, "正在创建订单");
        new PayTask2(appContext, serverUrl("pay/order"), params, "wxpay".equals(channel.type), listener).start();
    }

    void onRequestFinished() {
        requesting = false;
        if (requestDialog != null) {
            requestDialog.dismiss();
            requestDialog = null;
        }
    }

    void startAliPay(String orderInfo) {
        new Thread(new PayRunnable(this, orderInfo)).start();
    }

    void startWxPay(JSONObject order) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, PayConstants.wxAppId);
        if (!api.isWXAppInstalled()) {
            ToastHelper.showToast("未安装微信", Toast.LENGTH_SHORT, appContext);
            return;
        }
        PayReq req = new PayReq();
        req.appId = order.optString("appid");
        req.partnerId = order.optString("partnerid");
        req.prepayId = order.optString("prepayid");
        req.packageValue = order.optString("package");
        req.nonceStr = order.optString("noncestr");
        req.timeStamp = order.optString("timestamp");
        req.sign = order.optString("sign");
        api.sendReq(req);
    }

    void startUnionPay(String tn) {
        if (UPPayAssistEx.startPay(this, null, null, tn, "00") != UPPayAssistEx.PLUGIN_VALID) {
            ToastHelper.showToast("支付失败", Toast.LENGTH_SHORT, appContext);
        }
    }

    void showCheckingDialog(String message) {
        if (checkingDialog == null) {
            checkingDialog = new PayDialog(this);
        }
        checkingDialog.setMessage(message);
        checkingDialog.show();
    }

    /** The countdown after a pay app's success ends: ask the server whether the order is paid. */
    @Override
    public void onTimerFinish() {
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", payInfo.get("app_id"));
        params.put("cp_order_id", payInfo.get("cp_order_id"));
        new PayTask2(appContext, serverUrl("pay/verify"), params, false, new VerifyOrderCallback(this)).start();
    }

    void onVerifyFinished() {
        if (checkingDialog != null) {
            checkingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        LinearLayout content = new LinearLayout(this);
        content.setGravity(Gravity.CENTER);
        content.setPadding(24, 24, 24, 24);
        TextView message = new TextView(this);
        message.setText("确定放弃本次支付吗？");
        content.addView(message);
        Button left = new Button(this);
        left.setId(R.id.confirm_left);
        left.setText("放弃");
        content.addView(left);
        Button right = new Button(this);
        right.setId(R.id.confirm_right);
        right.setText("继续支付");
        content.addView(right);
        DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(content))
                .setOnClickListener(new PayDialogClickListener(this))
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(resultReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        PayResultNotifier.notifyResult(callback, 10005, "支付未完成", appContext);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
