/*
 * Shows which phone, email, Weibo, QQ and Weixin accounts are tied to the signed-in account, and
 * lets the user bind, change or remove each one. onCreate registers a "bind_mobile" receiver and
 * calls loadBindInfo, which fetches a bind record through CircleService and stores it in
 * accountBindInfo. It then posts ACCOUNT_BIND_USER_INFO so the handler can fetch third-party
 * relations from the account client and redraw every row through showBindInfo. Network callbacks
 * never draw anything themselves; they post message codes to ActivityHandler, which was created on
 * the main thread in onCreate and holds the activity only weakly. Binding runs third-party login,
 * then a server pre-check, then bindThirdPartAccount, then a redraw; removal calls
 * unbindThirdPartAccount and then redraws.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.accountsdk.callback.AccountCallback;
import cn.dradaria.accountsdk.callback.response.AccountResponse;
import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.AccountInfoParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so all five row buttons go through onClick, which tells
 * them apart by view id.
 */
public class AccountBindActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Secondary labels under each row. showBindInfo fills them with a masked phone or email, a
     * hint string, or a third-party nickname.
     */
    private TextView qqText;
    private TextView weixinText;
    private TextView weiboText;
    private TextView phoneText;
    private TextView emailText;
    private boolean hasBinding = false;

    /**
     * When a "bind_mobile" broadcast arrives, the small spinner is shown and the full two-stage
     * load runs again, so the rows pick up the new binding from the server.
     */
    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("bind_mobile".equals(intent.getAction())) {
                showProgress();
                loadBindInfo();
            }
        }
    };

    /**
     * Forwards the results of third-party login screens started during binding. One request code
     * goes to LoginManager and another goes to ShareHelper's SSO handler; any other code is only
     * logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.info("QQLogin", "onActivityResult = " + requestCode);
        switch (requestCode) {
            case 11101:
                LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
            case 32973:
                // The result is dropped when there is no ShareHelper instance or it has no SSO
                // handler, so the callback is never invoked on null.
                if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getSsoHandler() != null) {
                    ShareHelper.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages and in-flight callbacks do not
     * keep a destroyed activity alive. Every view update in this screen goes through handleMessage
     * on the thread that created the handler.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<AccountBindActivity> activityRef;

        private ActivityHandler(AccountBindActivity activity) {
            activityRef = new WeakReference<AccountBindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been garbage-collected, every message is ignored.
            if (null == activityRef || activityRef.get() == null) {
                return;
            }
            final AccountBindActivity activity = activityRef.get();
            switch (msg.what) {
            // Second stage of loading, posted by loadBindInfo after it has stored accountBindInfo.
            // It asks the account client for the third-party relations of the current access key
            // and merges them into that record.
            case ACCOUNT_BIND_USER_INFO:
                try {
                    XApplication
                            .getAccountFullClient()
                            .getThirdPartBindInfo(LoginHelper
                                            .getAccessKey(XApplication
                                                    .getContext()),
                             new AccountCallback() {

                                        @Override
                                        public void onComplete(
                                                Object response) {
                                            AccountResponse response2 = (AccountResponse) response;
                                            AppLog.info("AccountBindActivity",
                                                            "getThirdPartBindInfo code= "
                                                                    + (response2 != null ? response2
                                                                            .getCode() : null));
                                            // Only a non-null response with code 0 counts as
                                            // success. Anything else posts
                                            // WEIBO_BIND_INFO_ERROR_ORVISE, which shares the error
                                            // branch with ACCOUNT_BIND_USER_INFO_ERROR.
                                            if (response2 != null
                                                    && response2
                                                            .getCode() == 0) {
                                                JSONArray relations = (JSONArray) response2
                                                        .getValue("relations");
                                                // A successful response without a "relations" value
                                                // is treated the same as a failed request.
                                                if (relations == null) {
                                                    activity.handler
                                                            .sendEmptyMessage(WEIBO_BIND_INFO_ERROR_ORVISE);
                                                } else {
                                                    AppLog.info("AccountBindActivity",
                                                                    "getThirdPartBindInfo relations= "
                                                                            + relations);
                                                    // An empty record is created if none exists yet, so
                                                    // the relations can still be recorded.
                                                    if (null == activity.accountBindInfo) {
                                                        activity.accountBindInfo = new AccountBindInfo();
                                                    }
                                                    for (int i = 0; i < relations
                                                            .length(); i++) {
                                                        // Each element is parsed inside its own try, so a
                                                        // malformed entry is logged and skipped while the
                                                        // rest of the array is still processed.
                                                        try {
                                                            JSONObject obj = relations
                                                                    .getJSONObject(i);
                                                            // Defaults of -1 mean that an entry without a status
                                                            // counts as unbound, and an entry without an
                                                            // account_type matches none of the branches below.
                                                            int accountType = obj
                                                                    .optInt("account_type",
                                                                            -1);
                                                            int status = obj
                                                                    .optInt("status",
                                                                            -1);
                                                            String nickname = obj
                                                                    .optString("nickname");
                                                            // Only a positive status marks a binding, and
                                                            // unbound entries are skipped. This loop therefore
                                                            // only adds bindings and never clears them. For
                                                            // example,
                                                            // {"account_type":2,"status":1,"nickname":"n"} leads
                                                            // to setWeixinBound and setWeixinName("n").
                                                            boolean isBind = (status > 0);
                                                            if (!isBind) {
                                                                continue;
                                                            }
                                                            // account_type: 0 = QQ, 1 = Weibo, 2 = Weixin
                                                            if (accountType == 0) {
                                                                activity.accountBindInfo
                                                                        .setQqBound();
                                                                activity.accountBindInfo
                                                                        .setQqName(nickname);
                                                            } else if (accountType == 1) {
                                                                activity.accountBindInfo
                                                                        .setWeiboBound();
                                                                activity.accountBindInfo
                                                                        .setWeiboName(nickname);
                                                            } else if (accountType == 2) {
                                                                activity.accountBindInfo
                                                                        .setWeixinBound();
                                                                activity.accountBindInfo
                                                                        .setWeixinName(nickname);
                                                            }
                                                        } catch (JSONException e) {
                                                            AppLog.info("AccountBindActivity",
                                                                            "setThirdpartAccountInfo exception = "
                                                                                    + e.getMessage());
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                    // Posted after the loop has finished, so the rows
                                                    // are drawn once with all relations merged.
                                                    activity.handler
                                                            .sendEmptyMessage(ACCOUNT_BIND_INFO_EVENT_END);
                                                }
                                            } else {
                                                activity.handler
                                                        .sendEmptyMessage(WEIBO_BIND_INFO_ERROR_ORVISE);
                                            }
                                        }
                                    });
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                }
                break;
            // Shows a simple dialog whose button does nothing. The isFinishing check keeps a
            // dialog from being attached to a window that is being torn down.
            case ACCOUNT_BIND_SHOW_DIALOG:
                if (!activity.isFinishing()) {
                    activity.hideProgress();
                    DialogUtils.showSimpleDialog(activity,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                }
                break;
            case ACCOUNT_BIND_INFO_EVENT_END:
                // Hides the full-screen loading view and then draws the rows from the merged
                // record.
                activity.loadingView.hideLoading();
                activity.showBindInfo();
                break;
            // The loading view switches to its error state only while the rows have never been
            // shown (bindRoot is still GONE). After an earlier successful draw, the old rows stay
            // on screen and only the spinner is hidden.
            case ACCOUNT_BIND_USER_INFO_ERROR:
            case WEIBO_BIND_INFO_ERROR_ORVISE:
                if (activity.bindRoot.getVisibility() == View.GONE) {
                    activity.loadingView.showError();
                }
                activity.hideProgress();
                break;
            case PROGRESS_HIDE_EVENT:
                activity.hideProgress();
                break;
            // Opens IdVerifyActivity with bindType 1 for the phone, passing the current bind
            // bitmask, phone and email. onBindAction only posts this after checking that
            // accountBindInfo is non-null.
            case BIND_MOBILE_ID_VERIFY:
                Intent idverify = new Intent(activity, IdVerifyActivity.class);
                idverify.putExtra("bindInfoCode", activity.accountBindInfo.getBindInfoCode());
                idverify.putExtra("bindType", 1);
                idverify.putExtra("phone", activity.accountBindInfo.getPhone());
                idverify.putExtra("email", activity.accountBindInfo.getEmail());
                activity.startActivity(idverify);
                break;
            case BIND_EMAIL_ID_VERIFY:
                // Same as the phone case, but with bindType 2 to verify identity before changing
                // or adding an email.
                Intent idverify2 = new Intent(activity, IdVerifyActivity.class);
                idverify2.putExtra("bindInfoCode", activity.accountBindInfo.getBindInfoCode());
                idverify2.putExtra("bindType", 2);
                idverify2.putExtra("phone", activity.accountBindInfo.getPhone());
                idverify2.putExtra("email", activity.accountBindInfo.getEmail());
                activity.startActivity(idverify2);
                break;
            // arg1 carries the server code and obj carries the text. For code 2122 the text is
            // shown in a dialog, for code 1000 the generic failure toast is shown, and otherwise
            // the server text is toasted, or operate_fail when it is empty. The sendEmptyMessage
            // calls in the pre-check arrive with arg1 0 and obj null, so they end in the last
            // branch and show operate_fail.
            case BIND_ERROR_TOAST:
                activity.hideProgress();
                int code = msg.arg1;
                Resources r = XApplication.getXResource();
                if (2122 == code) {
                    if (!activity.isFinishing()) {
                        DialogUtils.showDialog(activity,
                                r.getString(R.string.bind_error),
                                (String) msg.obj, r
                                        .getString(R.string.i_know2),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            View v) {

                                    }
                                });
                    }
                } else if (1000 == code) {
                    ToastUtil.show(R.string.operate_fail);
                } else {
                    String str = TextUtils.isEmpty((String) msg.obj) ? r
                            .getString(R.string.operate_fail) : (String) msg.obj;
                    ToastUtil.showText(str);
                }
                break;
            // Failure path for unbinding. It has no dialog branch and hides no spinner, because
            // the unbind path in onBindAction never shows one.
            case UNBIND_ERROR_TOAST:
                if (1000 == msg.arg1) {
                    ToastUtil.show(R.string.operate_fail);
                } else {
                    String str = TextUtils.isEmpty((String) msg.obj) ? XApplication.getXResource()
                            .getString(R.string.operate_fail) : (String) msg.obj;
                    ToastUtil.showText(str);
                }
                break;
            case PROGRESS_SHOW_EVENT:
                activity.showProgress();
                break;
            // No dialog is shown here. obj is the AccessInfo that the pre-check cleared with code
            // 0, and this branch calls bindThirdPartAccount with it directly. Nothing runs if the
            // bind record has not been loaded yet.
            case THIRD_PART_BIND_COMFIRM_DIALOG:
                final AccessInfo info = (AccessInfo) msg.obj;
                if (null != activity.accountBindInfo) {
                    activity.showProgress();
                    final String unionid;
                    final String openid;
                    final String platformName;
                    final int type;
                    // Maps the login platform string to the server's account type numbering, which
                    // is the same numbering used in the relations array. An unrecognised platform
                    // falls back to type 0 with an empty platformName. platformName is used only
                    // to format the 2122 message.
                    if (info.getPlatform().equals("sina_weibo")) {
                        type = 1;
                        platformName = activity.getString(R.string.sina_weibo);
                        unionid = info.getUnionId();
                        openid = info.getOpenId();
                    } else if (info.getPlatform().equals("wechat")) {
                        type = 2;
                        unionid = info.getUnionId();
                        openid = info.getOpenId();
                        platformName = activity.getString(R.string.weixin_friends);
                    } else if (info.getPlatform().equals("qq")) {
                        type = 0;
                        unionid = info.getUnionId();
                        openid = info.getOpenId();
                        platformName = activity.getString(R.string.qq_account1);
                    } else {
                        type = 0;
                        unionid = info.getUnionId();
                        openid = info.getOpenId();
                        platformName = "";
                    }
                    AppLog.info("AccountBindActivity", "bind nickname = "
                                    + info.getNickname());
                    AppLog.info("AccountBindActivity", "bind UserImageUrl = "
                                    + info.getUserImageUrl());
                    AppLog.info("AccountBindActivity", "bind openid = "
                                    + openid);
                    // The access token and access key are logged as "***" when present, so only
                    // their presence appears in the log.
                    AppLog.info("AccountBindActivity", "bind accessToken = "
                                    + (TextUtils.isEmpty(info.getAccessToken()) ? "" : "***"));
                    AppLog.info("AccountBindActivity", "bind unionid = "
                                    + unionid);
                    AppLog.info(
                                    "AccountBindActivity",
                                    "bind accessKey = "
                                            + (TextUtils.isEmpty(LoginHelper
                                                    .getAccessKey(XApplication
                                                            .getContext())) ? "" : "***"));
                    AppLog.info("AccountBindActivity", "bind type = "
                                    + type);
                    XApplication
                            .getAccountFullClient()
                            .bindThirdPartAccount(info.getNickname(),
                                    info.getUserImageUrl(),
                                    openid,
                                    info.getAccessToken(),
                                    unionid,
                                    LoginHelper
                                            .getAccessKey(XApplication
                                                    .getContext()),
                                    type, new AccountCallback() {

                                        @Override
                                        public void onComplete(
                                                Object response) {
                                            AccountResponse response2 = (AccountResponse) response;
                                            // For any non-zero code, BIND_ERROR_TOAST is posted
                                            // with the code in arg1. For 2122, the server text is
                                            // replaced by bind_account_been_used formatted with
                                            // the platform label, and the handler then shows it in
                                            // a dialog.
                                            if (response2.getCode() != 0) {
                                                AppLog.debug(
                                                                "AccountBindActivity",
                                                                "bind error"
                                                                        + response2
                                                                                .getCode());
                                                String desc = response2.getMessage();

                                                if (response2
                                                        .getCode() == 2122) {
                                                    desc = String
                                                            .format(XApplication
                                                                            .getXResource()
                                                                            .getString(
                                                                                    R.string.bind_account_been_used),
                                                                    platformName);
                                                }

                                                Message msg = activity.handler
                                                        .obtainMessage(BIND_ERROR_TOAST);
                                                msg.arg1 = response2
                                                        .getCode();
                                                msg.obj = desc;
                                                msg.sendToTarget();
                                            } else {
                                                AppLog.debug(
                                                                "AccountBindActivity",
                                                                "bind success");
                                                // On success, the local record is updated with the
                                                // login nickname instead of being reloaded from the
                                                // server, and END1 then redraws the rows from that
                                                // record.
                                                if (type == 1) {
                                                    activity.accountBindInfo
                                                            .setWeiboName(info.getNickname());
                                                    activity.accountBindInfo
                                                            .setWeiboBound();
                                                } else if (type == 0) {
                                                    activity.accountBindInfo
                                                            .setQqBound();
                                                    activity.accountBindInfo
                                                            .setQqName(info.getNickname());
                                                } else if (type == 2) {
                                                    activity.accountBindInfo
                                                            .setWeixinBound();
                                                    activity.accountBindInfo
                                                            .setWeixinName(info.getNickname());
                                                }
                                                activity.handler
                                                        .sendEmptyMessage(THIRD_PART_ACCOUNT_BIND_EVENT_END1);
                                            }
                                        }
                                    });
                }

                break;
            // Both codes redraw the rows from the in-memory record without any network call.
            case THIRD_PART_ACCOUNT_BIND_EVENT_END1:
            case ACCOUNT_BIND_USER_STATUS_CHANGE:
                activity.showBindInfo();
                break;
            // obj holds the ready-made text from the pre-check when the third-party identity
            // already belongs to someone. The dialog is skipped when the activity is finishing.
            case THIRD_PART_ACCOUNT_BIND_SHOWDIALOG:
                String message = (String) msg.obj;
                if (null != activity && !activity.isFinishing()) {
                    activity.hideProgress();
                    DialogUtils.showDialog(activity,
                            activity.getString(R.string.bind_error), message,
                            activity.getString(R.string.i_know2),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                }
                break;
            // Posted by AccountBindCallback after a successful third-party login. It asks the
            // server whether this openid/unionid/platform is already tied to a user. Code 0 moves
            // on to THIRD_PART_BIND_COMFIRM_DIALOG, and code 1 shows the "already used" dialog.
            // Any other code, a parse failure or onError ends in BIND_ERROR_TOAST with no code or
            // text.
            case THRID_PART_ACCOUNT_NOT_BIND_CLICKED:
                final AccessInfo access = (AccessInfo) msg.obj;
                activity.showProgress();
                CircleService.INSTANCE.checkUserByThirdInfo(access.getOpenId(), access.getUnionId(),
                                access.getPlatform(), "checkUserByThirdinfo",
                                new ServiceCallback() {

                                    @Override
                                    public void onSuccess(String result,
                                            String extra) {
                                        AppLog.info(
                                                        "AccountBindActivity",
                                                        "checkUserByThirdinfo "
                                                                + result);
                                        try {
                                            JSONObject object = new JSONObject(
                                                    result);
                                            // A reply without "code" yields -1 and falls into the
                                            // generic error branch.
                                            int code = object
                                                    .optInt("code", -1);
                                            if (code == 0) {
                                                activity.handler
                                                        .obtainMessage(
                                                                THIRD_PART_BIND_COMFIRM_DIALOG,
                                                                access)
                                                        .sendToTarget();
                                            } else if (code == 1) {
                                                // At this stage the message is formatted with the
                                                // third-party nickname. At the bind stage, the 2122
                                                // case formats it with the platform label instead.
                                                String descstr = String
                                                        .format(XApplication
                                                                .getXResource()
                                                                .getString(
                                                                        R.string.bind_account_been_used),
                                                                access.getNickname());
                                                Message msg = activity.handler
                                                        .obtainMessage(THIRD_PART_ACCOUNT_BIND_SHOWDIALOG);
                                                msg.obj = descstr;
                                                msg.sendToTarget();
                                            } else {
                                                activity.handler
                                                        .sendEmptyMessage(BIND_ERROR_TOAST);
                                            }

                                        } catch (JSONException e) {
                                            activity.handler
                                                    .sendEmptyMessage(BIND_ERROR_TOAST);
                                        }
                                    }

                                    @Override
                                    public void onError(ServiceError error,
                                            String msg) {
                                        AppLog.info("AccountBindActivity",
                                                        "checkUserByThirdinfo onError");
                                        activity.handler
                                                .sendEmptyMessage(BIND_ERROR_TOAST);
                                    }
                                });

                break;
            }
        }
    }

    /**
     * Undoes the registerReceiver from onCreate. It also drops every queued handler message, so
     * none of them runs against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (null != bindReceiver) {
            unregisterReceiver(bindReceiver);
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Message codes handled by ActivityHandler's single switch. The values must stay distinct, and
     * the network callbacks post them from outside the handler.
     */
    final static int ACCOUNT_BIND_USER_INFO = 1;
    final static int ACCOUNT_BIND_USER_INFO_ERROR = 2;
    final static int ACCOUNT_BIND_SHOW_DIALOG = 3;
    final static int PROGRESS_HIDE_EVENT = 4;
    final static int THRID_PART_ACCOUNT_NOT_BIND_CLICKED = 5;
    final static int BIND_MOBILE_ID_VERIFY = 6;
    final static int BIND_EMAIL_ID_VERIFY = 7;
    final static int WEIBO_BIND_INFO_ERROR_ORVISE = 8;
    final static int ACCOUNT_BIND_INFO_EVENT_END = 9;

    final static int THIRD_PART_ACCOUNT_BIND_EVENT_END1 = 16;
    final static int BIND_ERROR_TOAST = 17;
    final static int UNBIND_ERROR_TOAST = 18;
    final static int ACCOUNT_BIND_USER_STATUS_CHANGE = 19;
    final static int PROGRESS_SHOW_EVENT = 20;
    final static int THIRD_PART_ACCOUNT_BIND_SHOWDIALOG = 21;
    final static int THIRD_PART_BIND_COMFIRM_DIALOG = 22;

    /**
     * Created in onCreate before loadBindInfo runs. Every callback in this class posts to it, so
     * it must exist before any request starts.
     */
    Handler handler;
    private LinearLayout bindRoot;
    /**
     * Null until the first successful loadBindInfo, and replaced wholesale by each later success.
     * Relations, binds and unbinds then update it in place. Its bind code is a bitmask using the
     * same bits as setItemText.
     */
    AccountBindInfo accountBindInfo;

    private LoadingView loadingView;
    /**
     * Small spinner for bind and unbind work. It is separate from loadingView, which covers only
     * the initial full-screen load.
     */
    private ImageView progressImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.showBackView();
        setTitleText(R.string.account_bind);

        setContentView(R.layout.account_bind_activity);

        // The handler must be created before the receiver is registered and before loadBindInfo,
        // because both post to it.
        handler = new ActivityHandler(this);

        bindRoot = (LinearLayout) findViewById(R.id.account_bind_root);
        // Every row view is looked up under bindRoot, which stays hidden until showBindInfo first
        // runs.
        phoneText = (TextView) bindRoot.findViewById(R.id.phone_tv_bottom);
        emailText = (TextView) bindRoot.findViewById(R.id.email_tv_bottom);
        weiboText = (TextView) bindRoot.findViewById(R.id.weibo_tv_bottom);
        qqText = (TextView) bindRoot.findViewById(R.id.qq_tv_bottom);
        weixinText = (TextView) bindRoot.findViewById(R.id.weixin_tv_bottom);
        phoneBindButton = (TextView) bindRoot.findViewById(R.id.phone_bind_action);
        phoneBindButton.setOnClickListener(this);
        emailBindButton = (TextView) bindRoot.findViewById(R.id.email_bind_action);
        emailBindButton.setOnClickListener(this);
        weiboBindButton = (TextView) bindRoot.findViewById(R.id.weibo_bind_action);
        weiboBindButton.setOnClickListener(this);
        qqBindButton = (TextView) bindRoot.findViewById(R.id.qq_bind_action);
        qqBindButton.setOnClickListener(this);
        weixinBindButton = (TextView) bindRoot.findViewById(R.id.weixin_bind_action);
        weixinBindButton.setOnClickListener(this);
        progressImage = (ImageView) bindRoot.findViewById(R.id.third_part_progress);

        loadingView = (LoadingView) findViewById(R.id.account_bind_loading_view);

        // Registered here and unregistered in onDestroy. This receiver is what triggers a reload
        // after a phone binding made elsewhere.
        IntentFilter filter = new IntentFilter();
        filter.addAction("bind_mobile");
        registerReceiver(bindReceiver, filter);
        // Runs last because loadBindInfo reads bindRoot and loadingView, which are looked up
        // above.
        loadBindInfo();
    }

    private TextView phoneBindButton;
    private TextView emailBindButton;
    private TextView weiboBindButton;
    private TextView qqBindButton;
    private TextView weixinBindButton;

    // bind type bits: 1 = phone, 2 = email, 4 = weibo, 8 = qq, 16 = weixin
    private void setItemText(final int bindtype, final String bindButtonText,
            final String result) {
        // Sets the button caption and the secondary label for the row with the given bit. Any
        // value other than 1, 2, 4, 8 or 16 does nothing.
        switch (bindtype) {
        case 1:
            phoneBindButton.setText(bindButtonText);
            phoneText.setText(result);
            break;
        case 2:
            emailBindButton.setText(bindButtonText);
            emailText.setText(result);
            break;
        case 4:
            weiboBindButton.setText(bindButtonText);
            weiboText.setText(result);
            break;
        case 8:
            qqBindButton.setText(bindButtonText);
            qqText.setText(result);
            break;
        case 16:
            weixinBindButton.setText(bindButtonText);
            weixinText.setText(result);
            break;
        }
    }

    /**
     * Redraws every row from the bind bitmask. Besides the caption and style, each button gets the
     * tag "bind" or "change_bind", which onClick later passes to onBindAction. If there is no
     * record, only the spinner is hidden.
     */
    private void showBindInfo() {
        hideProgress();
        if (accountBindInfo != null) {
            bindRoot.setVisibility(View.VISIBLE);
            String bind = XApplication.getXResource().getString(R.string.bind);
            String change = XApplication.getXResource()
                    .getString(R.string.modify);
            String remove = XApplication.getXResource()
                    .getString(R.string.remove_bind);
            // Bit 1 marks the phone as bound. Its label is the phone passed through
            // CommonUtils.maskString with the range 3 to 7.
            if ((accountBindInfo.getBindInfoCode() & 1) != 0) {
                hasBinding = true;
                String phone = accountBindInfo.getPhone();
                setItemText(1, change,
                        CommonUtils.maskString(phone, 3, 7));
                styleChangeAction(phoneBindButton, change);
                phoneBindButton.setTag("change_bind");
            } else {
                setItemText(1, bind, XApplication
                        .getXResource().getString(R.string.phone_bind_hint));
                styleBindAction(phoneBindButton, bind);
                phoneBindButton.setTag("bind");
            }
            if ((accountBindInfo.getBindInfoCode() & 2) != 0
                    && !accountBindInfo.getEmail().toLowerCase()
                            .endsWith("@vendor.example")) {
                hasBinding = true;
                String email = accountBindInfo.getEmail();
                int i = email.lastIndexOf("@");
                setItemText(2, change,
                        CommonUtils.maskString(email, 1, i - 1));
                styleChangeAction(emailBindButton, change);
                emailBindButton.setTag("change_bind");
            } else {
                setItemText(2, bind, XApplication
                        .getXResource().getString(R.string.email_bind_hint));
                styleBindAction(emailBindButton, bind);
                emailBindButton.setTag("bind");
            }

            // A bound third-party row gets the remove caption and the "change_bind" tag, which
            // makes onBindAction unbind it. Its nickname label is hidden when the name is empty.
            if ((accountBindInfo.getBindInfoCode() & 4) != 0) {
                String weiboName = accountBindInfo.getWeiboName();
                setItemText(4, remove, weiboName);
                if (!TextUtils.isEmpty(weiboName)) {
                    weiboText.setVisibility(View.VISIBLE);
                } else {
                    weiboText.setVisibility(View.GONE);
                }
                styleChangeAction(weiboBindButton, remove);
                weiboBindButton.setTag("change_bind");
            } else {
                setItemText(4, bind, "");
                weiboText.setVisibility(View.GONE);
                styleBindAction(weiboBindButton, bind);
                weiboBindButton.setTag("bind");
            }

            if ((accountBindInfo.getBindInfoCode() & 8) != 0) {
                String qqName = accountBindInfo.getQqName();
                setItemText(8, remove, qqName);
                if (!TextUtils.isEmpty(qqName)) {
                    qqText.setVisibility(View.VISIBLE);
                } else {
                    qqText.setVisibility(View.GONE);
                }
                styleChangeAction(qqBindButton, remove);
                qqBindButton.setTag("change_bind");
            } else {
                setItemText(8, bind, "");
                qqText.setVisibility(View.GONE);
                styleBindAction(qqBindButton, bind);
                qqBindButton.setTag("bind");
            }

            if ((accountBindInfo.getBindInfoCode() & 16) != 0) {
                String weixinName = accountBindInfo.getWeixinName();
                setItemText(16, remove, weixinName);
                if (!TextUtils.isEmpty(weixinName)) {
                    weixinText.setVisibility(View.VISIBLE);
                } else {
                    weixinText.setVisibility(View.GONE);
                }
                styleChangeAction(weixinBindButton, remove);
                weixinBindButton.setTag("change_bind");
            } else {
                setItemText(16, bind, "");
                weixinText.setVisibility(View.GONE);
                styleBindAction(weixinBindButton, bind);
                weixinBindButton.setTag("bind");
            }

            // The three third-party buttons are shown only once a phone or a qualifying email is
            // bound.
            if (hasBinding) {
                qqBindButton.setVisibility(View.VISIBLE);
                weiboBindButton.setVisibility(View.VISIBLE);
                weixinBindButton.setVisibility(View.VISIBLE);
            } else {
                weiboBindButton.setVisibility(View.GONE);
                qqBindButton.setVisibility(View.GONE);
                weixinBindButton.setVisibility(View.GONE);
            }
            // Saves the same flag in preferences, so code outside this screen can read it.
            PrefsUtil.putBoolean(XApplication.getContext(), "phone_or_email_bind",
                    hasBinding);
        }
    }

    /**
     * The full-screen loader is shown only on the first load. On reloads the previous rows stay
     * visible underneath the small spinner.
     */
    private void loadBindInfo() {
        if (bindRoot.getVisibility() == View.GONE) {
            loadingView.showLoading();
        }
        CircleService circleService = CircleService.INSTANCE;
        XApplication.getContext();
        circleService.requestAccountBindInfo("request_account_bind_info",
                        new ServiceCallback() {

                            @Override
                            public void onError(ServiceError error, String msg) {
                                AppLog.debug("AccountBindActivity", "onError="
                                        + msg);
                                AccountBindActivity.this.handler
                                        .obtainMessage(
                                                ACCOUNT_BIND_USER_INFO_ERROR)
                                        .sendToTarget();
                            }

                            @Override
                            public void onSuccess(String result, String extra) {
                                AppLog.debug("AccountBindActivity", extra
                                        + " onComplete = " + result);
                                JsonBaseParser response = new AccountInfoParser();
                                response.onRawResponse(result);
                                // This parser reports success as error code 1, unlike the account
                                // client callbacks, which use 0.
                                if (response.getErrorCode() == 1) {
                                    // Replaces any earlier record, so third-party nicknames are
                                    // dropped until ACCOUNT_BIND_USER_INFO merges the relations
                                    // again.
                                    accountBindInfo = (AccountBindInfo) response
                                            .getResult();
                                    AccountBindActivity.this.handler
                                            .sendEmptyMessage(ACCOUNT_BIND_USER_INFO);
                                } else {
                                    AccountBindActivity.this.handler
                                            .sendEmptyMessage(ACCOUNT_BIND_USER_INFO_ERROR);
                                }
                            }
                        });
    }

    @Override
    public void onClick(View v) {
        // The tag comes from the last showBindInfo run. Before the first draw it is null, and
        // onBindAction then returns early because the record is still null.
        int viewid = v.getId();
        String tag = (String) v.getTag();
        switch (viewid) {
        case R.id.phone_bind_action:
            onBindAction(1, tag);
            break;
        case R.id.email_bind_action:
            onBindAction(2, tag);
            break;
        case R.id.weibo_bind_action:
            onBindAction(4, tag);
            break;
        case R.id.qq_bind_action:
            onBindAction(8, tag);
            break;
        case R.id.weixin_bind_action:
            onBindAction(16, tag);
            break;
        }
    }

    /**
     * For phone and email, the branch is chosen from the bind bitmask rather than the tag. For the
     * third-party rows, the tag set by showBindInfo chooses between bind and unbind.
     */
    private void onBindAction(int type, final String tag) {
        if (null == accountBindInfo) {
            return;
        }
        if (type == 1) {
            if ((accountBindInfo.getBindInfoCode() & 1) == 0
                    && ((accountBindInfo.getBindInfoCode() & 2) == 0 || accountBindInfo
                            .getEmail().contains("@vendor.example"))) {
                Intent bindphoneIntent = new Intent(AccountBindActivity.this,
                        BindPhoneActivity.class);
                bindphoneIntent.putExtra("isSecretBind", true);
                startActivity(bindphoneIntent);
            } else if ((accountBindInfo.getBindInfoCode() & 1) != 0) { // 换绑手机
                AppLog.debug("bindtrace", "phone_bind_action");
                handler.sendEmptyMessage(BIND_MOBILE_ID_VERIFY);
            } else if ((accountBindInfo.getBindInfoCode() & 2) != 0) { // 绑定手机
                handler.sendEmptyMessage(BIND_MOBILE_ID_VERIFY);
            }
        } else if (type == 2) {
            // Mirrors the phone logic: a direct BindMailActivity when nothing real is bound, and
            // otherwise identity verification with bindType 2.
            if ((accountBindInfo.getBindInfoCode() & 1) == 0
                    && ((accountBindInfo.getBindInfoCode() & 2) == 0 || accountBindInfo
                            .getEmail().contains("@vendor.example"))) {
                Intent bindmaiIntent = new Intent(AccountBindActivity.this,
                        BindMailActivity.class);
                bindmaiIntent.putExtra("isSecretBind", true);
                startActivity(bindmaiIntent);
            } else if ((accountBindInfo.getBindInfoCode() & 2) != 0) { // 换绑邮箱
                AppLog.debug("bindtrace", "EMAIL_BIND");
                handler.sendEmptyMessage(BIND_EMAIL_ID_VERIFY);
            } else if ((accountBindInfo.getBindInfoCode() & 1) != 0) { // 绑定邮箱
                AppLog.debug("bindtrace", "PHONE_BIND");
                handler.sendEmptyMessage(BIND_EMAIL_ID_VERIFY);
            }
        } else {
            // Binding starts a third-party login for the row's platform string, and
            // AccountBindCallback continues the flow with its result. A bit with no matching
            // platform starts no login, although the spinner has already been shown.
            if ("bind".equals(tag)) {
                showProgress();
                String type2 = null;
                if (type == 4) {
                    type2 = "sina_weibo";
                } else if (type == 8) {
                    type2 = "qq";
                } else if (type == 16) {
                    type2 = "wechat";
                }
                if (!TextUtils.isEmpty(type2)) {
                    LoginManager.getInstance().login(AccountBindActivity.this,
                            type2, new AccountBindCallback(type, type2));
                }
            } else if ("change_bind".equals(tag)) {
                // account type: 0 = QQ, 1 = Weibo, 2 = Weixin
                int changeType = 0;
                // Unbinding sends the server type but removes the local bind by bit. Tapping the
                // Weixin row sends 2, and on success calls removeBind(16).
                if (type == 4) {
                    changeType = 1;
                } else if (type == 8) {
                    changeType = 0;
                } else if (type == 16) {
                    changeType = 2;
                }
                XApplication
                        .getAccountFullClient()
                        .unbindThirdPartAccount(LoginHelper.getAccessKey(XApplication
                                .getContext()),
                                changeType, new AccountCallback() {

                                    @Override
                                    public void onComplete(
                                            Object response) {
                                        AccountResponse response2 = (AccountResponse) response;
                                        // A non-zero code posts UNBIND_ERROR_TOAST with the code
                                        // and message. Code 0 updates the local record and redraws
                                        // it without a reload.
                                        if (response2.getCode() != 0) {
                                            Message msg = handler
                                                    .obtainMessage(UNBIND_ERROR_TOAST);
                                            msg.arg1 = response2
                                                    .getCode();
                                            msg.obj = response2
                                                    .getMessage();
                                            msg.sendToTarget();
                                        } else {
                                            accountBindInfo.removeBind(type);
                                            handler.sendEmptyMessage(
                                                    ACCOUNT_BIND_USER_STATUS_CHANGE);
                                        }
                                    }
                                });

            }
        }
    }

    /**
     * Bound-to-nothing style: the operate border with black text. It overwrites the caption set in
     * setItemText with the same string.
     */
    private static void styleBindAction(TextView textView, final String str) {
        textView.setBackgroundResource(R.drawable.btn_border_operate);
        textView.setText(str);
        textView.setTextColor(XApplication.getXResource().getColor(R.color.black));
    }

    /**
     * Bound style: the finish background with white text. It is used for both the change caption
     * and the remove caption.
     */
    private static void styleChangeAction(TextView textView, final String str) {
        textView.setBackgroundResource(R.drawable.btn_border_finish);
        textView.setText(str);
        textView.setTextColor(XApplication.getXResource().getColor(R.color.white));
    }

    /**
     * Receives the third-party login result. An AccessInfo starts the server pre-check; any other
     * result hides the spinner. type and typeStr are used only for logging.
     */
    private class AccountBindCallback implements AccountCallback {

        int type;

        String typeStr;

        AccountBindCallback(final int _type, final String _typeStr) {
            this.type = _type;
            this.typeStr = _typeStr;
        }

        @Override
        public void onComplete(Object response) {
            if (response instanceof AccessInfo) {
                handler.obtainMessage(THRID_PART_ACCOUNT_NOT_BIND_CLICKED, response)
                        .sendToTarget();
            } else {
                AppLog.debug("AccountBindActivity",
                                "getThirdPartAccessInfo error " + type + " " + typeStr);
                handler.sendEmptyMessage(PROGRESS_HIDE_EVENT);
            }
        }
    }

    @Override
    protected void onResume() {
        // Clears any spinner left over from before the activity was paused, for example on
        // returning from a login or verification screen.
        super.onResume();
        hideProgress();
    }

    private void hideProgress() {
        // The animation is cleared before hiding, so the spinner is not left animating while gone.
        progressImage.clearAnimation();
        progressImage.setVisibility(View.GONE);
    }

    private void showProgress() {
        // Loads and starts a fresh rotation on each call, so repeated calls restart the animation
        // instead of stacking it.
        progressImage.setVisibility(View.VISIBLE);
        progressImage.startAnimation(AnimationUtils.loadAnimation(AccountBindActivity.this,
                        R.anim.comment_sending));
    }
}
