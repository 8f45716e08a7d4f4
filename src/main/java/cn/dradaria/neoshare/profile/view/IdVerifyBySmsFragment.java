/*
 * Verifies identity by SMS: the user requests a code for the phone number from the arguments,
 * types it in and submits it, or switches to the mail route. Tapping the get-code view calls
 * userVerifyByMobile. On success, message 1 disables the view and starts a one-second Timer whose
 * task posts message 0 ticks to messageHandler, which counts down on the view and re-enables it at
 * zero. The typed code goes to checkUserVerifySmsCode with the stored access key, and the result
 * reaches the host activity through ProfileStepListener. The fragment also watches the input field
 * so the confirm button is enabled only while it holds text. countdown, timer and countdownTask
 * are shared by the click handlers, the timer task and the handler.
 */
package cn.dradaria.neoshare.profile.view;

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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.callbacks.ProfileStepListener;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Title: 认证手机号
 * </p>
 */
@Instrumented
public class IdVerifyBySmsFragment extends Fragment implements TextWatcher,
        View.OnClickListener {

    private View rootView;
    private ProfileStepListener stepListener;
    private EditText codeInput;
    private String phoneNumber;
    private TextView getCodeView;
    private TextView remindInfo;
    private Button confirmButton;
    private TimerTask countdownTask;
    /**
     * Ticks left on the get-code view; it is reset to 60 each time a code is sent.
     */
    private int countdown = 60;
    private Timer timer = new Timer();
    private TextView goMailView;
    /**
     * Read from "emailenable"; false hides the mail link.
     */
    private boolean emailEnabled;

    /**
     * The bundle must be non-null because onCreate reads the arguments without a check.
     */
    public static IdVerifyBySmsFragment newInstance(
            ProfileStepListener stepListener, Bundle bundle) {
        IdVerifyBySmsFragment fragment = new IdVerifyBySmsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            LogUtil2.logErrorTag("neo_dev", "EmailRegisterFragment onAttach");
            // If the cast fails, stepListener stays null and only the exception is printed.
            stepListener = (ProfileStepListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
         // A missing "phone" key leaves phoneNumber null, and that value is later passed to
         // CommonUtils.fillChars.
         phoneNumber = getArguments().getString("phone");
        emailEnabled = getArguments().getBoolean("emailenable", false);
        
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		View view;
		// The cached view is detached from its last parent because a View can have only one
		// parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflateView(inflater, container);
		}
		view = rootView;

		ActivityInfo.endTraceFragment(getClass().getName());
		return view;
	}

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.idverify_sms_fragment,
                container, false);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        getCodeView = (TextView) rootView.findViewById(R.id.get_code);
        getCodeView.setOnClickListener(this);
        remindInfo = (TextView) rootView.findViewById(R.id.remind_info);
        // The reminder shows only the value returned by CommonUtils.fillChars with 3, 7 and '*',
        // not phoneNumber itself.
        String trunktelephone = CommonUtils.fillChars(phoneNumber, 3, 7, '*');
        remindInfo.setText(XApplication.getXResource().getString(
                R.string.get_code_by_sms, trunktelephone));
        codeInput = (EditText) rootView.findViewById(R.id.verify_code_et);
        // The fragment is its own TextWatcher, so afterTextChanged re-evaluates confirmButton on
        // every edit.
        codeInput.addTextChangedListener(this);
        goMailView = (TextView) rootView.findViewById(R.id.go_mail2);
        // The mail link is wired only when enabled; otherwise GONE removes it from layout.
        if (emailEnabled) {
            goMailView.setOnClickListener(this);
        } else {
            goMailView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer first stops new ticks from being posted. removeCallbacksAndMessages
        // then drops ticks already queued, so none reaches getCodeView after destruction.
        timer.cancel();
        timer.purge();
        super.onDestroy();
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
    	CrashTrail.getInstance().onClickEventEnter(v, this);
    	
        // The ids are distinct, so at most one of these branches runs per click; what step 2 means
        // is decided by the host.
        if (v.getId() == R.id.go_mail2) {
            stepListener.onStep(2);
        }
        if (v.getId() == R.id.confirm_btn) {
            Editable code = codeInput.getEditableText();
            LogUtil2.logErrorTag("neo_dev", "confirm_btn = ");
            // TextUtils.isEmpty is true for both null and zero length, so an empty field only
            // shows a prompt and sends nothing.
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showToast(R.string.input_verify_code);
            } else {
                // The code is sent exactly as typed, without trimming.
                XApplication.getAccountFullClient().checkUserVerifySmsCode(
                        AccountPrefs
                                .getAccessKey(XApplication.getContext()),
                        code.toString(), new NetResponseListener() {

                            @Override
                            public void onResult(Object response) {
                                handleResponse((CommonResponse) response);
                            }

                            public void handleResponse(CommonResponse response) {
                                LogUtil2.logErrorTag("neo_dev", "CommonResponse = " + response.getErrorCode());
                                if (response.getErrorCode() != 0) {
                                    ToastUtil.showToast(response
                                            .getErrorMessage());
                                    if (stepListener != null) {
                                        stepListener.onDone();
                                    }
                                } else {
                                    // The "verify_code" entry is cast to String, so another type
                                    // there would throw ClassCastException.
                                    String verifyCode = (String) response
                                            .get("verify_code");
                                    if (stepListener != null) {
                                        stepListener
                                                .onFailed(verifyCode);
                                    }
                                }
                            }
                        });

            }
        }
        if (v.getId() == R.id.get_code) {
            // The request carries only the access key; the masked number on screen is not sent.
            XApplication.getAccountFullClient().userVerifyByMobile(
                    AccountPrefs
                            .getAccessKey(XApplication.getContext()),
                    new NetResponseListener() {

                        @Override
                        public void onResult(Object response) {
                            handleResponse((CommonResponse) response);
                        }

                        public void handleResponse(CommonResponse response) {
                            // Only a zero error code starts the countdown; on failure the view
                            // stays enabled, so the user can try again at once.
                            if (response.getErrorCode() == 0) {
                                LogUtil2.logErrorTag("neo_dev",
                                        "send_sms_code_succ");
                                messageHandler.sendEmptyMessage(1);
                            } else {
                                ToastUtil.showToast(response
                                        .getErrorMessage());
                            }
                        }
                    });
        }
    }

    // 0: countdown tick, 1: disable the get-code view and restart the countdown
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    LogUtil2.logErrorTag("neo_dev", "countdowm = " + countdown);
                    // Worked trace: from 60, the first tick shows "59" and the 60th shows "0". The
                    // 61st tick finds countdown at 0, re-enables the view, restores the
                    // get_id_code text and stops the timer.
                    if (countdown > 0) {
                        countdown--;
                        String count = countdown + "";
                        getCodeView.setText(count);
                    } else {
                        getCodeView.setEnabled(true);
                        getCodeView.setText(R.string.get_id_code);
                        timer.cancel();
                        timer.purge();
                    }
                    break;
                case 1:
                    // The view stays disabled for the whole countdown, so no second code request
                    // can be sent before it ends.
                    getCodeView.setEnabled(false);
                    // Cancelling the old timer first means a repeated send never leaves two
                    // countdowns ticking. A new Timer is needed because a cancelled one cannot
                    // schedule tasks.
                    timer.cancel();
                    timer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread and only posts message 0, so all view
                            // changes happen in the handler.
                            messageHandler.sendEmptyMessage(0);
                        }
                    };
                    countdown = 60;
                    timer.schedule(countdownTask, 1000, 1000);
                    break;
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field itself rather than s, which holds the same text. Until the first edit,
        // the button keeps whatever enabled state the layout gives it.
        if (TextUtils.isEmpty(codeInput.getText().toString())) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(),
                getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        // The stop trace call runs after super.onStop(), unlike pause, which is traced before its
        // superclass call.
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
