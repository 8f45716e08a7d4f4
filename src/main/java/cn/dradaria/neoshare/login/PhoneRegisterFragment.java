/*
 * Drives phone-number registration: the user enters a phone number, password and SMS code,
 * requests the code, then creates the account and fetches the new user's info. Button clicks check
 * the input, then call the account client. Its network callbacks post numbered messages to the
 * handler, which hides the loading indicator, shows errors and runs the 60-second resend
 * countdown. The host activity, captured in onAttach, shows loading, switches to email
 * registration and receives the AccountInfo on success. The countdown Timer and the handler's
 * queue are the shared state that onDestroy tears down.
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
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also listens to phone and code text through the TextWatcher methods, which decide whether the
 * register button is enabled.
 */
@Instrumented
public class PhoneRegisterFragment extends Fragment implements TextWatcher, View.OnClickListener {
    private View rootView;
    private EditText phoneEdit;//手机号码输入框
    private EditText codeEdit;//验证码输入框
    EditText passwordEdit;//账号密码输入框
    private TextView getCodeView;//获取验证码按钮
    private Button nextButton;//开始注册按钮
    private TextView registerByEmailView;//邮箱注册按钮
    /**
     * Set in onAttach from the activity; every loading, switching and success call goes through
     * it.
     */
    RegisterHost host;//注册activity
    /**
     * True means the next tap on the eye icon reveals the password; false means the next tap masks
     * it.
     */
    private boolean passwordVisible = true;//密码输入框默认不显示密码
    private ImageView showPswIcon;//密码输入框后面的图标，隐藏密码和显示密码

    private Timer countdownTimer = null;
    private TimerTask countdownTask = null;
    /**
     * Seconds left before the resend link is restored; reset to 60 each time a code is sent
     * successfully.
     */
    private int countdownSeconds = 60;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so a reused view is first detached
        // from its old parent; a view can have only one parent, and re-adding it would throw.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.phone_register, container, false);
            //手机号码输入框
            phoneEdit = (EditText) rootView.findViewById(R.id.phone);
            phoneEdit.addTextChangedListener(this);
            //账号密码输入框
            passwordEdit = (EditText) rootView.findViewById(R.id.user_password);
            // Removes every non-alphanumeric character as the user types, e.g. "ab c!1" becomes
            // "abc1".
            passwordEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String old = passwordEdit.getText().toString();
                    if (old != null) {
                        String filtered = stripInvalidChars(old);
                        // setText fires this watcher again, but the second pass sees already
                        // filtered text and stops, so the equality check prevents endless
                        // recursion.
                        if (!old.equals(filtered)) {
                            passwordEdit.setText(filtered);
                            // Restores the cursor to the end, because setText would otherwise move
                            // it.
                            passwordEdit.setSelection(filtered.length());
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            //验证码输入框
            codeEdit = (EditText) rootView.findViewById(R.id.code);
            codeEdit.addTextChangedListener(this);
            //开始注册按钮
            nextButton = (Button) rootView.findViewById(R.id.next);
            nextButton.setOnClickListener(this);
            //获取验证码
            getCodeView = (TextView) rootView.findViewById(R.id.get_verify_code);
            getCodeView.setOnClickListener(this);
            //邮箱注册按钮
            registerByEmailView = (TextView) rootView.findViewById(R.id.register_by_email);
            String htmlText = getResources().getString(R.string.register_by_email);
            registerByEmailView.setText(Html.fromHtml("<u>" + htmlText + "</u>"));
            registerByEmailView.setOnClickListener(this);

            showPswIcon = (ImageView) rootView.findViewById(R.id.show_psw);
            rootView.findViewById(R.id.show_psw_layout).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_psw_layout:
                if(!passwordVisible){//隐藏密码
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPswIcon.setImageResource(R.drawable.psw_hide);
                }else{//显示密码
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPswIcon.setImageResource(R.drawable.psw_show);
                }

                // Changing the input type resets the cursor, so it is moved back to the end of any
                // existing text.
                Editable editable = passwordEdit.getText();
                if(!TextUtils.isEmpty(editable.toString())) {
                    Selection.setSelection(editable, editable.length());
                }

                passwordVisible = !passwordVisible;
                break;
            case R.id.next://开始注册
                if (checkInput(true)) {
                    // Only reached when checkInput(true) passes: the phone is valid, the password
                    // has at least 6 characters and the code is not empty.
                    XApplication.getAccountFullClient().createPhoneAccount(phoneEdit.getText()
                        .toString(), passwordEdit.getText().toString(), codeEdit.getText()
                        .toString(), new NetResponseListener() {

                        @Override
                        public void onResult(Object obj) {
                            CommonResponse result = (CommonResponse) obj;
                            // Error code 0 means success; the "unique_code" value identifies the
                            // new account and is used to fetch its user info.
                            if (result.getErrorCode() == 0) {
                                String unionCode = (String) result.get("unique_code");
                                AppLog.debug("PhoneRegisterFragment", "checkRegisterPhoneActiveCode uniqueCode = "+unionCode);
                                UmengEventTracker.RegisterEvents.phoneRegister();
                                getNeoShareUserInfo(unionCode);//注册成功，获取用户信息
                            } else {
                                // Failures are relayed to the handler as message 4, carrying the
                                // server's code and text, so the UI updates happen on the
                                // handler's looper thread.
                                Message msg = handler.obtainMessage(4);
                                msg.arg1 = result.getErrorCode();
                                msg.obj = result.getErrorMessage();
                                msg.sendToTarget();
                            }
                        }
                    });
                    // Loading is shown after the request is started and is hidden by the handler's
                    // cases 1, 2 and 4.
                    host.showLoading();
                }
                break;
            case R.id.get_verify_code://获取验证码
                if (checkInput(false)) {
                    // Sending the code needs only a valid phone and a non-empty password; password
                    // length and the code field are not checked here.
                    XApplication.getAccountFullClient().fetchRegisterSmsCode(phoneEdit.getText().toString(), new NetResponseListener() {
                        @Override
                        public void onResult(Object obj) {
                            CommonResponse result = (CommonResponse)obj;
                            if (result.getErrorCode() == 0) {
                                // Message 1 starts the resend countdown; message 2 shows the
                                // failure text.
                                handler.sendEmptyMessage(1);
                            } else {
                                Message msg = handler.obtainMessage(2);
                                msg.arg1 = result.getErrorCode();
                                msg.obj = result.getErrorMessage();
                                handler.sendMessage(msg);
                            }
                        }
                    });
                    host.showLoading();
                }
                break;
            case R.id.register_by_email://跳转至邮箱注册
                host.switchFragment(1);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            AppLog.info("llxie", "phoneregisterFragment onAttach");
            // If the activity does not implement RegisterHost, the cast exception is printed and
            // host stays null.
            host = (RegisterHost) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further countdown ticks, and the removal below drops any queued messages, so
        // nothing touches the views after destruction.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 检查页面输入值输入是否合法
     */
    private boolean checkInput(boolean isBtnFinish) {
        String phone = phoneEdit.getText().toString();
        AppLog.debug("zpy", "checkInput phone=" + phone);
        if (!TextUtils.isEmpty(phone) && CommonUtils.isPhoneNumber(phone)) {

            if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                ToastUtil.showTextRes(R.string.password_null);
            } else {
                if (isBtnFinish) {

                    if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                        ToastUtil.showTextRes(R.string.password_null);
                    } else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
                        ToastUtil.showTextRes(R.string.input_active_code);
                    } else {
                        String passWord = passwordEdit.getText().toString();
                        if(TextUtils.isEmpty(passWord)){
                            ToastUtil.showTextRes(R.string.password_null);
                        }else if(passWord.length() < 6){
                            ToastUtil.showTextRes(R.string.password_short);
                        }else{
                            return true;
                        }
                    }
                }else{
                    return true;
                }
            }
        } else {
            ToastUtil.showTextRes(R.string.input_phone_format_error);
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Keeps only ASCII letters and digits; an empty string returns empty.
     */
    public static String stripInvalidChars(String source) {

        Pattern p = Pattern.compile("[^0-9a-zA-Z]");
        Matcher m = p.matcher(source);
        String after = m.replaceAll("");// 将匹配到的字符串全部替换成""
        after = after.trim();
        return after;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(phoneEdit.getText().toString().trim())
            && !TextUtils.isEmpty(codeEdit.getText().toString().trim())) {

            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * 根据unionCode获取注册成功后的用户数据
     */
    private void getNeoShareUserInfo(String unionCode) {
        AppLog.debug("PhoneRegisterFragment", "getNeoShareUserInfo unionCode=" + unionCode);
        // On success the host takes the AccountInfo. On error an empty message 4 is sent, so arg1
        // is 0, obj is null, and the generic register_fail text is shown.
        LoginManager.getInstance().fetchUserInfo(unionCode, new UserInfoCallback() {

            @Override
            public void onError(String errorInfo) {
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onAccountInfo(AccountInfo accountInfo) {
                host.onRegisterSuccess(accountInfo);
            }
        });
    }

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment; all message-driven view updates run there.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    countdownSeconds = 60;

                    host.hideLoading();
                    // Cancels any earlier countdown so that two timers never tick at once after
                    // repeated sends.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    // If the fragment is no longer attached, no new countdown is started.
                    if (!isAdded()) {
                        break;
                    }
                    countdownTimer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(3);
                        }
                    };
                    // Ticks run on the Timer's own thread and only post message 3, keeping view
                    // changes on the handler's thread.
                    countdownTimer.schedule(countdownTask, 1000, 1000);
                    break;
                case 2:
                    host.hideLoading();
                    if (msg.obj != null) {
                        handleErrorCode(msg.arg1, (String) msg.obj);
                    } else {
                        // A null message text falls back to the generic network error string.
                        handleErrorCode(msg.arg1, getString(R.string.network_error));
                    }
                    break;
                case 3:
                    // Starting from 60, the first tick shows 59 and the sixtieth shows 0. The
                    // sixty-first tick, about 61 seconds in, reaches the else branch, which
                    // restores the link and stops the timer.
                    if (countdownSeconds > 0) {
                        countdownSeconds--;
                        String tvContent = XApplication.getContext().getString(R.string.get_code_again, "" + countdownSeconds);
                        getCodeView.setText(tvContent);
                        // Clearing the listener blocks repeat code requests while the countdown
                        // runs.
                        getCodeView.setOnClickListener(null);
                    } else {
                        getCodeView.setOnClickListener(PhoneRegisterFragment.this);
                        getCodeView.setText(R.string.get_code_again2);
                        countdownTimer.cancel();
                        countdownTimer.purge();
                    }
                    break;
                case 4:
                    host.hideLoading();
                    if (msg.obj != null) {
                        handleErrorCode(msg.arg1, (String) msg.obj);
                    } else {
                        handleErrorCode(msg.arg1, getString(R.string.register_fail));
                    }
                    break;
            }
        }
    };

    /**
     * The error code is only logged; the user sees just the message text.
     */
    private void handleErrorCode(int errorCode, String errorInfo) {
        AppLog.debug("zpy", "handleErrorCode errorCode=" + errorCode);
        ToastUtil.showText(errorInfo);
    }

    @Override
    public void onPause() {
        // Reports the pause to the instrumentation agent under the fragment's class name, with
        // onResume and onStop reporting the matching events.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
