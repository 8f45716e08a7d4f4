/*
 * Runs the phone-number path for recovering a password: request an SMS code for the number, then
 * check that code with the account client and pass phone and code to the host. Network listeners
 * forward results either to countdownHandler or straight to the static parentHandler.
 * countdownHandler also runs a 60-second resend countdown driven by a java.util.Timer once a code
 * is sent. The host receives 1 for the find_by_email link, 4 when a request starts, 5 after a code
 * is sent or a request fails, and 3 with a Bundle when verification succeeds. The destroyed flag
 * and onDestroy stop the timer from outliving the fragment.
 */
package cn.dradaria.neoshare.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 通过手机找回密码
 */
@Instrumented
public class FindPswPhoneFragment extends Fragment implements TextWatcher, View.OnClickListener {
    /**
     * Seconds left before the get-code button works again. It is reset to 60 each time a code is
     * sent and decremented once per timer tick.
     */
    private int secondsLeft = 60;
    private EditText phoneInput;
    private Button nextButton;
    private EditText codeInput;
    private TextView getCodeButton;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Static like its twin in the e-mail fragment: each newInstance call replaces it for all
     * instances.
     */
    private static Handler parentHandler;
    private View rootView;
    /**
     * Set in onDestroy. A code-sent message that arrives later then skips creating a new Timer.
     */
    private boolean destroyed;
    private TextView titleView;
    private TextView findByEmailLink;

    public static FindPswPhoneFragment newInstance(Handler parentHandler) {
        FindPswPhoneFragment.parentHandler = parentHandler;
        return new FindPswPhoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NeoLog.info("FindPswPhoneFragment", "onCreate");
        ActivityInfo.endCreateFragment(this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(this.getClass().getName());
        // Reusing rootView keeps the views and the typed text. It is detached from its old parent
        // first, because a View can have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = createView(inflater, container);
        }
        View v = rootView;
        ActivityInfo.endTraceFragment(this.getClass().getName());
        return v;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.forget_psw_phone, container, false);
        phoneInput = (EditText) v.findViewById(R.id.phone);
        phoneInput.addTextChangedListener(this);
        codeInput = (EditText) v.findViewById(R.id.code);
        codeInput.addTextChangedListener(this);
        nextButton = (Button) v.findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        getCodeButton = (TextView) v.findViewById(R.id.get_verify_code);
        getCodeButton.setOnClickListener(this);

        findByEmailLink = (TextView) v.findViewById(R.id.find_by_email);
        findByEmailLink.setText(Html.fromHtml("<u>"
                + getResources().getString(R.string.find_psw_by_email).toString() + "</u>"));
        findByEmailLink.setOnClickListener(this);
        titleView = (TextView) v.findViewById(R.id.content_title);
        titleView.setText(R.string.psw_get);

        return v;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Timer ticks and network
     * callbacks reach the views only by posting here.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Trace: after a send, the first tick one second later shows 59, the sixtieth
                // shows 0, and the sixty-first restores the listener and text and cancels the
                // timer. So a resend is possible about 61 seconds after the code was sent. The
                // listener is removed on each tick, so the button stays clickable until that first
                // tick.
                if (secondsLeft > 0) {
                    secondsLeft--;
                    String text = XApplication.getContext().getString(R.string.get_code_again,
                            secondsLeft + "");
                    getCodeButton.setText(text);
                    getCodeButton.setOnClickListener(null);
                } else {
                    getCodeButton.setOnClickListener(FindPswPhoneFragment.this);
                    getCodeButton.setText(R.string.get_code_again2);
                    countdownTimer.cancel();
                    countdownTimer.purge();
                }
                break;

            case 2: // 启动计时器
                // Any running countdown is cancelled first, so two quick successful sends never
                // leave two Timers ticking the same counter. Message 5 reaches the host even after
                // destruction.
                secondsLeft = 60;
                parentHandler.sendEmptyMessage(5);
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                }
                // Once the fragment is destroyed, no new Timer is started.
                if (destroyed) {
                    break;
                }
                countdownTimer = new Timer();
                countdownTask = new TimerTask() {
                    @Override
                    public void run() {
                        countdownHandler.sendEmptyMessage(1);
                    }
                };
                // The first tick comes after one second, then one every second. A TimerTask runs
                // on the Timer's own thread, so it only posts message 1 and does not touch the
                // views.
                countdownTimer.schedule(countdownTask, 1000, 1000);
                break;
            // Case 3 comes from a failed code request and case 4 from a failed verification. Both
            // show the same error and post 5 to the host.
            case 3:
                showError(msg.arg1, msg.obj);
                parentHandler.sendEmptyMessage(5);
                break;
            case 4:
                showError(msg.arg1, msg.obj);
                parentHandler.sendEmptyMessage(5);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling and purging stops any further scheduled ticks, and the flag keeps a later
        // message 2 from starting another Timer.
        destroyed = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
    }

    @Override
    public void onClick(View view) {

        CrashTrail.getInstance().onClickEventEnter(view,this);
        switch (view.getId()) {
        case R.id.next:
            // next needs both phone and code; get_verify_code passes false, so only the phone is
            // checked before requesting a code.
            if (validateInput(true)) {
                verifySmsCode();
            }
            break;
        case R.id.get_verify_code:
            if (validateInput(false)) {
                requestSmsCode();
            }
            break;
        case R.id.find_by_email:
            // Posting message 1 to the host is the only thing the find_by_email link does here.
            parentHandler.sendEmptyMessage(1);
            break;
        default:
            break;
        }
    }

    private void verifySmsCode() {
        // Phone and code are read when the call is made. On success they are read again from the
        // fields into the Bundle under "phone" and "code" for host message 3.
        XApplication.getAccountFullClient().checkRetrievePasswordSmsCode(
                phoneInput.getText().toString(), codeInput.getText().toString(),
                new NetResponseListener() {

                    @Override
                    public void onResult(Object result) {
                        handleResponse((CommonResponse) result);
                    }

                    public void handleResponse(final CommonResponse result) {
                        if (result.getErrorCode() == 0) {
                            Message msgToSuccess = parentHandler
                                    .obtainMessage(3);
                            Bundle bundle = new Bundle();
                            bundle.putString("code", codeInput.getText().toString());
                            bundle.putString("phone", phoneInput.getText().toString());
                            msgToSuccess.setData(bundle);
                            msgToSuccess.sendToTarget();
                        } else {
                            // A failed check goes through countdownHandler case 4 with the error
                            // code and message, which ends in a toast and host message 5.
                            Message msg = countdownHandler.obtainMessage(4);
                            msg.arg1 = result.getErrorCode();
                            msg.obj = result.getErrorMessage();
                            msg.sendToTarget();
                        }

                    }
                });
        // Message 4 is posted as soon as the check is issued, before any result.
        parentHandler.sendEmptyMessage(4);
    }

    private void requestSmsCode() {
        final NetResponseListener netResponseListener = new NetResponseListener() {

            @Override
            public void onResult(Object result) {
                handleResponse((CommonResponse) result);
            }

            public void handleResponse(final CommonResponse result) {
                NeoLog.info("FindPswPhoneFragment", "getActiveCodeOrEmail errorcode "
                        + result.getErrorCode() + ";message=" + result.getErrorMessage());
                if (result.getErrorCode() == 0) {
                    // Success starts the countdown through message 2, which also posts 5 to the
                    // host; a failure goes to case 3.
                    countdownHandler.sendEmptyMessage(2);
                } else {
                    Message msg = countdownHandler.obtainMessage(3);
                    msg.arg1 = result.getErrorCode();
                    msg.obj = result.getErrorMessage();
                    msg.sendToTarget();
                }

            }
        };
        NeoLog.info("FindPswPhoneFragment", "getActiveCodeOrEmail :" + phoneInput.getText().toString());
        XApplication.getAccountFullClient().fetchRetrievePasswordSmsCode(
                phoneInput.getText().toString(), netResponseListener);
        // As with the check, message 4 goes out right after the request is issued.
        parentHandler.sendEmptyMessage(4);
    }

    // 错误情况弹出提示
    private void showError(int errorCode, Object obj) {
        // Code 2015 is tested first, so it shows phone_number_unregister even when the server sent
        // its own text. Otherwise a non-null message is shown, and if none exists, network_error.
        if (errorCode == 2015) {
            ToastUtil.showToast(R.string.phone_number_unregister);
        } else if (obj != null) {
            String message = (String) (obj);
            ToastUtil.showToast(message);
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    // 手机号格式验证
    private boolean validateInput(boolean checkActiveCode) {
        String phone = phoneInput.getText().toString();
        // The phone must be non-empty and pass CommonUtils.isValidPhoneNumber. The code is
        // checked, untrimmed, only when checkActiveCode is true.
        if (TextUtils.isEmpty(phone) || !CommonUtils.isValidPhoneNumber(phone)) {
            ToastUtil.showToast(R.string.input_phone_format_error);
            return false;
        }
        String activeCode = codeInput.getText().toString();
        if (checkActiveCode && TextUtils.isEmpty(activeCode)) {
            ToastUtil.showToast(R.string.input_active_code);
            return false;
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shared by both inputs: next is enabled only when both trimmed texts are non-empty. For
        // example, a filled phone with code " " keeps it disabled. The get-code button is not
        // affected.
        if (TextUtils.isEmpty(phoneInput.getText().toString().trim()) || TextUtils.isEmpty(codeInput.getText().toString().trim())) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    /**
     * These lifecycle overrides only add ActivityInfo trace calls around the superclass; in onStop
     * the superclass runs first.
     */
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    public void onStart(){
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
