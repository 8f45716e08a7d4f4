/*
 * Second step of binding, or changing the binding of, a phone number or email. The user types the
 * verification code and, on a first bind of an account not yet bound, a new password. newInstance
 * packs the arguments and onCreate unpacks them. onCreateView inflates the view once and starts a
 * 60-second resend countdown. The host activity calls onConfirm to validate the input and call
 * CircleService.bindAccount. Results arrive in bindCallback, which turns them into message codes
 * for handler, where all view updates happen. Codes: 1 is a tick, 2 an auth-code error, 3 a wrong
 * code, 4 an expired code, 5 success, 6 another failure and 7 a network error.
 */
package cn.dradaria.neoshare.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginHelper2;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.base.ParsedResult;
import cn.dradaria.neoshare.service.model.BaseResponse;
import cn.dradaria.neoshare.service.parser.ResponseParser;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class VerifyCodeAndPwdFragment extends Fragment implements View.OnClickListener, BindPhoneEmailActivity.ConfirmCallback {

    private EditText verifyCodeInput;
    private EditText passwordInput;
    private ImageView progressView;
    private Button countDownButton;
    private View rootView;

    /**
     * Length of the resend countdown in seconds. It is also the number shown on the button before
     * the first tick.
     */
    private static int countdownSeconds = 60;
    private Timer countDownTimer;
    private TimerTask countDownTask;
    /**
     * Decremented by each tick message and reset by startCountDown.
     */
    private int remainingSeconds = countdownSeconds;
    /**
     * Set by onConfirm and read when a bind succeeds, to decide whether to open the tabs activity.
     */
    private boolean fromFragmentTab = false;
    /** 绑定手机，还是邮箱*/
    private int bindType;
    /** 手机号或邮箱号*/
    private String phoneOrEmail;
    /** 是绑定还是修改绑定*/
    private String bindAction;
    /**
     * Read from prefs only for the "bind" action, so it stays false for "change_bind". It decides
     * whether a password is required and sent.
     */
    private boolean phoneOrEmailBound = false;

    /**
     * bindType 1 takes the phone branches and 2 the email branches. bindAction is compared against
     * "bind" and "change_bind".
     */
    public static VerifyCodeAndPwdFragment newInstance(String phoneAndEmail, int bindType,
            String bindAction) {
        Bundle arguments = new Bundle();
        arguments.putString("phone_and_email", phoneAndEmail);
        arguments.putInt("account_bind_type", bindType);
        arguments.putString("bind_action", bindAction);
        VerifyCodeAndPwdFragment fragment = new VerifyCodeAndPwdFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Assumes the fragment was built through newInstance, because getArguments would otherwise
        // have none of these keys.
        phoneOrEmail = arguments.getString("phone_and_email");
        bindType = arguments.getInt("account_bind_type");
        bindAction = arguments.getString("bind_action");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached. On a later call it is detached from its old parent and
        // returned as is, so typed input is kept and the countdown is not restarted.
        if (rootView != null) {
            ViewGroup mainView = (ViewGroup) rootView.getParent();
            if (null != mainView) {
                mainView.removeView(rootView);
            }
        } else {
            View view = inflater
                    .inflate(R.layout.fragment_bind_verifycode_pwd, container, false);
            
            verifyCodeInput = (EditText) view.findViewById(R.id.verify_code_et);
            passwordInput = (EditText) view.findViewById(R.id.setting_pwd_et);
            // The password field shows only on a first bind when prefs say no phone or email is
            // bound yet. It is always hidden for a change of binding.
            if ("bind".equals(bindAction)) {
                // 如果手机或邮箱绑定，则不显示设置密码选项，否则显示选项
                phoneOrEmailBound = PrefsUtil.getBoolean(
                        XApplication.getContext(), "phone_or_email_bind", false);
                if (true == phoneOrEmailBound) {
                    passwordInput.setVisibility(View.GONE);
                } else {
                    passwordInput.setVisibility(View.VISIBLE);
                }
            } else if ("change_bind".equals(bindAction)) {
                passwordInput.setVisibility(View.GONE);
            }

            countDownButton = (Button) view.findViewById(R.id.count_down_btn);
            countDownButton.setOnClickListener(this);
            countDownButton.setText(XApplication.getXResource().getString(R.string.get_code_again, ""+countdownSeconds));
            // The button stays disabled until the countdown reaches zero.
            countDownButton.setEnabled(false);
            startCountDown();
            progressView = (ImageView) view.findViewById(R.id.bind_mobile_progress);
            rootView = view;
        }
        return rootView;
    }

    /**
     * A Timer thread can't touch views, so each second it only posts message 1 to handler, which
     * does the counting on handler's thread. The first tick comes one second after scheduling.
     */
    private void startCountDown() {
        remainingSeconds = countdownSeconds;
        countDownTimer = new Timer();
        countDownTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        countDownTimer.schedule(countDownTask, 1000, 1000);
    }

    @Override
    public void onClick(View v) {
        // A resend disables the button and restarts the countdown before asking for a new code.
        // The "2" argument is passed as it stands.
        switch (v.getId()) {
            case R.id.count_down_btn:
                countDownButton.setEnabled(false);
                startCountDown();
                if (1 == bindType) {
                    // 获取短信验证码（绑定手机）
                    CircleService.INSTANCE.requestMobileAuthCode(phoneOrEmail, "2",
                            "request_get_mobile_authcode", bindCallback);
                } else if (2 == bindType) {
                    // 获取邮箱验证码(绑定邮箱)
                    CircleService.INSTANCE.requestEmailAuthCode(phoneOrEmail,
                            "request_get_email_authcode", bindCallback, null, null);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer and clearing queued messages keeps ticks or late results from
        // reaching this fragment's views after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.purge();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfirm(boolean fromTab) {
        fromFragmentTab = fromTab;
        boolean allow = false;
        /**
         * 绑定或换绑，需要满足条件：1.填写了验证码 2.如果第一次绑定需要填写密码,并符合密码规范
         */
        if ("bind".equals(bindAction) && false == phoneOrEmailBound) {
            if (isVerifyCodeValid()) {
                String password = passwordInput.getText().toString();
                boolean passwordValid = true;
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.show(R.string.password_null);
                    passwordValid = false;
                } else if (password.length() < 6) {
                    ToastUtil.show(R.string.password_short);
                    passwordValid = false;
                } else if (password.length() > 20) {
                    passwordValid = false;
                }
                allow = passwordValid;
            }
        } else {
            allow = isVerifyCodeValid();
        }
        if (allow) {
            // The spinner runs until handler hides it on code 3, 4, 5, 6 or 7.
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation(AnimationUtils.loadAnimation(
                    XApplication.getContext(), R.anim.comment_sending));
            if ("bind".equals(bindAction)) {
                if (1 == bindType) {
                    // 绑定手机
                    String password = (false == phoneOrEmailBound)
                            ? passwordInput.getText().toString() : null;
                    // "0" selects bind and "1" selects change of binding. The phone calls pass
                    // bindCallback last, while the email calls pass it sixth.
                    CircleService.INSTANCE.bindAccount("0", phoneOrEmail,
                            verifyCodeInput.getText().toString(), password,
                            "request_bind_mobile", null, null, bindCallback);
                } else if (2 == bindType) {
                    // 绑定邮箱
                    AppLog.d("bind","------------->bind email");
                    String password = (false == phoneOrEmailBound)
                            ? passwordInput.getText().toString() : null;
                    CircleService.INSTANCE.bindAccount("0", phoneOrEmail,
                            verifyCodeInput.getText().toString(), password,
                            "request_bind_email", bindCallback, null, null);
                }
            } else if ("change_bind".equals(bindAction)) {
                if (1 == bindType) {
                    // 换绑手机
                    CircleService.INSTANCE.bindAccount("1", phoneOrEmail,
                            verifyCodeInput.getText().toString(), null,
                            "request_change_bind_mobile", null, null,
                            bindCallback);
                } else if (2 == bindType) {
                    // 换绑邮箱
                    CircleService.INSTANCE.bindAccount("1", phoneOrEmail,
                            verifyCodeInput.getText().toString(), null,
                            "request_change_bind_email", bindCallback,
                            null, null);
                }
            }
        }
    }
    /** 验证码是否已填写*/
    private boolean isVerifyCodeValid() {
        // Checks only that the code is non-empty. Its format is left to the server.
        if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
            ToastUtil.show(R.string.input_verify_code);
            return false;
        }
        return true;
    }
    /** 隐藏进度条*/
    private void hideProgress() {
        progressView.clearAnimation();
        progressView.setVisibility(View.GONE);
    }
    /** 绑定时使用*/
    ServiceCallback bindCallback = new ServiceCallback() {

        @Override
        public void onSuccess(String result, String method) {
            if ("request_get_mobile_authcode".equals(method)) {
                ParsedResult pr = ResponseParser.parse(result);
                AppLog.d("bind",
                        "--------------->complete  getCode: " + result);
                // 此时说明获取验证码失败
                if (1 != pr.getCode()) {
                    Message msg = handler.obtainMessage(2);
                    msg.obj = pr.getErrorCode();
                    msg.sendToTarget();
                }
            } else if ("request_get_email_authcode".equals(method)) {
                BaseResponse baseResponse = new BaseResponse();
                baseResponse.parse(result);
                if (baseResponse.getCode() != 1) {
                    Message msg = handler.obtainMessage(2);
                    msg.obj = baseResponse.getErrorCode();
                    msg.sendToTarget();
                }
            } else if ("request_bind_mobile".equals(method)
                    || "request_bind_email".equals(method)
                    || "request_change_bind_mobile".equals(method)
                    || "request_change_bind_email".equals(method)) {
                AppLog.d("bind","-------------->complete bindMobile: " + result);
                BaseResponse baseResponse = new BaseResponse();
                baseResponse.parse(result);
                int what = 0;
                // Server code 1 maps to success (5), error "10010" to a wrong code (3), "10011" to
                // an expired code (4), and anything else to failure (6).
                if (baseResponse.getCode() == 1) {
                    // 绑定成功
                    what = 5;
                } else if ("10010".equals(baseResponse.getErrorCode())) {
                    // 验证码错误
                    what = 3;
                } else if ("10011".equals(baseResponse.getErrorCode())) {
                    // 验证码过期
                    what = 4;
                } else {
                    // 绑定失败
                    what = 6;
                }
                handler.obtainMessage(what).sendToTarget();
            }
        }

        @Override
        public void onError(ServiceError error, String method) {
            if ("request_get_mobile_authcode".equals(method) || "request_get_email_authcode".equals(method)) {
                AppLog.d("bind", "-------------------->re getCode onError");
                Message msg = handler.obtainMessage(2);
                // A failed code request is reported as error code "404" through the same path as a
                // server error code.
                msg.obj = "404";
                msg.sendToTarget();
            } else if ("request_bind_mobile".equals(method)
                    || "request_bind_email".equals(method)
                    || "request_change_bind_mobile".equals(method)
                    || "request_change_bind_email".equals(method)) {
                // A network failure on any bind request becomes code 7, a network error toast.
                handler.obtainMessage(7).sendToTarget();
            }

        }
    };

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * fragment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Trace: from 60, tick 1 shows 59 and tick 60 shows 0. Tick 61 enables the
                    // button and stops the timer, so a resend is possible about 61 seconds after
                    // the start.
                    if (remainingSeconds > 0) {
                        remainingSeconds--;
                        countDownButton.setText(XApplication.getXResource().getString(R.string.get_code_again,""+remainingSeconds));
                    } else {
                        countDownButton.setEnabled(true);
                        countDownButton.setText(R.string.get_code_again2);
                        // Stopping the timer ends the ticks until the next startCountDown.
                        countDownTimer.cancel();
                        countDownTimer.purge();
                    }
                    break;

                case 2:
                    // The error code is parsed as an int. A non-numeric string throws, and the
                    // exception is caught and printed.
                    if (msg.obj != null && msg.obj instanceof String) {
                        try {
                            new LoginHelper2(XApplication.getContext()).handleErrorCode(Integer
                                    .parseInt((String) msg.obj));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 3:
                    // 验证码不正确
                    hideProgress();
                    ToastUtil.show(R.string.verify_code_error);
                    break;
                case 4:
                    // 验证码过期
                    hideProgress();
                    ToastUtil.show(R.string.bbs_verification_code_overdue);
                    break;
                case 5:
                    // 绑定成功
                    hideProgress();
                    // Setting this pref makes later bind screens hide the password field. The
                    // "bind_mobile" broadcast goes out for email binds as well.
                    PrefsUtil.putBoolean(XApplication.getContext(),
                            "phone_or_email_bind", true);
                    Intent bindIntent = new Intent("bind_mobile");
                    XApplication.getContext().sendBroadcast(bindIntent);
                    // Applies only to phone binds while a pending account switch is flagged. The
                    // flag is cleared and login type 3 is stored.
                    if (bindType == 1 && LoginHelper.isPendingAccountSwitch(XApplication.getContext())) {
                        LoginHelper.setPendingAccountSwitch(XApplication.getContext(), false);
                        LoginHelper.setLoginType(XApplication.getContext(), 3);
                    }
                    // When the confirm came from the tab screen, the tabs activity is started from
                    // whichever activity is current before this host finishes, unless the fragment
                    // has been left by now.
                    if (true == fromFragmentTab && isAdded()) {
                        AppLog.d("bind","----------->bindActionSucc mFromFragmentTab:"+ fromFragmentTab);
                        Intent intent = new Intent();
                        intent.setClass(AppManager.getInstance().getCurrentActivity(),
                                FragmentTabsActivity.class);
                        startActivity(intent);
                    }
                    // The host activity is closed unless it is gone or already finishing.
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                    break;
                case 6:
                    // 绑定失败
                    hideProgress();
                    // The failure text depends on bindAction: anything other than "bind" gets the
                    // change-binding message.
                    if ("bind".equals(bindAction)) {
                        ToastUtil.show(R.string.bind_fail);
                    } else {
                        ToastUtil.show(R.string.change_bind_fail);
                    }
                    break;
                case 7:
                    hideProgress();
                    ToastUtil.show(R.string.detail_network_error);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        // Each lifecycle step here is reported to the instrumentation agent under this class's
        // name.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
