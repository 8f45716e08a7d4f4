/*
 * Lets the user replace the bound phone number: the user types a new number, asks for an SMS code,
 * types the code and confirms. The isSecret argument picks between two account-client calls, both
 * for the code request and for the change, and the non-secret calls also pass the verifyCode
 * argument from an earlier step. A successful code request posts message 1 to the handler, which
 * starts a Timer whose task posts message 0 every second. Each tick shows a falling count on the
 * code link, which stays disabled until the count ends. A successful change reports the new number
 * through the static callback, which onDestroy clears.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Context;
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
import cn.dradaria.neoshare.profile.callbacks.PhoneModifyCallback;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class BindPhoneModifyMobileFragment extends Fragment implements TextWatcher,View.OnClickListener{
	/**
	 * Cached across view recreation so onCreateView can return the same hierarchy, and the field
	 * references set in createView still point into it.
	 */
	private View rootView;
	/**
	 * Static, so newInstance sets it for whichever instance was made last, and onDestroy clears it
	 * for all instances. A fragment recreated by the system without newInstance takes its host
	 * activity in onAttach.
	 */
	private static PhoneModifyCallback callback;
	private EditText phoneEdit;
	private EditText verifyCodeEdit;
	private Button confirmButton;
	/**
	 * Code passed in by newInstance under "verifycode"; only the non-secret requests send it.
	 */
	private String verifyCode;
	private TextView getCodeView;

	/**
	 * Seconds left in the SMS countdown; reset to 60 whenever message 1 arrives.
	 */
	private int countdown = 60;
	/**
	 * Replaced on every restart, because a cancelled Timer cannot schedule new tasks.
	 */
	private Timer timer = new Timer();
	private TimerTask countdownTask;
	private boolean isSecret;
	/**
	 * Created on the thread that builds the fragment, so messages sent from the Timer thread are
	 * handled there and may touch views; message 0 is one tick and message 1 starts a countdown.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					LogUtil2.logErrorTag("devuser", "countdowm = " + countdown);
					// Starting from 60, the ticks at 1 s to 60 s show 59 down to 0, and the tick
					// at 61 s finds 0, re-enables the link, restores its label and stops the
					// timer.
					if (countdown > 0) {
						countdown --;
						String second = "" + countdown;
						getCodeView.setText(second);
					} else {
						getCodeView.setEnabled(true);
						getCodeView.setText(R.string.get_id_code);
						timer.cancel();
						timer.purge();
					}
					break;
				case 1:
					// Disabled so a code cannot be requested again while the count runs.
					getCodeView.setEnabled(false);
					// The previous timer is cancelled before the field is replaced, so a second
					// message 1 while a countdown runs restarts the countdown.
					timer.cancel();
					timer = new Timer();
					countdownTask = new TimerTask(){

						@Override
						public void run() {
							handler.sendEmptyMessage(0);
						}

					};
					countdown = 60;
					// First tick after one second, then one tick per second.
					timer.schedule(countdownTask, 1000, 1000);
					break;

			}
		}
	};
	
	
	/**
	 * The previous-step code and the secret flag go into the arguments so they survive recreation,
	 * while the callback goes into the static field rather than the Bundle.
	 */
	public static BindPhoneModifyMobileFragment newInstance(PhoneModifyCallback c, String code, boolean isSecretBind) {
		BindPhoneModifyMobileFragment fragment = new BindPhoneModifyMobileFragment();
		Bundle args = new Bundle();
		args.putString("verifycode", code);
		args.putBoolean("issecret", isSecretBind);
		fragment.setArguments(args);
		callback = c;
		return fragment;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Replaces the callback only when the host activity implements the interface; otherwise
		// the value set by newInstance stays.
		if (context instanceof PhoneModifyCallback) {
			callback = (PhoneModifyCallback) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		// Reads the values stored by newInstance; a fragment created without arguments would fail
		// here.
		verifyCode = getArguments().getString("verifycode");
		isSecret = getArguments().getBoolean("issecret");
		ActivityInfo.endCreateFragment(getClass().getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		 // If we already have a view, we just need to re-attach it to its parent.
	    if (rootView != null) {
	      // A view can have only one parent, so it is detached from its old container before the
	      // framework adds it to the new one.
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
		View rootView = inflater.inflate(R.layout.bind_phone_modify_num, container, false);
		phoneEdit = (EditText) rootView.findViewById(R.id.modify_num_et);
		// Both edit fields share this fragment as their watcher, so afterTextChanged re-checks
		// both fields whenever either one changes.
		phoneEdit.addTextChangedListener(this);
		confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(this);
		getCodeView = (TextView) rootView.findViewById(R.id.get_code);
		getCodeView.setOnClickListener(this);
		verifyCodeEdit = (EditText) rootView.findViewById(R.id.verify_code_et);
		verifyCodeEdit.addTextChangedListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v,this);
		// Read at click time and used both for the empty checks and for the request arguments.
		Editable editable1 = phoneEdit.getEditableText();
		Editable editable2 = verifyCodeEdit.getEditableText();
		switch (v.getId()) {
		case R.id.confirm_btn:
			// Confirm needs both a phone number and a code; the first missing one is reported by
			// toast and nothing is sent.
			if (TextUtils.isEmpty(editable1)) {
				ToastUtil.showToast(R.string.input_correct_phone);
				return;
			}
			if (TextUtils.isEmpty(editable2)) {
				ToastUtil.showToast(R.string.input_verify_code);
				return;
			} else {
				// Secret mode sends only the new number and the typed code; the other mode also
				// sends verifyCode from the earlier step.
				if (isSecret) {
					XApplication.getAccountFullClient().modifyMobileSupplement(
							AccountPrefs.getAccessKey(XApplication.getContext()), 
							editable1.toString(), editable2.toString(), new NetResponseListener() {
								
								@Override
								public void onResult(Object arg0) {
									handleResponse((CommonResponse) arg0);

								}
								public void handleResponse(CommonResponse response) {
									if (response.getErrorCode() == 0) {
										// The number passed on is read from the field when the
										// response arrives, not when the button was clicked.
										if (callback != null) callback.onSuccess(phoneEdit.getText().toString());
									} else {
										ToastUtil.showToast(response.getErrorMessage());
									}
								}
					});
				} else {
					XApplication.getAccountFullClient().modifyMobile(
						AccountPrefs.getAccessKey(getActivity()), editable1.toString(), verifyCode, editable2.toString(),
						new NetResponseListener() {
							@Override
							public void onResult(Object response) {
								CommonResponse r = (CommonResponse) response;
								handleResponse(r);
							}
						 
							public void handleResponse(CommonResponse response) {
								if (response.getErrorCode() == 0) {
									if (callback != null) callback.onSuccess(phoneEdit.getText().toString());
								} else {
									ToastUtil.showToast(response.getErrorMessage());
								}
							}
					});
				}
			}
			break;
		case R.id.get_code:
			// Only the phone field is checked here; the code field may still be empty.
			if (TextUtils.isEmpty(editable1)) {
				ToastUtil.showToast(R.string.input_correct_phone);
				return;
			}
			if (isSecret) {
				XApplication.getAccountFullClient().fetchSupplemetnMobileSmsCode(
						phoneEdit.getText().toString(), new NetResponseListener() {
							
							@Override
							public void onResult(Object arg0) {
								handleResponse((CommonResponse) arg0);

							}
						 
							public void handleResponse(CommonResponse response) {
								if (response.getErrorCode() == 0) {
									// The countdown starts only after the server accepts the
									// request; a failure leaves the link enabled and shows the
									// server message.
									handler.sendEmptyMessage(1);
									LogUtil2.logErrorTag("devuser", "send sms success");
								} else {
									ToastUtil.showToast(response.getErrorMessage());
								}
							}
				});
			} else {
				XApplication.getAccountFullClient().sendSmsCodeToModifyPhone(
						AccountPrefs.getAccessKey(XApplication.getContext()), phoneEdit.getText().toString(), verifyCode,
						new NetResponseListener() {
							@Override
							public void onResult(Object response) {
								CommonResponse r = (CommonResponse) response;
								handleResponse(r);
							}
							public void handleResponse(CommonResponse response) {
								if (response.getErrorCode() == 0) {
									handler.sendEmptyMessage(1);
								} else {
									ToastUtil.showToast(response.getErrorMessage());
								}
							}
				});
			}
			break;
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so no further ticks are posted.
		timer.cancel();
		timer.purge();
		callback = null;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Confirm is enabled exactly when both fields hold at least one character; whitespace
		// counts as a character.
		boolean enableEdit1 = !TextUtils.isEmpty(phoneEdit.getText().toString());
		boolean enableEdit2 = !TextUtils.isEmpty(verifyCodeEdit.getText().toString());
		if (enableEdit1 && enableEdit2) {
			confirmButton.setEnabled(true);
		} else {
			confirmButton.setEnabled(false);
		}
		
	}

	
    @Override
    public void onPause() {
        // Tracing calls wrap each lifecycle step: pause and the start of resume are reported
        // before super, stop after it.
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
