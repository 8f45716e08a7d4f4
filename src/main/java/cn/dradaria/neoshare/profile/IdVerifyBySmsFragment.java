/*
 * Runs the SMS verification step: the reminder shows the "phone" argument after passing it through
 * CommonUtils.maskString, the user asks for a code with get_code, types it in, and confirm sends
 * it to the account service. A zero response code hands the server's "verify_code" to the host
 * activity's VerifyCallback. When the "emailenable" argument is true, the go_mail2 link asks the
 * host to switch to mode 2; otherwise that link is hidden. After a successful send, message 1
 * disables get_code and starts a Timer that posts message 0 each second. The handler shows the
 * remaining seconds on get_code and restores its label at zero. The confirm button is enabled only
 * while the code input is not empty.
 */
package cn.dradaria.neoshare.profile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.accountsdk.net.AccountCallback;
import cn.dradaria.accountsdk.net.response.AccountResponse;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class IdVerifyBySmsFragment extends Fragment implements TextWatcher, OnClickListener {
    /**
     * Read from the "phone" argument in onCreate; newInstance callers must supply it, or the
     * reminder text is built from null.
     */
    private String phone;
    
    /**
     * Defaults to false when "emailenable" is absent, which hides the switch-to-email link.
     */
    private boolean emailEnabled;
    
    /**
     * Holds the inflated layout; onCreateView returns it again instead of inflating once more, so
     * the typed code and countdown carry over when the view is recreated.
     */
    private View rootView;

    private TextView getCodeView;

    private TextView remindInfoView;

    private EditText codeInput;

    private Button confirmButton;

    private TextView goMailView;

    private VerifyCallback callback;

    private TimerTask countdownTask;

    /**
     * Seconds left before get_code works again; it is reset to 60 on each successful send.
     */
    private int countdown = 60;

    /**
     * A new Timer replaces this one every time a countdown starts, since a cancelled Timer cannot
     * be reused.
     */
    private Timer timer = new Timer();

    public static IdVerifyBySmsFragment newInstance(Bundle args) {
        IdVerifyBySmsFragment fragment = new IdVerifyBySmsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            AppLog.d("idverify", "EmailRegisterFragment onAttach");
            this.callback = (VerifyCallback) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.phone = getArguments().getString("phone");
        this.emailEnabled = getArguments().getBoolean("emailenable", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is detached from its previous parent first, because a view can have only
        // one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            View rootView = inflater.inflate(R.layout.idverify_sms_fragment, container, false);

            confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(this);

            getCodeView = (TextView) rootView.findViewById(R.id.get_code);
            getCodeView.setOnClickListener(this);

            remindInfoView = (TextView) rootView.findViewById(R.id.remind_info);
            // The masked number, not the raw one, is formatted into the get_code_by_sms string.
            String arg = CommonUtils.maskString(phone, 3, 7);
            String text = XApplication.getXResource().getString(R.string.get_code_by_sms, arg);
            remindInfoView.setText(text);

            codeInput = (EditText) rootView.findViewById(R.id.verify_code_et);
            codeInput.addTextChangedListener(this);

            goMailView = (TextView) rootView.findViewById(R.id.go_mail2);
            // With email disabled, the link gets no click listener and is removed from layout, so
            // the go_mail2 branch in onClick can only run when emailEnabled is true.
            if (emailEnabled) {
                goMailView.setOnClickListener(this);
            } else{
                goMailView.setVisibility(View.GONE);
            }

            this.rootView = rootView;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops new ticks; removing pending messages then keeps queued ticks from
        // updating views after destroy.
        timer.cancel();
        timer.purge();
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field rather than s, with the same result for this single watcher: an empty
        // input disables confirm and any character enables it.
        if (TextUtils.isEmpty(codeInput.getText().toString())) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View arg0) {
        // The ids are checked one after another, so each branch runs only for the view whose id
        // matches.
        if (arg0.getId() == R.id.go_mail2) {
            callback.switchVerifyMode(2);
        }
        if (arg0.getId() == R.id.confirm_btn) {
            Editable codeEdit = codeInput.getEditableText();
            AppLog.d("idverify", "confirm_btn = ");
            // An empty input only shows a prompt, and no request is sent.
            if (TextUtils.isEmpty(codeEdit)) {
                ToastUtil.show(R.string.input_verify_code);
            } else {
                XApplication.getAccountFullClient().verifySmsCode(LoginHelper.getToken(XApplication.getContext()),
                        codeEdit.toString(), new AccountCallback() {

                            @Override
                            public void onResult(Object r) {
                                AccountResponse response = (AccountResponse) r;
                                AppLog.d("idverify", "CommonResponse = " + response.getCode());
                                // Code 0 is success and forwards the server's "verify_code"; any
                                // other code shows the server's message and leaves the input
                                // unchanged for another try.
                                if (response.getCode() == 0) {
                                    String verifyCode = (String) response.getValue("verify_code");
                                    if (callback != null) {
                                        callback.onVerified(verifyCode);
                                    }
                                } else {
                                    ToastUtil.showMessage(response.getMessage());
                                }
                            }
                        });
            }
        }
        if (arg0.getId() == R.id.get_code) {
            // get_code is not disabled while this request is in flight; it is disabled only in
            // message 1, which is posted when the response code is 0. A failed send shows the
            // message and starts no countdown.
            XApplication.getAccountFullClient().sendSmsCode(LoginHelper.getToken(XApplication.getContext()),
                    new AccountCallback() {

                        @Override
                        public void onResult(Object response) {
                            AccountResponse cr = (AccountResponse) response;
                            if (cr.getCode() == 0) {
                                AppLog.d("idverify", "send_sms_code_succ");
                                handler.sendEmptyMessage(1);
                            } else {
                                ToastUtil.showMessage(cr.getMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Has no Looper argument, so it handles messages on the thread that builds the fragment and
     * can touch the views. Message 0 is one countdown tick and message 1 starts a countdown.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            /* 更新计时TextView */
                case 0:
                    AppLog.d("idverify", "countdowm = " + countdown);

                    // Example: after a successful send, the first tick shows "59" and the sixtieth
                    // shows "0". The sixty-first tick, about 61 s after the send, enables get_code
                    // with its normal label and stops the timer.
                    if (countdown > 0) {
                        countdown--;
                        String countdownStr = "" + countdown;
                        getCodeView.setText(countdownStr);
                    } else {
                        getCodeView.setEnabled(true);
                        getCodeView.setText(R.string.get_id_code);
                        timer.cancel();
                        timer.purge();
                    }
                    break;
                case 1:
                    // Disabled before the countdown so that no second code can be requested until
                    // it ends.
                    getCodeView.setEnabled(false);
                    timer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Unlike the email fragment, this task posts through handler without a
                            // null check; onDestroy cancels the timer before clearing messages.
                            handler.sendEmptyMessage(0);
                        }
                    };
                    countdown = 60;
                    timer.schedule(countdownTask, 1000, 1000);
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    public void onPause()
    {
        // Reports pause, resume and stop by class name to the instrumentation agent's
        // ActivityInfo, alongside the normal lifecycle calls.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    
    @Override
    public void onResume()
    {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();
    }

    
    @Override
    public void onStop()
    {
        super.onStop();
        ActivityInfo.stopActivity();
    };

}
