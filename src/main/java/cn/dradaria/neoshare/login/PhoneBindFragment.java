/*
 * Drives a phone-binding form for an account that arrived through a third-party sign-in. The user
 * enters a phone number, an SMS code and a password, asks for a code, then submits the bind. The
 * neoshare_bind argument picks one of two request paths: RequestManager with the shared
 * requestListener callback, or the account client with an inline NetResponseListener. Replies
 * become numbered messages, either for uiHandler, which runs a 60-second resend countdown or shows
 * errors, or for the static parentHandler set by newInstance. isViewActive, fed by lifecycle
 * flags, gates all UI handling in uiHandler.
 */
package cn.dradaria.neoshare.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.framework.ActivityStates;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.service.RequestManager;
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

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements TextWatcher so that one listener on all three inputs can keep the next button enabled
 * only while every field has text. Implements OnClickListener so that one onClick dispatches every
 * clickable view by its id.
 */
@Instrumented
public class PhoneBindFragment extends Fragment implements TextWatcher, OnClickListener {
    /**
     * Static, so every instance shares it and each newInstance call replaces it. It must be set
     * before any click or reply reaches code that posts to it.
     */
    private static Handler parentHandler;
    private Timer timer;
    private TimerTask timerTask;
    private TextView bindByEmailText;
    private EditText phoneInput;
    private EditText passwordInput;
    private EditText codeInput;
    private Button nextButton;
    private ImageView showPswIcon;
    private TextView getCodeButton;
    /**
     * Starts true to match the masked password field; togglePasswordVisibility flips it after
     * switching the input type.
     */
    private boolean passwordHidden = true;
    private AccessInfo accessInfo;
    private View rootView;
    /**
     * Seconds left before a code can be requested again. It is reset to 60 on each successful code
     * request and lowered once per timer tick.
     */
    private int countdown = 60;
    /**
     * Read from the neoshare_bind argument. True sends code and bind requests through
     * RequestManager; false sends them through the account client.
     */
    private boolean bindNeoshare = false;
    protected Activity activity;
    /**
     * Set by onDestroy and onDetach, cleared in onResume, and read only by isViewActive.
     */
    protected boolean destroyed;
    protected boolean detached;

    /**
     * The ActivityInfo start and end calls bracket the work of each lifecycle method for tracing;
     * onCreateView, onResume and onStart follow the same pattern.
     */
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so the fragment is built through newInstance with a
        // Bundle. submitBind reads accessInfo, so that Bundle is expected to carry access_info.
        accessInfo = (AccessInfo) getArguments().getParcelable("access_info");
        bindNeoshare = getArguments().getBoolean("neoshare_bind");
        // Captured once at create time for isViewActive, not re-read later.
        activity = getActivity();
        ActivityInfo.endCreateFragment(this.getClass().getName());
    }

    /**
     * Stores the handler in the static field before building the fragment, so the latest caller's
     * handler is the one that all instances post to.
     */
    public static PhoneBindFragment newInstance(Handler parentHandler, Bundle bundle) {
        PhoneBindFragment.parentHandler = parentHandler;
        PhoneBindFragment view = new PhoneBindFragment();
        view.setArguments(bundle);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(this.getClass().getName());
        // The view is inflated only once and kept in rootView. On a later onCreateView the same
        // view is first removed from its old parent, because a View that still has a parent cannot
        // be added to a new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflateContentView(inflater, container);
        }
        View res = rootView;
        ActivityInfo.endTraceFragment(this.getClass().getName());
        return res;
    }

    private View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View res = inflater.inflate(R.layout.phone_bind, container, false);
        phoneInput = (EditText) res.findViewById(R.id.phone);
        // The fragment watches all three fields, so afterTextChanged re-evaluates the next button
        // on any edit.
        phoneInput.addTextChangedListener(this);
        passwordInput = (EditText) res.findViewById(R.id.user_password);
        passwordInput.addTextChangedListener(this);
        codeInput = (EditText) res.findViewById(R.id.code);
        codeInput.addTextChangedListener(this);
        bindByEmailText = (TextView) res.findViewById(R.id.bind_by_email);

        nextButton = (Button) res.findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        getCodeButton = (TextView) res.findViewById(R.id.get_verify_code);
        getCodeButton.setOnClickListener(this);

        showPswIcon = (ImageView) res.findViewById(R.id.show_psw);
        // The click target is the surrounding layout rather than the icon, so onClick matches
        // show_psw_layout.
        res.findViewById(R.id.show_psw_layout).setOnClickListener(this);

        bindByEmailText.setOnClickListener(this);
        // Wraps the string resource in u tags so that Html.fromHtml renders it underlined.
        bindByEmailText.setText(Html.fromHtml("<u>"
                + getResources().getString(R.string.bind_by_email).toString() + "</u>"));
        return res;
    }

    public void onClick(View v) {
        // Records the click before it is dispatched by view id.
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.show_psw_layout:
                togglePasswordVisibility();
                break;
            case R.id.next:
                // The next button requires a valid phone, a code and a password; the code button
                // needs only a valid phone.
                if (checkInput(true)) {
                    submitBind();
                }
                break;
            case R.id.get_verify_code:
                if (checkInput(false)) requestVerifyCode();
                break;
            case R.id.bind_by_email:
                // Hands this case to the parent as message 7; this fragment does not handle that
                // message itself.
                parentHandler.sendEmptyMessage(7);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the bind request and then, whichever path ran, posts message 3 to parentHandler right
     * after starting it, without waiting for a reply.
     */
    private void submitBind() {
        if (bindNeoshare) {
            LogUtil2.logInfoTag("PhoneBindFragment", "onNextClick bindPhone=" + bindNeoshare);
            // The tag request_bind_mobile is how requestListener routes the reply to
            // handleBindResult.
            RequestManager.INSTANCE.requestBindAccountPhone(XApplication.getContext(), "0",
                    phoneInput.getText().toString(), codeInput.getText().toString(), passwordInput.getText().toString(),
                    "request_bind_mobile", accessInfo.getOpenid(), accessInfo.getType(), requestListener);
        } else {
            NetResponseListener listener = new NetResponseListener() {
                @Override
                public void onResult(Object result) {
                    handleResult((CommonResponse) result);
                }

                public void handleResult(CommonResponse result) {
                    LogUtil2.logInfoTag("PhoneBindFragment",
                            "onNextClick onResult=" + result.getErrorCode());
                    // On this path an error code of 0 means success, and the unique_code value
                    // goes to parentHandler as message 2. Any other code becomes uiHandler message
                    // 4, carrying the code and the server message, which is then shown as a toast.
                    if (result.getErrorCode() == 0) {
                        parentHandler.obtainMessage(2, result.get("unique_code")).sendToTarget();
                    } else {
                        LogUtil2.logInfoTag(
                                "PhoneBindFragment",
                                "onNextClick onResult errorCode=" + result.getErrorCode()
                                        + ";errorMessage=" + result.getErrorMessage());
                        Message message = uiHandler.obtainMessage(4);
                        message.arg1 = result.getErrorCode();
                        message.obj = result.getErrorMessage();
                        message.sendToTarget();
                    }
                }
            };
            // The sign-in type picks the numeric platform code passed to the client: qq gives 0,
            // sina_weibo 1 and wechat 2. Wechat also passes the openid in the slot the other two
            // leave null. Any other type sends no request, yet message 3 is still posted.
            String accessType = accessInfo.getType();
            if ("qq".equals(accessType)) {
                XApplication.getAccountFullClient().thirdAccountloginByBindMobile(
                        phoneInput.getText().toString(), passwordInput.getText().toString(),
                        accessInfo.getNickname(), accessInfo.getUserImageUrl(), accessInfo.getOpenid(), null, accessInfo.getAccessToken(),
                        0, codeInput.getText().toString(), listener);
            } else if ("sina_weibo".equals(accessType)) {
                XApplication.getAccountFullClient().thirdAccountloginByBindMobile(
                        phoneInput.getText().toString(), passwordInput.getText().toString(),
                        accessInfo.getNickname(), accessInfo.getUserImageUrl(), accessInfo.getOpenid(), null, accessInfo.getAccessToken(),
                        1, codeInput.getText().toString(), listener);
            } else if ("wechat".equals(accessType)) {
                XApplication.getAccountFullClient().thirdAccountloginByBindMobile(
                        phoneInput.getText().toString(), passwordInput.getText().toString(),
                        accessInfo.getNickname(), accessInfo.getUserImageUrl(), accessInfo.getOpenid(), accessInfo.getOpenid(),
                        accessInfo.getAccessToken(), 2, codeInput.getText().toString(), listener);
            }
        }
        parentHandler.sendEmptyMessage(3);
    }

    /**
     * Requests an SMS code for the entered phone. Success on either path ends in uiHandler message
     * 1, which starts the countdown, and failure ends in message 2. Like submitBind, it posts
     * message 3 to parentHandler right after starting the request.
     */
    private void requestVerifyCode() {
        if (bindNeoshare) {
            // The tag request_get_mobile_authcode routes the reply in requestListener, where
            // success is a parsed code of 1. The account client path instead treats an error code
            // of 0 as success.
            RequestManager.INSTANCE.requestMobileCode(XApplication.getContext(),
                    phoneInput.getText().toString(), "2",
                    "request_get_mobile_authcode", requestListener);
        } else {
            XApplication.getAccountFullClient().fetchBindThirdAccountSmsCode(
                    phoneInput.getText().toString(), new NetResponseListener() {
                        @Override
                        public void onResult(Object result) {
                            handleResult((CommonResponse) result);
                        }

                        public void handleResult(CommonResponse result) {
                            if (result.getErrorCode() == 0) {
                                uiHandler.sendEmptyMessage(1);
                            } else {
                                Message message = uiHandler.obtainMessage(2);
                                message.arg1 = result.getErrorCode();
                                message.obj = result.getErrorMessage();
                                uiHandler.sendMessage(message);
                            }
                        }
                    });
        }
        parentHandler.sendEmptyMessage(3);
    }

    /**
     * Maps a RequestManager bind reply. Error code 1 is success and goes to parentHandler as
     * message 2 with arg1 set to 5. Otherwise the message text 10010 or 10011 picks a localized
     * error string, and anything else sends message 4 with no text, which uiHandler shows as the
     * network error string.
     */
    private void handleBindResult(JsonBaseParser result) {
        Message message;
        if (result.getErrorCode() == 1) {
            message = parentHandler.obtainMessage(2);
            message.arg1 = 5;
        } else if ("10010".equals(result.getMessage())) {
            message = uiHandler.obtainMessage(4);
            message.obj = XApplication.getContext().getString(R.string.verify_code_error);
        } else if ("10011".equals(result.getMessage())) {
            message = uiHandler.obtainMessage(4);
            message.obj = XApplication.getContext().getString(
                    R.string.bbs_verification_code_overdue);
        } else {
            message = uiHandler.obtainMessage(4);
        }
        message.sendToTarget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting destroyed first makes isViewActive false, so queued messages no longer touch the
        // UI. The timer is then cancelled, and the null token drops every pending uiHandler
        // message and callback.
        destroyed = true;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detached = true;
    }

    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        // Clears both flags so that a fragment returning to the foreground handles messages again.
        destroyed = false;
        detached = false;
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    /**
     * The code is only logged. On the RequestManager path the message text is parsed as a numeric
     * code for LoginErrorHandler. If that throws, for example on a localized sentence, the raw
     * text is toasted instead. The account client path always toasts the text.
     */
    private void handleErrorCode(int code, String errorMsg) {
        LogUtil2.logInfoTag("kdw", "handleErrorCode errorCode=" + code);
        if (bindNeoshare) {
            try{
                new LoginErrorHandler(XApplication.getContext()).showError(Integer.parseInt(errorMsg));
            }catch (Exception e){
                ToastUtil.showToast(errorMsg);
            }
        } else {
            ToastUtil.showToast(errorMsg);
        }
    }

    /**
     * Returns true only when the phone is non-empty and passes CommonUtils.isValidPhoneNumber,
     * and, when checkCode is true, the code is non-empty and checkPassword passes. Each failure
     * shows one toast and stops, so the user sees only the first problem.
     */
    private boolean checkInput(boolean checkCode) {
        boolean valid = false;
        String phone = phoneInput.getText().toString();
        LogUtil2.logInfoTag("kdw", "checkInput phone=" + phone);
        if (TextUtils.isEmpty(phone) || !CommonUtils.isValidPhoneNumber(phone)) {
            ToastUtil.showToast(R.string.input_phone_format_error);
        } else {
            if (checkCode) {
                if (TextUtils.isEmpty(codeInput.getText().toString())) {
                    ToastUtil.showToast(R.string.input_active_code);
                } else {
                    valid = checkPassword();
                }
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Accepts any non-empty password of at least 6 characters, counted untrimmed: "12345" fails as
     * too short and "123456" passes.
     */
    private boolean checkPassword() {
        boolean valid = false;
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(R.string.password_null);
        } else if (password.length() < 6) {
            ToastUtil.showToast(R.string.password_short);
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * passwordHidden holds the state before the switch: false masks the field again and true shows
     * plain text. The flag is flipped last.
     */
    private void togglePasswordVisibility() {
        if (!passwordHidden) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPswIcon.setImageResource(R.drawable.psw_hide);
        } else {
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            showPswIcon.setImageResource(R.drawable.psw_show);
        }
        // Collapses the selection to its end after the type change so the cursor stays in place;
        // this is skipped for an empty field.
        if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
            passwordInput.setSelection(passwordInput.getSelectionEnd());
        }
        passwordHidden = !passwordHidden;
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment, so network callbacks and
     * timer ticks reach the views only through here. Message 1 starts the countdown, 2 and 4
     * report an error, and 3 is one countdown tick.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops every message once the fragment or its Activity is gone, so no view is touched
            // after teardown.
            if (!isViewActive()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    countdown = 60;
                    parentHandler.sendEmptyMessage(4);
                    // An earlier timer is cancelled before a new one is made, so repeated
                    // successes never run two countdowns at once.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so it only posts message 3
                            // back to this handler instead of touching the view.
                            sendEmptyMessage(3);
                        }
                    };
                    // The first tick comes after 1 s and then one every 1 s. Ticks 1 to 60 show 59
                    // down to 0, and tick 61 restores the button and stops the timer.
                    timer.schedule(timerTask, 1000, 1000);
                    break;
                case 2:
                    parentHandler.sendEmptyMessage(4);
                    // A reply with no message text falls back to the network error string.
                    if(msg.obj!=null) {
                        handleErrorCode(msg.arg1, (String) msg.obj);
                    }else{
                        handleErrorCode(msg.arg1, XApplication.getContext().getString(R.string.network_error));
                    }
                    break;
                case 3:
                    if (countdown > 0) {
                        countdown--;
                        String text = XApplication.getContext().getString(R.string.get_code_again,
                                countdown + "");
                        getCodeButton.setText(text);
                        // Removing the listener stops the code button from firing while the
                        // countdown runs; the else branch reattaches it.
                        getCodeButton.setOnClickListener(null);
                    } else {
                        getCodeButton.setOnClickListener(PhoneBindFragment.this);
                        getCodeButton.setText(R.string.get_code_again2);
                        timer.cancel();
                        timer.purge();
                    }
                    break;
                case 4:
                    parentHandler.sendEmptyMessage(4);
                    if(msg.obj!=null) {
                        handleErrorCode(msg.arg1, (String) msg.obj);
                    }else{
                        handleErrorCode(msg.arg1, XApplication.getContext().getString(R.string.network_error));
                    }
                    break;
            }
        }
    };

    /**
     * Shared callback for both RequestManager requests; the tag passed with each request decides
     * how the raw reply is parsed.
     */
    RequestCallback requestListener = new RequestCallback() {

        @Override
        public void onSuccess(String result, String tag) {
            LogUtil2.logErrorTag("PhoneBindFragment", "--------------->complete = " + result);
            LogUtil2.logErrorTag("PhoneBindFragment", "-------------->complete = " + tag);
            if ("request_get_mobile_authcode".equals(tag)) {
                HttpRequest req = ResponseParsers.parseFeedResult(result);
                if (1 == (req.getCode())) {
                    uiHandler.sendEmptyMessage(1);
                } else {
                    Message message = uiHandler.obtainMessage(2);
                    message.obj = req.getMessage();
                    message.sendToTarget();
                }
            } else if ("request_bind_mobile".equals(tag)) {
                // Bind replies go through JsonBaseParser so that handleBindResult can read both
                // the error code and the message.
                JsonBaseParser result1 = new JsonBaseParser();
                result1.onRawResponse(result);
                handleBindResult(result1);
            }
        }

        @Override
        public void onError(RequestException arg0, String tag) {
            LogUtil2.logErrorTag("PhoneBindFragment", "-------------------->onError " + tag);
            // Errors carry no text, so for either tag uiHandler falls back to the network error
            // string.
            if ("request_get_mobile_authcode".equals(tag)) {
                uiHandler.sendEmptyMessage(2);
            } else if ("request_bind_mobile".equals(tag)) {
                uiHandler.sendEmptyMessage(4);
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Re-checks all three fields whichever one changed. Whitespace-only input counts as empty, so
     * the button stays disabled until every field has visible text; checkInput still validates on
     * click.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(phoneInput.getText().toString().trim())
                && !TextUtils.isEmpty(codeInput.getText().toString().trim())
                && !TextUtils.isEmpty(passwordInput.getText().toString().trim()))
            nextButton.setEnabled(true);
        else
            nextButton.setEnabled(false);
    }
    /**
     * True only when the cached Activity exists, is neither finishing nor destroyed according to
     * ActivityStates, and this fragment has not been destroyed or detached since its last
     * onResume.
     */
    protected boolean isViewActive() {
        return activity != null && !destroyed && !detached
                && !activity.isFinishing() && !ActivityStates.isActivityDestroyed(activity);
    }

    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }
    /**
     * Uses the simple class name for tracing, while onCreate, onCreateView, onResume and onPause
     * pass the full name.
     */
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    /**
     * The tracing call comes after super here, unlike onPause, where it comes before.
     */
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
