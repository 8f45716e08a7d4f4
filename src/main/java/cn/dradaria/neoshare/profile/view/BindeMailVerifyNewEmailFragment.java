/*
 * Waits for the user to confirm a new email address that a verification mail was sent to. Building
 * the view starts a 60-second countdown on the resend button, driven by a Timer whose task posts
 * message 0 to the handler each second. Resend restarts the countdown and asks the server for
 * another mail; confirm asks the server whether the address is active and finishes the activity on
 * success. The issecretbind argument chooses which account-client calls are used, and onDestroy
 * stops the timer and drops queued messages.
 */
package cn.dradaria.neoshare.profile.view;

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
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class BindeMailVerifyNewEmailFragment extends Fragment implements View.OnClickListener{
	private View rootView;
	private TextView remindInfoView;
	private Button resendButton;
	private Button confirmButton;
	/**
	 * Seconds shown on the resend button; reset to 60 on each resend.
	 */
	private int countdown = 60;
	private Timer timer = new Timer();
	private TimerTask countdownTask;
	/**
	 * Address from the "email" argument; it is shown in the reminder and sent with the secret-mode
	 * check and with both resend calls.
	 */
	private String email;
	private boolean isSecretBind;
	/**
	 * Only the non-secret resend call sends this code.
	 */
	private String verifyCode;
	/**
	 * Only message 0 is handled, as one tick of the resend countdown; it runs on the thread that
	 * created the fragment, so it can update the button.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					LogUtil2.logErrorTag("devuser", "countdowm = " + countdown);
					// Starting from 60, the ticks at 1 s to 60 s show 59 down to 0 in the
					// get_code_again text; the tick at 61 s re-enables the button, switches it to
					// get_code_again2 and stops the timer.
					if (countdown > 0) {
						countdown--;
						String secondStr =  "" + countdown;
						String str = XApplication.getContext()
								.getString(R.string.get_code_again, secondStr);
						resendButton.setText(str);
					} else {
						resendButton.setEnabled(true);
						resendButton.setText(R.string.get_code_again2);
						timer.cancel();
						timer.purge();
					}
					break;
			}
		}
	};
	public static BindeMailVerifyNewEmailFragment newInstance(Bundle extras) {
		BindeMailVerifyNewEmailFragment fragment = new BindeMailVerifyNewEmailFragment();
		fragment.setArguments(extras);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		email = getArguments().getString("email");
		// Defaults to false, so callers that omit the flag use the non-secret calls.
		isSecretBind = getArguments().getBoolean("issecretbind", false);
		verifyCode = getArguments().getString("verifycode");
		ActivityInfo.endCreateFragment(getClass().getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		 // If we already have a view, we just need to re-attach it to its parent.
	    if (rootView != null) {
	      ViewGroup parent = (ViewGroup) rootView.getParent();
	      if (parent != null) {
	        parent.removeView(rootView);
	      }
	    } else {
	      rootView = createView(inflater, container);
	    }
	    ActivityInfo.endTraceFragment(getClass().getName());
	    return rootView;
	}
	
	private View createView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.idverify_by_email2, container, false);
		resendButton = (Button)rootView.findViewById(R.id.resend_btn);
		// The button starts disabled and shows the full 60-second count until the countdown runs
		// out.
		resendButton.setEnabled(false);
		resendButton.setOnClickListener(this);
		String str = XApplication.getContext().getString(R.string.get_code_again, "" + countdown);
		resendButton.setText(str);
		// A new Timer is made here, so the countdown starts each time a fresh view is built;
		// returning a cached rootView skips this.
		timer = new Timer();
		countdownTask = new TimerTask(){
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		};
		timer.schedule(countdownTask, 1000, 1000);
		confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(this);
		remindInfoView = (TextView) rootView.findViewById(R.id.remind_info);
		// The reminder text is formatted with the target address.
		remindInfoView.setText(XApplication.getXResource().getString(R.string.verify_mail_send, email));
		return rootView;
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		timer.purge();
		super.onDestroy();
		// Passing null removes every pending message and callback of this handler, so ticks queued
		// before the timer stopped are dropped.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v,this);
		if (v.getId() == R.id.confirm_btn) {
			// Secret mode checks activation by address; the other mode checks by access key alone.
			if (isSecretBind) {
				XApplication.getAccountFullClient().checkSupplementEmailIsActive(email, 
						AccountPrefs.getAccessKey(XApplication.getContext()), new NetResponseListener() {
							
							@Override
							public void onResult(Object arg0) {
								handleResponse((CommonResponse) arg0);

							}
						 
							public void handleResponse(CommonResponse response) {
								if (response.getErrorCode() != 0) {
									ToastUtil.showToast(response.getErrorMessage());
								} else {
									ToastUtil.showToast(R.string.bind_new_email_succ);
									// The response may arrive after the fragment has left its
									// activity, so getActivity is checked before finishing.
									if (getActivity() != null) getActivity().finish();
								}
							}
				});
			} else {
				XApplication.getAccountFullClient().checkModifyEmailIsActive(AccountPrefs.getAccessKey(XApplication.getContext()), new NetResponseListener() {
					
					@Override
					public void onResult(Object arg0) {
						handleResponse((CommonResponse) arg0);

					}
					public void handleResponse(CommonResponse response) {
						if (response.getErrorCode() != 0) {
							ToastUtil.showToast(response.getErrorMessage());
						} else {
							ToastUtil.showToast(R.string.bind_new_email_succ);
							if (getActivity() != null) getActivity().finish();
						}
					}
				});
			}
		
		} else if (v.getId() == R.id.resend_btn) {
			// The countdown restarts before the request is sent, so the button stays disabled even
			// if the request fails; a failure only shows the server message.
			resendButton.setEnabled(false);
			timer = new Timer();
			countdownTask = new TimerTask(){
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			};
			countdown = 60;
			timer.schedule(countdownTask, 1000, 1000);
			if (isSecretBind) {
				XApplication.getAccountFullClient().modifyEmailAddressSupplementAgain(
						AccountPrefs.getAccessKey(XApplication.getContext()), email, new NetResponseListener() {
							
							@Override
							public void onResult(Object arg0) {
								handleResponse((CommonResponse) arg0);

							}
						 
							public void handleResponse(CommonResponse response) {
								if (response.getErrorCode() != 0) {
									ToastUtil.showToast(response.getErrorMessage());
								}
							}
				});
			} else {
				XApplication.getAccountFullClient().sendEmailToModifyEmailAddressAgain(
						email, AccountPrefs.getAccessKey(XApplication.getContext()), verifyCode, new NetResponseListener() {
							
							@Override
							public void onResult(Object arg0) {
								handleResponse((CommonResponse) arg0);

							}
						 
							public void handleResponse(CommonResponse response) {
								if (response.getErrorCode() != 0) {
									ToastUtil.showToast(response.getErrorMessage());
								}
							}
				});
			}
		}
		
	}
	
    @Override
    public void onPause() {
        // Lifecycle steps are wrapped in tracing calls: pause is reported before super, stop after
        // it.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
    	ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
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
