/*
 * Shows the step after a verification mail has been sent: the user confirms once the mail link has
 * been used, or asks for a resend after a countdown. inflateView starts a one-second
 * java.util.Timer whose task only posts message 0 to messageHandler. That handler is bound to the
 * looper of the thread that created the fragment, updates the resend button on each tick and stops
 * the timer at zero. A resend response posts message 1, which builds a fresh Timer and restarts
 * the countdown from 60. countdown, timer and countdownTask are shared by the click handlers, the
 * timer task and the handler, and onDestroy nulls messageHandler so that later ticks are dropped.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.callbacks.ProfileStepListener;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class IdVerifyByEmailFragment2 extends Fragment implements
        View.OnClickListener {

    private View rootView;
    private Button confirmButton;
    private Button resendButton;
    private TextView remindInfo;
    private ProfileStepListener stepListener;
    private String emailAddress;
    private TimerTask countdownTask;
    /**
     * Ticks left before resend is allowed; it is reset to 60 on each restart.
     */
    private int countdown = 60;
    private Timer timer = new Timer();

    public static IdVerifyByEmailFragment2 newInstance(Bundle bundle) {
        IdVerifyByEmailFragment2 fragment = new IdVerifyByEmailFragment2();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            LogUtil2.logErrorTag("neo_dev", "EmailRegisterFragment onAttach");
            // A failed cast leaves stepListener null, and the confirm handler checks for that
            // before calling back.
            stepListener = (ProfileStepListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
        // Needs non-null arguments from newInstance; a missing "email" key gives a null address in
        // the reminder text.
        emailAddress = getArguments().getString("email");
        
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		View view;
		// The cached view is detached from its previous parent because a View can belong to only
		// one parent at a time.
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
        View rootView = inflater.inflate(R.layout.idverify_by_email2,
                container, false);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        remindInfo = (TextView) rootView.findViewById(R.id.remind_info);
        remindInfo.setText(XApplication.getXResource().getString(R.string.verify_mail_send,emailAddress));
        resendButton = (Button) rootView.findViewById(R.id.resend_btn);
        resendButton.setOnClickListener(this);
        // Resend starts disabled and becomes clickable only when the countdown reaches zero.
        resendButton.setEnabled(false);
        timer = new Timer();
        // The task runs on the Timer's own thread, so it never touches views and only posts
        // message 0. The null check drops ticks once onDestroy has cleared the handler.
        countdownTask = new TimerTask() {

            @Override
            public void run() {
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(0);
                }
            }
        };
        // The first tick comes after one second, then one every second.
        timer.schedule(countdownTask, 1000, 1000);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are removed before the handler is nulled, so no queued tick updates
        // resendButton after destruction; cancelling the timer then ends its thread.
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
        timer.cancel();
        timer.purge();
    }

    @Override
    public void onClick(View v) {
    	CrashTrail.getInstance().onClickEventEnter(v, this);
    	
        switch (v.getId()) {
            // Asks the server whether the mail link has been used; the request carries only the
            // access key.
            case R.id.confirm_btn:
                XApplication
                        .getAccountFullClient()
                        .checkVerifyEmailIsActive(
                                AccountPrefs.getAccessKey(XApplication
                                        .getContext()),
                                new NetResponseListener() {

                                    @Override
                                    public void onResult(Object response) {
                                        handleResponse((CommonResponse) response);
                                    }

                                    public void handleResponse(
                                            CommonResponse response) {
                                        if (response.getErrorCode() != 0) {
                                            ToastUtil.showToast(response
                                                    .getErrorMessage());
                                            if (stepListener != null) {
                                                stepListener.onDone();
                                            }
                                        } else {
                                            if (stepListener != null) {
                                                // The "verify_code" entry is cast to String, so the
                                                // cast throws ClassCastException if the server sends
                                                // another type.
                                                String verifyCode = (String) response
                                                        .get("verify_code");
                                                stepListener
                                                        .onFailed(verifyCode);
                                            }
                                        }
                                    }
                                });
                break;
            case R.id.resend_btn:
                // Disabling the button before the request stops repeated taps from sending several
                // mails while one request is pending.
                resendButton.setEnabled(false);
                XApplication.getAccountFullClient()
                        .userVerifyByEmailAgain(
                                AccountPrefs.getAccessKey(XApplication
                                        .getContext()), new NetResponseListener() {

                            @Override
                            public void onResult(Object response) {
                                handleResponse((CommonResponse) response);
                            }

                            public void handleResponse(CommonResponse response) {
                                // The countdown restarts whatever error code the response carries;
                                // the null check skips it if the fragment is already destroyed.
                                if (messageHandler != null) {
                                    messageHandler.sendEmptyMessage(1);
                                }
                            }
                        });
                break;
        }
    }
    
    // 0: countdown tick, 1: restart the countdown
    public Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Worked trace: starting at 60, the first tick shows 59 and the 60th shows 0. The 61st
			// tick finds countdown at 0, re-enables the button and stops the timer.
			case 0:
				LogUtil2.logErrorTag("neo_dev", "countdowm = " + countdown);
				if (countdown > 0) {
					countdown--;
					// The remaining count is passed as a String argument into the get_code_again
					// format.
					String count = XApplication.getContext().getString(R.string.get_code_again,countdown+"");
					resendButton.setText(count);
				} else {
					resendButton.setEnabled(true);
					resendButton.setText(R.string.get_code_again2);
					// cancel ends the Timer thread and purge drops the cancelled task from its
					// queue.
					timer.cancel();
					timer.purge();
				}
				break;
			case 1:
				// A cancelled Timer throws IllegalStateException on schedule, so each restart
				// needs a new Timer.
				timer = new Timer();
				countdownTask = new TimerTask() {
					@Override
					public void run() {
						if (messageHandler != null) {
							messageHandler.sendEmptyMessage(0);
						}
					}
				};
				// Reset before scheduling so the new run counts down from 60 again.
				countdown = 60;
				timer.schedule(countdownTask, 1000, 1000);
				break;
			}
		}
	};

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The resume trace call comes before super.onResume() and the end call after it, so the
        // pair wraps the superclass work.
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
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
