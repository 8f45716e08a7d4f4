/*
 * Runs the first step of binding or re-binding a phone number or email. accountType 1 selects
 * phone and 2 selects email, and bindAction is "bind" or "change_bind"; both come from the intent
 * and stay fixed for the activity's life. The get-code button validates input, shows a spinner and
 * starts a chain of requests whose results requestListener turns into resultHandler messages; each
 * message either ends with a toast or starts the next request. For "change_bind" the chain is
 * password check, then use check, then code request; "bind" starts at the use check. Once a code
 * is sent, VerifyCodeAndPwdFragment is added and mobileStep moves to the confirm step, which
 * changes what the title-bar button does.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginErrorHandler;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.http.HttpRequest;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.parser2.ResponseParsers;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BindPhoneEmailActivity extends AbstractActivity implements OnClickListener {
    private EditText passwordEdit;
    private EditText phoneOrEmailEdit;
    private Button getAuthCodeButton;
    /**
     * Spinner shown for the whole request chain; only the ending handler cases call hideProgress,
     * so it keeps spinning across the chained steps.
     */
    private ImageView progressView;

    private TextView purposeText;

    /**
     * Lets the title-bar button reach the verify-code fragment in the confirm step; the flag tells
     * it whether the flow began from the tab screen.
     */
    public interface VerifyStepListener {
        public void onVerifyStep(boolean fromFragmentTab);
    }

    /**
     * Set in showVerifyCodeStep to the fragment just added; onNextClick checks it for null before
     * use.
     */
    private VerifyStepListener stepListener;

    /**
     * Decides what onNextClick does: GET_VERIY_CODE makes the button the skip action, and
     * CONFIRM_VERIY_CODE makes it the finish action handed to stepListener.
     */
    private BindMobileStep mobileStep = BindMobileStep.GET_VERIY_CODE;
    /**
     * True when launched from the tab screen; it allows the skip button for phone binding and
     * makes Back log out.
     */
    private boolean fromFragmentTab = false;
    private int accountType = 1;
    private String bindAction = "bind";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            fromFragmentTab = intent.getBooleanExtra("from_fragment_tab", false);
            accountType = intent.getIntExtra("account_bind_type", 1);
            // getStringExtra returns null when the extra is absent, replacing the "bind" default;
            // the checks below call "bind".equals(...), so a null does not throw.
            bindAction = intent.getStringExtra("bind_action");
        }
        // Runs before setContentView and reads accountType and bindAction, so it must follow the
        // intent parsing above.
        configureTitle();
        setContentView(R.layout.binding_phone_activity);
        initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void configureTitle() {
        super.showBackView();
        LogUtil2.logErrorTag("bind", "---------accoutType: " + accountType);
        LogUtil2.logErrorTag("bind", "---------bindaction: " + bindAction);
        // "change_bind" uses one title for both account types, while "bind" picks a phone or email
        // title; any other accountType leaves the title unset.
        if ("bind".equals(bindAction)) {
            if (accountType == 1) {
                setTitleText(R.string.binding_mobile_phone);
                // 第三方新用户不显示skip按钮
                if (!AccountPrefs.isThirdPartNew(XApplication.getContext()) && fromFragmentTab) {
                    showDynamicView(XApplication.getXResource().getString(R.string.skip));
                }
            } else if (accountType == 2) {
                setTitleText(R.string.email_bind);
            }
        } else if ("change_bind".equals(bindAction)) {
            setTitleText(R.string.change_bind);
        }
    }

    @Override
    protected void onNextClick() {
        // In the first step the dynamic button is "skip": it records that the bind prompt was
        // shown, saves the bind state for the current config revision and opens the tab screen in
        // a new task, without finishing this activity.
        if (mobileStep == BindMobileStep.GET_VERIY_CODE) {
            SecurePrefs.putBoolean(XApplication.getContext(), "show_bind_mobile", true);
            CommonUtils.saveBindVersionState(ApiConfig.configRevision, true);
            Intent intent = new Intent(this, FragmentTabsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (mobileStep == BindMobileStep.CONFIRM_VERIY_CODE && stepListener != null) {
            stepListener.onVerifyStep(fromFragmentTab);
        }
    }


    private void initViews() {
        passwordEdit = (EditText) findViewById(R.id.login_pwd);
        purposeText = (TextView) findViewById(R.id.bind_purpose);
        phoneOrEmailEdit = (EditText) findViewById(R.id.phone_or_email);
        getAuthCodeButton = (Button) findViewById(R.id.get_auth_code);
        getAuthCodeButton.setOnClickListener(this);
        progressView = (ImageView) findViewById(R.id.progress);
        // Phone mode switches the field to phone input, while email mode keeps the layout's input
        // type. The password field is shown only for "change_bind", where isInputValid requires
        // it.
        if (accountType == 1) {
            if ("bind".equals(bindAction)) {
                purposeText.setText(R.string.binding_mobile_phone_hint);
                passwordEdit.setVisibility(View.GONE);
            } else if ("change_bind".equals(bindAction)) {
                purposeText.setText(R.string.change_phone_bind_purpose);
                passwordEdit.setVisibility(View.VISIBLE);
            }
            phoneOrEmailEdit.setHint(R.string.enter_your_phone);
            phoneOrEmailEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (accountType == 2) {
            if ("bind".equals(bindAction)) {
                purposeText.setText(R.string.email_bind_purpose);
                passwordEdit.setVisibility(View.GONE);
            } else if ("change_bind".equals(bindAction)) {
                purposeText.setText(R.string.change_email_bind_purpose);
                passwordEdit.setVisibility(View.VISIBLE);
            }
            phoneOrEmailEdit.setHint(R.string.enter_your_email);
        }
    }

    /**
     * For "bind" only the phone or email is checked. Any other action, including null, also needs
     * a valid password first, and && skips the address check and its toast when the password
     * fails.
     */
    private boolean isInputValid() {
        if ("bind".equals(bindAction)) {
            return isPhoneOrEmailValid();
        } else {
            return isPasswordValid() && isPhoneOrEmailValid();
        }
    }

    /**
     * Empty input or fewer than 6 characters shows a toast, more than 20 returns false with no
     * toast, and 6 to 20 passes. Example: "abc12" (5 chars) shows password_short.
     */
    private boolean isPasswordValid() {
        boolean result = false;
        String pwd = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showToast(R.string.password_null);
        } else if (pwd.length() < 6) {
            ToastUtil.showToast(R.string.password_short);
        } else if (pwd.length() > 20) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * The checks run in order and stop at the first failure, each with its own toast; an
     * accountType other than 1 or 2 passes unchecked.
     */
    private boolean isPhoneOrEmailValid() {
        String phone = phoneOrEmailEdit.getText().toString();
        if (accountType == 1) {
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.showToast(R.string.phone_number_empty);
                return false;
            }
            if (!CommonUtils.isValidPhoneNumber(phone)) {
                ToastUtil.showToast(R.string.input_correct_phone);
                return false;
            }
        } else if (accountType == 2) {
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.showToast(R.string.email_empty);
                return false;
            }
            if (phone.contains("@nubia")) {
                ToastUtil.showToast(R.string.change_email);
                return false;
            }
            if (!CommonUtils.isValidEmail(phone)) {
                ToastUtil.showToast(R.string.input_correct_email);
                return false; 
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.get_auth_code:
                // The spinner starts before the first request and stays until a handler case calls
                // hideProgress.
                if (isInputValid()) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_sending));
                    if ("bind".equals(bindAction)) {
                        requestUseCheck();
                    } else if ("change_bind".equals(bindAction)) {
                        requestLoginPwdCheck();
                    }
                }
                break;
        }
    }

    /**
     * Every request in the chain uses this one callback, so the tag passed as url tells the
     * responses apart. Each branch maps the response to one resultHandler code, and an unknown tag
     * produces no message.
     */
    RequestCallback requestListener = new RequestCallback() {
        @Override
        public void onSuccess(String data, String url) {
            Message msg = null;
            if ("request_mobile_used".equals(url)) {
                Log.e("bind", "--------->mobile used: " + data);
                JsonBaseParser parser = new JsonBaseParser();
                parser.onRawResponse(data);
                int code = parser.getErrorCode();
                // Error code 1 means the number is free and moves on to requesting a code (0x04),
                // message "2008" means it is taken (0x05), and anything else is a generic failure
                // (0x03).
                if (code == 1) {
                    msg = resultHandler.obtainMessage(0x04);
                } else if (parser.getMessage().equals("2008")) {
                    msg = resultHandler.obtainMessage(0x05);
                } else {
                    msg = resultHandler.obtainMessage(0x03);
                }
            } else if ("request_check_email_use".equals(url)) {
                Log.e("bind", "--------->check email use " + data);
                JsonBaseParser parser = new JsonBaseParser();
                parser.onRawResponse(data);
                int code = parser.getErrorCode();
                // The email branch follows the same pattern: 1 continues (0x07), "2007" means
                // taken (0x08), "2006" goes to the error path below, and anything else is generic
                // (0x06).
                if (code == 1) {
                    msg = resultHandler.obtainMessage(0x07);
                } else if (parser.getMessage().equals("2007")) {
                    msg = resultHandler.obtainMessage(0x08);
                } else if (parser.getMessage().equals("2006")) {
                    // Reported through the 0x01 error path, which hides the spinner and hands
                    // the code to LoginErrorHandler.
                    msg = resultHandler.obtainMessage(0x01);
                    msg.obj = "2006";
                } else {
                    msg = resultHandler.obtainMessage(0x06);
                }
            } else if ("request_get_mobile_authcode".equals(url)) {
                // Phone-code responses use a different parser from the others; result code 1 means
                // sent (0x02), and anything else passes the server message to LoginErrorHandler
                // via 0x01.
                HttpRequest res = ResponseParsers.parseFeedResult(data);
                if (res.getResultCode() == 1) {
                    msg = resultHandler.obtainMessage(0x02);
                } else {
                    msg = resultHandler.obtainMessage(0x01);
                    msg.obj = res.getMessage();
                }
            } else if ("request_get_email_authcode".equals(url)) {
                JsonBaseParser parser = new JsonBaseParser();
                parser.onRawResponse(data);
                int code = parser.getErrorCode();
                if (code == 1) {
                    msg = resultHandler.obtainMessage(0x02);
                } else {
                    msg = resultHandler.obtainMessage(0x01);
                    msg.obj = parser.getMessage();
                }
            } else if ("request_check_login_pwd".equals(url)) {
                JsonBaseParser parser = new JsonBaseParser();
                parser.onRawResponse(data);
                int code = parser.getErrorCode();
                // 0x010, 0x011 and 0x012 are hex 16, 17 and 18, so they do not collide with the
                // lower codes.
                if (code == 1) {
                    msg = resultHandler.obtainMessage(0x010);
                } else {
                    msg = resultHandler.obtainMessage(0x011);
                }
            }
            if (msg != null) {
                msg.sendToTarget();
            }
        }

        @Override
        public void onError(RequestException e, String url) {
            Message msg = null;
            if ("request_mobile_used".equals(url)) {
                msg = resultHandler.obtainMessage(0x03);
            } else if ("request_check_email_use".equals(url)) {
                msg = resultHandler.obtainMessage(0x06);
            } else if ("request_get_mobile_authcode".equals(url) || "request_get_email_authcode".equals(url)) {
                // A network failure on either code request reports "404", which handler case 0x01
                // parses and passes to LoginErrorHandler.
                msg = resultHandler.obtainMessage(0x01);
                msg.obj = "404";
            } else if ("request_check_login_pwd".equals(url)) {
                msg = resultHandler.obtainMessage(0x012);
            }
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    };

    private void requestUseCheck() {
        if (accountType == 1) {
            RequestManager.INSTANCE.requestCheckMobileUse(XApplication.getContext(), phoneOrEmailEdit.getText().toString(), "request_mobile_used",
                    requestListener);
        } else if (accountType == 2) {
            RequestManager.INSTANCE.requestCheckEmailUse(XApplication.getContext(), phoneOrEmailEdit.getText().toString(),
                    "request_check_email_use", requestListener);
        }
    }

    private void requestLoginPwdCheck() {
        RequestManager.INSTANCE.requestCheckLoginPwd(XApplication.getContext(), passwordEdit.getText().toString(), "request_check_login_pwd", requestListener);
    }

    private void requestAuthCode() {
        if (accountType == 1) {
            // Sends a fixed "2" along with the number; the email request passes two null trailing
            // arguments.
            RequestManager.INSTANCE.requestMobileCode(XApplication.getContext(), phoneOrEmailEdit.getText().toString(), "2",
                    "request_get_mobile_authcode", requestListener);
        } else if (accountType == 2) {
            RequestManager.INSTANCE.requestEmailAuthCode(XApplication.getContext(), phoneOrEmailEdit.getText().toString(),
                    "request_get_email_authcode", requestListener, null, null);
        }
    }

    /**
     * Created while the activity is constructed, which happens on the main thread, so toasts,
     * fragment changes and follow-up requests all start there.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // obj is either a numeric string error code or absent. A String is parsed and
                // shown by LoginErrorHandler; a non-numeric String throws NumberFormatException,
                // which is caught and printed with no toast. A missing obj shows the generic
                // network error.
                case 0x01:
                    hideProgress();
                    if (msg.obj != null && msg.obj instanceof String) {
                        try {
                            LoginErrorHandler handler = new LoginErrorHandler(XApplication.getContext());
                            handler.showError(Integer.parseInt((String) msg.obj));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtil.showToast(R.string.detail_network_error);
                    }
                    break;
                case 0x02:
                    hideProgress();
                    showVerifyCodeStep();
                    break;
                case 0x03:
                    hideProgress();
                    ToastUtil.showToast(R.string.detail_network_error);
                    break;
                // Cases 0x04, 0x07 and 0x010 keep the spinner running because they chain into the
                // next request.
                case 0x04:
                    requestAuthCode();
                    break;
                case 0x05:
                    hideProgress();
                    ToastUtil.showToast(R.string.mobile_is_used);
                    break;
                case 0x06:
                    hideProgress();
                    ToastUtil.showToast(R.string.detail_network_error);
                    break;
                case 0x07:
                    requestAuthCode();
                    break;
                case 0x08:
                    hideProgress();
                    ToastUtil.showToast(R.string.email_is_used);
                    break;
                // Password accepted; the change flow continues with the same use check that the
                // bind flow starts with.
                case 0x010:
                    requestUseCheck();
                    break;
                case 0x011:
                    hideProgress();
                    ToastUtil.showToast(R.string.login_pwd_error);
                    break;
                case 0x012:
                    hideProgress();
                    ToastUtil.showToast(R.string.detail_network_error);
                    break;
            }

        }
    };

    private void hideProgress() {
        progressView.clearAnimation();
        progressView.setVisibility(View.GONE);
    }

    /**
     * Reads the address from the field again; the fragment goes into R.id.root over the form and
     * onto the back stack.
     */
    private void showVerifyCodeStep() {
        VerifyCodeAndPwdFragment fragment = VerifyCodeAndPwdFragment.newInstance(phoneOrEmailEdit.getText().toString(), accountType, bindAction);
        FragmentTransaction ftran = this.getSupportFragmentManager().beginTransaction();
        ftran.add(R.id.root, fragment);
        ftran.addToBackStack(null);
        ftran.commitAllowingStateLoss();
        // Assigning the fragment as stepListener requires VerifyCodeAndPwdFragment to implement
        // VerifyStepListener; it is set before showConfirmStep so onNextClick in the confirm step
        // finds it.
        stepListener = fragment;
        showConfirmStep();
    }

    private enum BindMobileStep {
        GET_VERIY_CODE, CONFIRM_VERIY_CODE
    }

    /**
     * After this call onNextClick forwards to stepListener instead of skipping, and the dynamic
     * button reads "finish".
     */
    public void showConfirmStep() {
        mobileStep = BindMobileStep.CONFIRM_VERIY_CODE;
        if (accountType == 1) {
            setTitleText(R.string.phone_verify);
        } else {
            setTitleText(R.string.email_verify);
        }
        showDynamicView(XApplication.getXResource().getString(R.string.finish));
    }

    @Override
    public void onBackPressed() {
        // Back finishes without calling super, so the verify fragment's back-stack entry is not
        // popped first; when launched from the tab screen it also deletes temporary feeds and logs
        // out to the login screen.
        finish();
        if (fromFragmentTab) {
            FeedDao.deleteTempFeeds(XApplication.getContext());
            AccountPrefs.logoutAndGoToLogin(XApplication.getContext());
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
