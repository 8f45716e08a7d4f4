/*
 * Shows which phone number, email address and Weibo, QQ and WeChat accounts are linked to the
 * signed-in user, and lets the user bind, change or remove each link. Each time the screen
 * resumes, or a "bind_mobile" broadcast arrives, it fetches the profile with ProfileRequest. It
 * then fetches the third-party relations through the account client, merges them into the shared
 * userProfile and redraws the rows in refreshBindViews. A click either opens the phone or email
 * bind or identity-verification screens, runs a third-party login whose access info is checked
 * with the server and then bound, or confirms and performs an unbind. Network callbacks report
 * back by posting numbered messages to BindHandler, whose handleMessage runs the next step and the
 * view updates that follow from each result. The item ids 1, 2, 4, 8 and 16 used throughout are
 * the bits of the profile's bind code.
 */
package cn.dradaria.neoshare.profile.view;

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
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.accountsdk.fullclient.AccountFullClient;
import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.ThirdPartyListener;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.request2.ProfileRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.model.AccountBindInfo;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for all five action buttons; onClick turns the clicked button
 * into its bind-code bit and its current tag, and the rest of the flow works from those two
 * values.
 */
@Instrumented
public class AccountBindActivity extends AbstractActivity implements OnClickListener {

    /**
     * Full-screen loading and failure view, used only while rootLayout is still GONE (before the
     * first successful refresh); later reloads rely on progressImage instead.
     */
    private LoadingView loadingView;

    /**
     * Created in onCreate, before the receiver is registered, because the receiver's reload and
     * every network callback post to it; onDestroy clears its queue.
     */
    private Handler handler;

    /**
     * Reloads the profile when a "bind_mobile" broadcast arrives, so a phone bound on another
     * screen shows up here; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver bindMobileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only carries this action, but the check keeps any other intent delivered
            // here from triggering a reload.
            if ("bind_mobile".equals(intent.getAction())) {
                showProgress();
                loadUserProfile();
            }
        }
    };
    private LinearLayout rootLayout;
    /**
     * Null until the first profile load succeeds; its bind code is the bit mask read by
     * refreshBindViews and onBindItemAction. The relation parser and the bind and unbind callbacks
     * change it in place before asking the handler to redraw.
     */
    private AccountBindInfo userProfile;
    private TextView qqText;
    private TextView weiboText;
    private TextView weixinText;
    private TextView emailText;
    private TextView phoneText;

    /**
     * Small spinning indicator inside rootLayout for in-flight bind, check and reload work;
     * showProgress and hideProgress start and clear its animation.
     */
    private ImageView progressImage;

    /**
     * Each button carries the tag "bind" or "change_bind", set by refreshBindViews, and onClick
     * reads that tag to choose between binding and changing or removing.
     */
    private TextView phoneBindButton;
    private TextView emailBindButton;
    private TextView weiboBindButton;
    private TextView qqBindButton;
    private TextView weixinBindButton;

    /**
     * Kept so that a new loadUserProfile call can cancel the request still pending from an earlier
     * call before starting its own.
     */
    private ProfileRequest profileRequest;

    /**
     * Set to true by refreshBindViews when a phone is bound, or an email outside the checked
     * domain is bound; it decides whether the three third-party buttons are visible and is stored
     * in SecurePrefs.
     */
    private boolean changeBindAllowed = false;

    /**
     * Static, holding the activity only through a WeakReference, so queued messages don't keep a
     * destroyed activity alive; messages for a collected activity are dropped by the check below.
     */
    private static class BindHandler extends Handler {
        private WeakReference<AccountBindActivity> activityRef;

        private BindHandler(AccountBindActivity activity) {
            activityRef = new WeakReference<AccountBindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the activity has gone; without a live activity there is
            // nothing to update.
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            AccountBindActivity activity = activityRef.get();
            switch (msg.what) {
                // profile loaded
                case 1:
                    // Profile stored by loadUserProfile's callback; the third-party relations are
                    // fetched next, and the screen is drawn only after they arrive (message 9).
                    activity.loadThirdPartyBindInfo();
                    break;
                // profile or third party relations failed to load
                case 2:
                case 8:
                    // The failure view only replaces the content on the first load; once rows have
                    // been shown, a failed reload leaves them as they are and just stops the
                    // spinner.
                    if (activity.rootLayout.getVisibility() == View.GONE) {
                        activity.loadingView.showFailed();
                    }
                    activity.hideProgress();
                    break;
                // third party authorization error
                case 3:
                    // A dialog cannot be attached to an activity that is finishing, so the error
                    // is skipped in that case.
                    if (!activity.isFinishing()) {
                        activity.hideProgress();
                        DialogUtils.newResourceSingleButtonDialog(activity, R.string.bind_error,
                                R.string.bind_auth_error, R.string.i_know, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog's only button just records the click;
                                        // dismissal is left to DialogUtils.
                                        CrashTrail.getInstance().onClickEventEnter(v, AccountBindActivity.class);
                                    }
                                });
                    }
                    break;
                // third party authorization cancelled
                case 4:
                    // Login was cancelled, so the spinner shown at the start of handleBindTag is
                    // cleared with no message.
                    activity.hideProgress();
                    break;

                // third party access info received
                case 5:
                    // msg.obj is the AccessInfo posted by the login listener's onAccessInfo; the
                    // server check decides whether to post 21 or 22.
                    activity.checkThirdPartyAccount((AccessInfo) msg.obj);
                    break;

                // verify identity before changing phone bind
                case 6:
                    // bindType 1 marks a phone change; the current bind code and both the phone
                    // and the email go along, so the verification screen has every contact it may
                    // offer.
                    Intent verifyIntent0 = new Intent(activity, IdVerifyActivity.class);
                    verifyIntent0.putExtra("bindInfoCode", activity.userProfile.getBindCode());
                    verifyIntent0.putExtra("bindType", 1);
                    verifyIntent0.putExtra("phone", activity.userProfile.getPhone());
                    verifyIntent0.putExtra("email", activity.userProfile.getEmail());
                    activity.startActivity(verifyIntent0);
                    break;
                // verify identity before changing email bind
                case 7:
                    // Same as message 6 with bindType 2, marking an email change.
                    Intent verifyIntent1 = new Intent(activity, IdVerifyActivity.class);
                    verifyIntent1.putExtra("bindInfoCode", activity.userProfile.getBindCode());
                    verifyIntent1.putExtra("bindType", 2);
                    verifyIntent1.putExtra("phone", activity.userProfile.getPhone());
                    verifyIntent1.putExtra("email", activity.userProfile.getEmail());
                    activity.startActivity(verifyIntent1);
                    break;

                // third party relations loaded
                case 9:
                    // Relations were parsed into userProfile; the full-screen loader gives way to
                    // the rows drawn by refreshBindViews.
                    activity.loadingView.hideLoading();
                    activity.refreshBindViews();
                    break;

                // third party bind succeeded
                case 16:
                    // The bind callback already set the bit and nickname in userProfile, so a
                    // redraw is all that is left.
                    activity.refreshBindViews();
                    break;

                // third party bind failed
                case 17:
                    activity.hideProgress();
                    Resources res = XApplication.getXResource();
                    // arg1 carries the server code: 2122 shows a titled dialog with the message
                    // built in bindThirdPartyAccount, 1000 a generic toast, anything else the
                    // server text. Messages sent empty by checkThirdPartyAccount have arg1 0 and a
                    // null obj, so they reach the last branch and toast operate_fail.
                    int errorCode = msg.arg1;
                    if (2122 == errorCode) {
                        String content = (String) msg.obj;
                        if (!activity.isFinishing()) {
                            DialogUtils.newTitledSingleButtonDialog(activity,
                                    res.getString(R.string.bind_error), content,
                                    res.getString(R.string.i_know2), new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            CrashTrail.getInstance().onClickEventEnter(view, AccountBindActivity.class);
                                        }
                                    });
                        }
                    } else if (1000 == errorCode) {
                        ToastUtil.showToast(R.string.operate_fail);
                    } else {
                        ToastUtil.showToast(TextUtils.isEmpty((String) msg.obj) ? res
                                .getString(R.string.operate_fail) : (String) msg.obj);
                    }
                    break;

                // third party unbind failed
                case 18:
                    // Same code handling as a bind failure but without the dialog case; the unbind
                    // flow never shows the spinner, so none is hidden here.
                    if (1000 == msg.arg1) {
                        ToastUtil.showToast(R.string.operate_fail);
                    } else {
                        ToastUtil.showToast(TextUtils.isEmpty((String) msg.obj) ? XApplication.getXResource()
                                .getString(R.string.operate_fail) : (String) msg.obj);
                    }
                    break;

                // third party unbind succeeded
                case 19:
                    // handleUnbindResponse already cleared the bit with clearBindFlag, so the
                    // redraw turns the row back into a "bind" row.
                    activity.refreshBindViews();
                    break;

                // authorization succeeded
                case 20:
                    // Posted from the login listener's onStart; shows the spinner again while the
                    // login continues.
                    activity.showProgress();
                    break;

                // third party account already bound to another user
                case 21:
                    // Dialog naming an account already in use, built in checkThirdPartyAccount;
                    // skipped when the activity is finishing, for the same reason as message 3.
                    if (null != activity && !activity.isFinishing()) {
                        activity.hideProgress();
                        String errorMsg = (String) msg.obj;
                        String title = activity.getString(R.string.bind_error);
                        String btnText = activity.getString(R.string.i_know2);
                        DialogUtils.newTitledSingleButtonDialog(activity, title, errorMsg, btnText,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CrashTrail.getInstance().onClickEventEnter(v, AccountBindActivity.class);
                                    }
                                });
                    }
                    break;

                // third party account is free to bind
                case 22:
                    // The server reported the third-party identity as free, so the bind request is
                    // sent with the same AccessInfo.
                    activity.bindThirdPartyAccount((AccessInfo) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ActivityInfo trace calls bracket the whole creation. The handler and views are set
        // up before the receiver is registered, because onReceive uses progressImage and posts
        // through handler.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        initTitleBar();
        setContentView(R.layout.account_bind_activity);
        handler = new BindHandler(this);
        initViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bind_mobile");
        registerReceiver(bindMobileReceiver, intentFilter);
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    /**
     * Adds the back button and the account-bind title through AbstractActivity helpers.
     */
    private void initTitleBar() {
        super.showBackView();
        setTitleText(R.string.account_bind);
    }

    /**
     * Every row's text and button is looked up inside rootLayout; only the loading view sits
     * outside it, so it can stay visible while the rows are hidden.
     */
    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.account_bind_root);
        phoneText = (TextView) rootLayout.findViewById(R.id.phone_tv_bottom);
        emailText = (TextView) rootLayout.findViewById(R.id.email_tv_bottom);
        weiboText = (TextView) rootLayout.findViewById(R.id.weibo_tv_bottom);
        qqText = (TextView) rootLayout.findViewById(R.id.qq_tv_bottom);
        weixinText = (TextView) rootLayout.findViewById(R.id.weixin_tv_bottom);

        phoneBindButton = (TextView) rootLayout.findViewById(R.id.phone_bind_action);
        phoneBindButton.setOnClickListener(this);
        emailBindButton = (TextView) rootLayout.findViewById(R.id.email_bind_action);
        emailBindButton.setOnClickListener(this);
        weiboBindButton = (TextView) rootLayout.findViewById(R.id.weibo_bind_action);
        weiboBindButton.setOnClickListener(this);
        qqBindButton = (TextView) rootLayout.findViewById(R.id.qq_bind_action);
        qqBindButton.setOnClickListener(this);
        weixinBindButton = (TextView) rootLayout.findViewById(R.id.weixin_bind_action);
        weixinBindButton.setOnClickListener(this);

        progressImage = (ImageView) rootLayout.findViewById(R.id.third_part_progress);

        loadingView = (LoadingView) findViewById(R.id.account_bind_loading_view);
    }

    /**
     * Hands login results back to the QQ and Weibo SDK objects, which then call the
     * ThirdPartyListener set up in startThirdPartyLogin; every other request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil2.logInfoTag("QQLogin", "onActivityResult = " + requestCode);
        switch (requestCode) {
            // QQ login result
            case 11101:
                LoginManager.getInstance().onQqActivityResult(requestCode, resultCode, data);
                break;

            // Weibo SSO result
            case 32973:
                // No callback is forwarded when no Weibo manager or SSO handler exists.
                if (WeiboAuthManager.getInstance() != null
                        && WeiboAuthManager.getInstance().getSsoHandler() != null) {
                    WeiboAuthManager.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called from onResume and from the broadcast receiver. Only the first load shows the
     * full-screen loader, and any earlier request is cancelled first. A null result or a failure
     * posts 2; a profile posts 1, which chains to the relation fetch.
     */
    private void loadUserProfile() {
        if (rootLayout.getVisibility() == View.GONE) {
            loadingView.showLoading();
        }
        if (profileRequest != null) {
            profileRequest.cancel();
        }
        profileRequest = new ProfileRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleProfile((AccountBindInfo) result);
            }

            private void handleProfile(AccountBindInfo userProfile) {
                if (userProfile == null) {
                    handler.sendEmptyMessage(2);
                } else {
                    // Stored before message 1 is sent, so the relation parsing and refresh that
                    // follow find the new profile.
                    AccountBindActivity.this.userProfile = userProfile;
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFail(NetworkException exception) {
                handler.sendEmptyMessage(2);
            }
        });
        profileRequest.execute();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; the receiver is created with the field, so this
        // always unregisters.
        if (bindMobileReceiver != null) {
            unregisterReceiver(bindMobileReceiver);
        }
        // Drops queued messages so no step of the bind flow runs against the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        LoginManager.getInstance().release();
        XApplication.getAccountFullClient();
        AccountFullClient.release();
        super.onDestroy();
    }

    /**
     * Redraws every row from userProfile's bind code, setting each button's label, the text under
     * it and its tag. Example: code 9 (1 + 8) gives a phone row with a "modify" label, a QQ row
     * showing the nickname with a "remove bind" button, and "bind" rows for email, Weibo and
     * WeChat. Does nothing while the profile is null except hide the spinner.
     */
    private void refreshBindViews() {
        hideProgress();
        if (userProfile != null) {
            rootLayout.setVisibility(View.VISIBLE);
            String unbind = XApplication.getXResource().getString(R.string.bind);
            String change = XApplication.getXResource().getString(R.string.modify);
            String unbindThird = XApplication.getXResource().getString(R.string.remove_bind);
            // Bits: 1 phone, 2 email, 4 Weibo, 8 QQ, 16 WeChat; the same values are the item ids
            // passed to setBindInfoText and onBindItemAction.
            int bindInfoCode = userProfile.getBindCode();
            if ((bindInfoCode & 1) != 0) {
                String phone = userProfile.getPhone();
                changeBindAllowed = true;
                setBindInfoText(1, change,
                        CommonUtils.fillChars(phone, 3, 7, '*'));
                setChangeButtonStyle(phoneBindButton, change);
                phoneBindButton.setTag("change_bind");
            } else {
                setBindInfoText(1, unbind,
                        XApplication.getXResource().getString(R.string.phone_bind_hint));
                setBindButtonStyle(phoneBindButton, unbind);
                phoneBindButton.setTag("bind");
            }
            // bind email
            if ((bindInfoCode & 2) != 0) {
                String email = userProfile.getEmail();
                // An email on this domain is handled as if none were bound: the row offers "bind"
                // and changeBindAllowed is left alone. onBindItemAction also treats it as missing.
                if (email.toLowerCase().endsWith("@vendor.example")) {
                    setBindInfoText(2, unbind,
                            XApplication.getXResource().getString(R.string.email_bind_hint));
                    setBindButtonStyle(emailBindButton, unbind);
                    emailBindButton.setTag("bind");
                } else {
                    changeBindAllowed = true;
                    int start = userProfile.getEmail().lastIndexOf("@");
                    setBindInfoText(2, change,
                            CommonUtils.fillChars(userProfile.getEmail(), 1, start - 1, '*'));
                    setChangeButtonStyle(emailBindButton, change);
                    emailBindButton.setTag("change_bind");
                }
            } else {
                setBindInfoText(2, unbind,
                        XApplication.getXResource().getString(R.string.email_bind_hint));
                setBindButtonStyle(emailBindButton, unbind);
                emailBindButton.setTag("bind");
            }

            // bind weibo
            if ((bindInfoCode & 4) != 0) {
                // A bound Weibo row shows the nickname only when there is one, and its button,
                // tagged "change_bind", leads to the unbind dialog.
                String weiboNickName = userProfile.getWeiboNickName();
                setBindInfoText(4, unbindThird, weiboNickName);
                if (!TextUtils.isEmpty(weiboNickName)) {
                    weiboText.setVisibility(View.VISIBLE);
                } else {
                    weiboText.setVisibility(View.GONE);
                }
                setChangeButtonStyle(weiboBindButton, unbindThird);
                weiboBindButton.setTag("change_bind");
            } else {
                setBindInfoText(4, unbind, "");
                weiboText.setVisibility(View.GONE);
                setBindButtonStyle(weiboBindButton, unbind);
                weiboBindButton.setTag("bind");
            }

            // bind qq
            if ((bindInfoCode & 8) != 0) {
                // Same layout as the Weibo row, using the QQ nickname.
                String qqNickName = userProfile.getQqNickName();
                setBindInfoText(8, unbindThird, qqNickName);
                if (!TextUtils.isEmpty(qqNickName)) {
                    qqText.setVisibility(View.VISIBLE);
                } else {
                    qqText.setVisibility(View.GONE);
                }
                setChangeButtonStyle(qqBindButton, unbindThird);
                qqBindButton.setTag("change_bind");
            } else {
                setBindInfoText(8, unbind, "");
                qqText.setVisibility(View.GONE);
                setBindButtonStyle(qqBindButton, unbind);
                qqBindButton.setTag("bind");
            }

            // bind wechat
            if ((bindInfoCode & 0x10) != 0) {
                // Same layout as the Weibo row, using the WeChat nickname.
                String wechatAccount = userProfile.getWebChatNickName();
                setBindInfoText(16, unbindThird, wechatAccount);
                if (!TextUtils.isEmpty(wechatAccount)) {
                    weixinText.setVisibility(View.VISIBLE);
                } else {
                    weixinText.setVisibility(View.GONE);
                }
                setChangeButtonStyle(weixinBindButton, unbindThird);
                weixinBindButton.setTag("change_bind");
            } else {
                setBindInfoText(16, unbind, "");
                weixinText.setVisibility(View.GONE);
                setBindButtonStyle(weixinBindButton, unbind);
                weixinBindButton.setTag("bind");
            }

            // Third-party bind and unbind buttons are shown only once a phone or a counted email
            // is bound; otherwise all three are hidden.
            if (changeBindAllowed) {
                weiboBindButton.setVisibility(View.VISIBLE);
                qqBindButton.setVisibility(View.VISIBLE);
                weixinBindButton.setVisibility(View.VISIBLE);
            } else {
                weiboBindButton.setVisibility(View.GONE);
                qqBindButton.setVisibility(View.GONE);
                weixinBindButton.setVisibility(View.GONE);
            }

            // The same flag is saved under "phone_or_email_bind" in private SecurePrefs each time
            // the rows are drawn.
            SecurePrefs.putPrivateBoolean(XApplication.getContext(), "phone_or_email_bind",
                    changeBindAllowed);
        }
    }

    /**
     * binditem uses the bind-code bit values; any other value changes nothing.
     */
    private void setBindInfoText(int binditem, String text, String bindContent) {
        switch (binditem) {

            case 1:
                phoneBindButton.setText(text);
                phoneText.setText(bindContent);
                break;
            case 2:
                emailBindButton.setText(text);
                emailText.setText(bindContent);
                break;
            case 16:
                weixinBindButton.setText(text);
                weixinText.setText(bindContent);
                break;
            case 4:
                weiboBindButton.setText(text);
                weiboText.setText(bindContent);
                break;
            case 8:
                qqBindButton.setText(text);
                qqText.setText(bindContent);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches third-party relations with the stored access key. Code 0 with a "relations" array is
     * parsed; a missing array, a non-zero code or a null response posts 8. If the call throws
     * IllegalArgumentException, the stack trace is printed and no message is posted.
     */
    private void loadThirdPartyBindInfo() {
        try {
            XApplication
                    .getAccountFullClient()
                    .getThirdAccountBindRelation(
                            AccountPrefs.getAccessKey(XApplication.getContext()), new NetResponseListener() {
                                @Override
                                public void onResult(Object result) {
                                    handleRelationResponse((CommonResponse) result);
                                }

                                private void handleRelationResponse(CommonResponse response) {
                                    // response may be null here, so the log line reads the code
                                    // only when it is present.
                                    LogUtil2.logInfoTag("AccountBindActivity", "getThirdPartBindInfo code= "
                                            + (response != null ? response.getErrorCode() : null));
                                    if (response != null && response.getErrorCode() == 0) {
                                        // The response's "relations" entry is cast straight to
                                        // JSONArray; its absence gives null and takes the failure
                                        // branch below.
                                        JSONArray relationArrays = (JSONArray) response.get("relations");
                                        if (relationArrays != null) {
                                            LogUtil2.logInfoTag("AccountBindActivity", "getThirdPartBindInfo relations= "
                                                    + relationArrays);
                                            parseThirdPartyRelations(relationArrays);
                                        } else {
                                            handler.sendEmptyMessage(8);
                                        }
                                    } else {
                                        handler.sendEmptyMessage(8);
                                    }
                                }
                            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges relation entries into userProfile, creating an empty one if none is loaded, and
     * always ends by posting 9. Example: {"account_type":1,"status":1,"nickname":"n"} marks Weibo
     * bound with nickname "n".
     */
    private void parseThirdPartyRelations(JSONArray relationArray) {

        if (userProfile == null) {
            userProfile = new AccountBindInfo();
        }
        // A malformed entry is logged and skipped; the remaining entries are still read.
        for (int i = 0; i < relationArray.length(); i++) {
            try {
                JSONObject thirdPartyInfo = relationArray.getJSONObject(i);
                // Missing fields default to -1, so such an entry is never counted as bound. Types
                // 0, 1 and 2 map to QQ, Weibo and WeChat, the same values used by the bind and
                // unbind calls; other types are ignored.
                int type = thirdPartyInfo.optInt("account_type", -1);
                int status = thirdPartyInfo.optInt("status", -1);
                String nickName = thirdPartyInfo.optString("nickname");
                // Only positive statuses set a flag; an entry with status 0 or below leaves any
                // existing bit as it is.
                if (status > 0) {
                    if (type == 0) {
                        userProfile.markQqBound();
                        userProfile.setQqNickName(nickName);
                    } else if (type == 1) {
                        userProfile.markWeiboBound();
                        userProfile.setWeiboNickName(nickName);
                    } else if (type == 2) {
                        userProfile.markWebChatBound();
                        userProfile.setWebChatNickName(nickName);
                    }
                }
            } catch (JSONException e) {
                LogUtil2.logInfoTag("AccountBindActivity", "setThirdpartAccountInfo exception = " + e.getMessage());
                e.printStackTrace();
            }
        }
        handler.sendEmptyMessage(9);
    }

    /**
     * Shows the spinner and asks RequestManager.getUserByThirdinfo about the unionid, openid and
     * type from the login. Code 0 posts 22 to bind, code 1 posts 21 with a formatted message, and
     * any other code, unparsable JSON or request error posts an empty 17.
     */
    private void checkThirdPartyAccount(final AccessInfo info) {

        showProgress();
        RequestManager.INSTANCE.getUserByThirdinfo(info.getUnionid(), info.getOpenid(), info.getType(),
                "checkUserByThirdinfo", new RequestCallback() {
                    @Override
                    public void onSuccess(String json, String tag) {
                        LogUtil2.logInfoTag("AccountBindActivity", "checkUserByThirdinfo " + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                handler.obtainMessage(22, info)
                                        .sendToTarget();
                            } else if (code == 1) {
                                // Despite the variable name, the value is the third-party nickname
                                // from AccessInfo, substituted into the bind_account_been_used
                                // text.
                                String accountType = info.getNickname();
                                String errorMsg = String.format(
                                        XApplication.getXResource().getString(
                                                R.string.bind_account_been_used), accountType);
                                handler.obtainMessage(21, errorMsg)
                                        .sendToTarget();
                            } else {
                                handler.sendEmptyMessage(17);
                            }
                        } catch (JSONException e) {
                            handler.sendEmptyMessage(17);
                        }
                    }

                    @Override
                    public void onError(RequestException e, String tag) {
                        LogUtil2.logInfoTag("AccountBindActivity", "checkUserByThirdinfo onError");
                        handler.sendEmptyMessage(17);
                    }
                });
    }

    /**
     * Sends the bind for the logged-in user and does nothing while userProfile is null. The type
     * string picks bindFlag and a display name: "sina_weibo" gives 1 and "wechat" gives 2, while
     * "qq" keeps the default 0, which the server and the parser use for QQ.
     */
    private void bindThirdPartyAccount(final AccessInfo info) {
        int bindFlag = 0;
        if (userProfile != null) {
            showProgress();
            String openid;
            String accessToken;
            String nickName;
            String iconUrl;
            String unionid;
            String thirdType = "";
            if (info.getType().equals("sina_weibo")) {
                thirdType = getString(R.string.sina_weibo);
                bindFlag = 1;
            } else if (info.getType().equals("wechat")) {
                thirdType = getString(R.string.weixin_friends);
                bindFlag = 2;
            } else if (info.getType().equals("qq")) {
                thirdType = getString(R.string.qq_account1);
            }
            // WeChat ids pass through unchanged; for the other types the unionid goes in the
            // openid argument and the openid in the unionid argument.
            if (info.getType().equals("wechat")) {
                openid = info.getOpenid();
                unionid = info.getUnionid();
            } else {
                openid = info.getUnionid();
                unionid = info.getOpenid();
            }
            accessToken = info.getAccessToken();
            nickName = info.getNickname();
            iconUrl = info.getUserImageUrl();

            LogUtil2.logInfoTag("AccountBindActivity", "bind nickname = " + nickName);
            LogUtil2.logInfoTag("AccountBindActivity", "bind UserImageUrl = " + iconUrl);
            LogUtil2.logInfoTag("AccountBindActivity", "bind openid = " + openid);
            // The token is written only as "empty" or "***", and the access key only as "***".
            LogUtil2.logInfoTag("AccountBindActivity", "bind accessToken = "
                    + (TextUtils.isEmpty(accessToken) ? "empty" : "***"));
            LogUtil2.logInfoTag("AccountBindActivity", "bind unionid = " + unionid);
            LogUtil2.logInfoTag("AccountBindActivity", "bind accessKey = ***");
            LogUtil2.logInfoTag("AccountBindActivity", "bind type = " + bindFlag);
            // Final copies so the response listener can read the flag and platform name.
            final int finalBind = bindFlag;
            final String finalType = thirdType;
            XApplication
                    .getAccountFullClient()
                    .bindThirdAccontWhenLoggedIn(nickName, iconUrl, openid, accessToken, unionid,
                            AccountPrefs.getAccessKey(XApplication.getContext()), finalBind,
                            new NetResponseListener() {
                                @Override
                                public void onResult(Object result) {
                                    handleBindResponse((CommonResponse) result);
                                }

                                private void handleBindResponse(CommonResponse response) {
                                    // A non-zero code posts 17 with the code in arg1 and the text
                                    // in obj. For 2122 the server text is replaced by
                                    // bind_account_been_used filled with the platform name.
                                    if (response.getErrorCode() != 0) {
                                        LogUtil2.logErrorTag("AccountBindActivity",
                                                "bind error" + response.getErrorCode());
                                        String errorMsg = response.getErrorMessage();
                                        if (response.getErrorCode() == 2122) {
                                            errorMsg = String.format(
                                                    XApplication.getXResource().getString(
                                                            R.string.bind_account_been_used),
                                                    finalType);
                                        }
                                        Message failMsg = handler
                                                .obtainMessage(17);
                                        failMsg.arg1 = response.getErrorCode();
                                        failMsg.obj = errorMsg;
                                        failMsg.sendToTarget();
                                    } else {
                                        LogUtil2.logErrorTag("AccountBindActivity", "bind success");
                                        // Success updates the local profile with the same
                                        // flag-to-platform mapping, then posts 16 so the handler
                                        // redraws without a reload.
                                        if (finalBind == 1) {
                                            userProfile.setWeiboNickName(info.getNickname());
                                            userProfile.markWeiboBound();
                                        } else if (finalBind == 0) {
                                            userProfile.markQqBound();
                                            userProfile.setQqNickName(info.getNickname());
                                        } else if (finalBind == 2) {
                                            userProfile.markWebChatBound();
                                            userProfile.setWebChatNickName(info.getNickname());
                                        }
                                        handler.sendEmptyMessage(16);
                                    }
                                }
                            });
        }

    }

    /**
     * Shows a toast when WeChat is not installed and returns false, which stops handleBindTag
     * before the spinner or login starts.
     */
    private boolean isWeixinInstalled() {
        boolean isWeixinInstalled = true;
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            isWeixinInstalled = false;
            ToastUtil.showToast(XApplication.getContext().getResources()
                    .getString(R.string.wxapp_not_installed));
        }
        return isWeixinInstalled;
    }

    /**
     * Each button maps to its bind-code bit (1, 2, 4, 8 or 16), and its current tag is passed
     * along unchanged.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        int id = v.getId();
        String bindTag;
        switch (id) {
            case R.id.phone_bind_action:
                bindTag = (String) v.getTag();
                onBindItemAction(1, bindTag);
                break;
            case R.id.email_bind_action:
                bindTag = (String) v.getTag();
                onBindItemAction(2, bindTag);
                break;
            case R.id.weibo_bind_action:
                bindTag = (String) v.getTag();
                onBindItemAction(4, bindTag);
                break;
            case R.id.qq_bind_action:
                bindTag = (String) v.getTag();
                onBindItemAction(8, bindTag);
                break;
            case R.id.weixin_bind_action:
                bindTag = (String) v.getTag();
                onBindItemAction(16, bindTag);
                break;

            default:
                break;
        }
    }

    private void onBindItemAction(int itemId, String bindTag) {
        if (userProfile != null) {
            if (1 == itemId) {
                if ((userProfile.getBindCode() & 1) == 0
                        && ((userProfile.getBindCode() & 2) == 0 || userProfile
                        .getEmail().contains("@vendor.example"))) {
                    // bind phone
                    Intent phoneBindIntent = new Intent(AccountBindActivity.this,
                            BindPhoneActivity.class);
                    phoneBindIntent.putExtra("isSecretBind", true);
                    startActivity(phoneBindIntent);
                } else {
                    // change phone bind
                    if ((userProfile.getBindCode() & 1) != 0) {
                        LogUtil2.logErrorTag("jdoe", "phone_bind_action");
                        handler.sendEmptyMessage(6);
                    } else if ((userProfile.getBindCode() & 2) != 0) {
                        handler.sendEmptyMessage(6);
                    }
                }
            } else if (2 == itemId) {
                if ((userProfile.getBindCode() & 1) == 0
                        && ((userProfile.getBindCode() & 2) == 0 || userProfile
                        .getEmail().contains("@vendor.example"))) {
                    Intent emailBindIntent = new Intent(AccountBindActivity.this,
                            BindMailActivity.class);
                    emailBindIntent.putExtra("isSecretBind", true);
                    startActivity(emailBindIntent);
                } else {
                    // change email bind
                    if ((userProfile.getBindCode() & 2) != 0) {
                        LogUtil2.logErrorTag("jdoe", "EMAIL_BIND");
                        handler.sendEmptyMessage(7);
                    } else if ((userProfile.getBindCode() & 1) != 0) {
                        LogUtil2.logErrorTag("jdoe", "PHONE_BIND");
                        handler.sendEmptyMessage(7);
                    }
                }
            } else {
                handleBindTag(itemId, bindTag);
            }
        }
    }

    private void handleBindTag(final int itemId, String bindTag) {
        // "bind" starts a third-party login. Because of the short-circuit, the WeChat installed
        // check runs only for item 16.
        if ("bind".equals(bindTag)) {
            if (itemId != 16 || isWeixinInstalled()) {
                showProgress();
                startThirdPartyLogin(itemId);
            }
        } else if ("change_bind".equals(bindTag)) {
            // The notice text has a placeholder filled with the platform name chosen below.
            String message = getResources().getString(R.string.unbind_third_account_notice);
            final int accountType;
            if (itemId == 4) {
                accountType = 1;
                message = String
                        .format(message, getResources().getString(R.string.sina_weibo));
            } else if (itemId == 8) {
                accountType = 0;
                message = String.format(message, getResources().getString(R.string.qq));
            } else if (itemId == 16) {
                accountType = 2;
                message = String.format(message,
                        getResources().getString(R.string.weixin_friends));
            } else {
                accountType = 0;
            }
            // Only the confirm button sends the unbind; the cancel button just records the click.
            DialogUtils.newMessageDialog(
                    AccountBindActivity.this,
                    message,
                    getResources().getString(R.string.comfirm),
                    getResources().getString(R.string.cancel),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, AccountBindActivity.class);
                            XApplication
                                    .getAccountFullClient()
                                    .unbindThirdAccontWhenLoggedIn(
                                            AccountPrefs.getAccessKey(XApplication.getContext()),
                                            accountType, new NetResponseListener() {
                                                @Override
                                                public void onResult(Object result) {
                                                    handleUnbindResponse((CommonResponse) result);
                                                }

                                                private void handleUnbindResponse(
                                                        CommonResponse response) {
                                                    // A failure posts 18 with the server code and text.
                                                    // A success clears the item's bit, passing the bit
                                                    // value (4, 8 or 16) rather than the account type,
                                                    // and posts 19 to redraw.
                                                    if (response.getErrorCode() != 0) {
                                                        Message failMsg = handler
                                                                .obtainMessage(18);
                                                        failMsg.arg1 = response.getErrorCode();
                                                        failMsg.obj = response.getErrorMessage();
                                                        failMsg.sendToTarget();
                                                    } else {
                                                        userProfile.clearBindFlag(itemId);
                                                        handler.sendEmptyMessage(19);
                                                    }

                                                }
                                            });

                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, AccountBindActivity.class);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        hideProgress();
        loadUserProfile();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    /**
     * Maps item 4 to "sina_weibo", 8 to "qq" and 16 to "wechat", and any other id starts nothing.
     * The listener's events become handler messages: onStart posts 20, onAccessInfo posts 5 with
     * the AccessInfo, onError posts 3, onCancel posts 4 and onAccountInfo only logs.
     */
    private void startThirdPartyLogin(final int itemId) {
        String accountName = null;
        if (itemId == 4) {
            accountName = "sina_weibo";
        } else if (itemId == 8) {
            accountName = "qq";
        } else if (itemId == 16) {
            accountName = "wechat";
        }
        if (!TextUtils.isEmpty(accountName)) {
            final String authString = accountName;
            LoginManager.getInstance().loginThirdParty(AccountBindActivity.this, accountName,
                    new ThirdPartyListener() {

                        @Override
                        public void onAccountInfo(AccountInfo info) {
                            LogUtil2.logInfoTag("AccountBindActivity", itemId + " loginSuccess");
                        }

                        @Override
                        public void onError(String message) {
                            LogUtil2.logInfoTag("AccountBindActivity", itemId + " loginError");
                            Message msg = handler
                                    .obtainMessage(3);
                            msg.obj = authString;
                            msg.sendToTarget();
                        }

                        @Override
                        public void onCancel() {
                            LogUtil2.logInfoTag("AccountBindActivity", itemId + " loginCancel");
                            handler.sendEmptyMessage(4);
                        }

                        @Override
                        public void onStart() {
                            LogUtil2.logInfoTag("AccountBindActivity", itemId + " authorizeSuccess");
                            handler.sendEmptyMessage(20);
                        }

                        @Override
                        public void onAccessInfo(AccessInfo info) {
                            LogUtil2.logInfoTag("AccountBindActivity", "onThirdAccessInfoSuccess = "
                                    + info);
                            handler.obtainMessage(5, info)
                                    .sendToTarget();
                        }
                    });
        }
    }

    /**
     * Clears the animation before hiding, so a later showProgress starts a fresh one.
     */
    private void hideProgress() {
        progressImage.clearAnimation();
        progressImage.setVisibility(View.GONE);
    }

    /**
     * Loads and starts the rotation animation again on every call.
     */
    private void showProgress() {
        progressImage.setVisibility(View.VISIBLE);
        progressImage.startAnimation(AnimationUtils.loadAnimation(AccountBindActivity.this,
                R.anim.comment_sending));
    }

    /**
     * Styles rows offering "bind": bordered background, the given label and black text.
     */
    private void setBindButtonStyle(TextView button, String buttonText) {
        button.setBackgroundResource(R.drawable.btn_border_operate);
        button.setText(buttonText);
        button.setTextColor(XApplication.getXResource().getColor(R.color.black));
    }

    /**
     * Styles rows offering a change or removal; it sets the same background and text color as
     * setBindButtonStyle.
     */
    private void setChangeButtonStyle(TextView button, String buttonText) {
        button.setBackgroundResource(R.drawable.btn_border_operate);
        button.setText(buttonText);
        button.setTextColor(XApplication.getXResource().getColor(R.color.black));
    }

    /**
     * The ActivityInfo finish report runs after the framework's finish.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    /**
     * Reports the pause to ActivityInfo before the superclass call.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    /**
     * Start tracing uses the simple class name, unlike the other trace calls, which use the full
     * name.
     */
    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    /**
     * Reports the stop to ActivityInfo after the superclass call.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
