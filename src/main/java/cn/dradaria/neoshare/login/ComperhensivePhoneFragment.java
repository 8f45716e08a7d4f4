/*
 * Lets the user bind a phone number to the account passed in as "account_info": it checks the
 * number, requests an SMS code, and submits the number and code with the account's token. Network
 * replies arrive in NetResponseListener callbacks and become messages on the private handler,
 * which updates the views and runs the code countdown. Outcomes also go to the handler given to
 * newInstance as empty messages 1, 2, 3 and 5. Each request sends 2 there as soon as it is issued;
 * each failure and each successful code request later send 3, and a successful binding sends 1.
 * The certification flag hides the link for binding by email.
 */
package cn.dradaria.neoshare.login;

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
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 简单一键登陆绑定手机
 * 
 * 
 */
@Instrumented
public class ComperhensivePhoneFragment extends Fragment implements TextWatcher,
		OnClickListener {

	/**
	 * Static, so every instance shares one parent handler, and each newInstance call replaces it
	 * for all of them.
	 */
	private static Handler parentHandler;

	private View rootView;

	/**
	 * True while the password field shows masked text; togglePasswordVisibility flips it after
	 * changing the input type.
	 */
	private boolean pswHidden = true;

	// UI references.
	private EditText accountInput;

	private EditText codeInput;

	private EditText passwordInput;

	private Button nextButton;

	private AccountInfo accountInfo;

	private Timer timer;

	/**
	 * Seconds left before the code link can be tapped again; reset to 60 each time a code request
	 * succeeds and lowered by one on each timer tick.
	 */
	private int countdown = 60;

	private TimerTask timerTask;

	private TextView getCodeView;

	private TextView bindByEmailView;
	
	private ImageView showPswIcon;
	
	/**
	 * Read from the "certification" argument; when true, the bind-by-email link is hidden and gets
	 * no click listener.
	 */
	private boolean certification = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		// Relies on newInstance having set the arguments; a fragment created without them gets a
		// null bundle here.
		Bundle bundle = getArguments();
		accountInfo = bundle.getParcelable("account_info");
		certification = bundle.getBoolean("certification", false);
		ActivityInfo.endCreateFragment(getClass().getName());
	}

	/**
	 * The bundle must contain "account_info" and may contain "certification"; onCreate reads both.
	 */
	public static ComperhensivePhoneFragment newInstance(
			Handler handler, Bundle bundle) {
		parentHandler = handler;
		ComperhensivePhoneFragment fragment = new ComperhensivePhoneFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		// The view is kept when the fragment's view is rebuilt; a reused view is detached from its
		// old parent first, because a view that still has a parent cannot be added to another.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflateView(inflater, container);
		}
		ActivityInfo.endTraceFragment(getClass().getName());
		return rootView;
	}

	private View inflateView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.phone_bind, container, false);
		// The password row is hidden in this layout, so binding sends only the phone number and
		// the code.
		rootView.findViewById(R.id.psw_layout).setVisibility(View.GONE);
		accountInput = (EditText) rootView.findViewById(R.id.phone);
		accountInput.addTextChangedListener(this);
		passwordInput = (EditText) rootView.findViewById(R.id.user_password);
		passwordInput.addTextChangedListener(this);
		codeInput = (EditText) rootView.findViewById(R.id.code);
		codeInput.addTextChangedListener(this);
		bindByEmailView = (TextView) rootView.findViewById(R.id.bind_by_email);
		if(certification){
			bindByEmailView.setVisibility(View.GONE);
		}
		nextButton = (Button) rootView.findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		getCodeView = (TextView) rootView.findViewById(R.id.get_verify_code);
		getCodeView.setOnClickListener(this);
		showPswIcon = (ImageView) rootView.findViewById(R.id.show_psw);
		rootView.findViewById(R.id.show_psw_layout).setOnClickListener(this);
		
		if(!certification){
			bindByEmailView.setOnClickListener(this);
			bindByEmailView.setText(Html
					.fromHtml("<u>"
							+ getResources().getString(R.string.bind_by_email)
									.toString() + "</u>"));
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v,this);
		switch (v.getId()) {
		case R.id.show_psw_layout:
			togglePasswordVisibility();
			break;
		case R.id.next:
			// The full check also needs a non-empty code; the code request below needs only a
			// valid phone number.
			if (checkInput(true)) {
				submitBinding();
			}
			break;
		case R.id.get_verify_code:
			if (checkInput(false)) {
				requestVerifyCode();
			}
			break;
		case R.id.bind_by_email:
			parentHandler.sendEmptyMessage(5);
			break;
		}
	}

	private void submitBinding() {
		// Without account info there is no token to send, so the tap does nothing.
		if (accountInfo == null) {
			return;
		}
		NetResponseListener listener = new NetResponseListener() {
			@Override
			public void onResult(Object response) {
				handleResponse((CommonResponse) response);
			}

			public void handleResponse(CommonResponse response) {
				LogUtil2.logInfoTag("zpy", "onNextClick onResult="
						+ response.getErrorCode());
				// Error code 0 goes straight to the parent handler as 1; any other code goes to
				// the local handler as 4, carrying the code in arg1 and the server message in obj.
				if (response.getErrorCode() == 0) {
					parentHandler.sendEmptyMessage(1);
				} else {
					Message message = handler.obtainMessage(4);
					message.arg1 = response.getErrorCode();
					message.obj = response.getErrorMessage();
					message.sendToTarget();
				}
			}
		};
		XApplication
				.getAccountFullClient()
				.modifyMobileSupplement(accountInfo.getTokenId(),
						accountInput.getText().toString(),
						codeInput.getText().toString(), listener);
		// Sent right after the request is issued, before any reply arrives.
		parentHandler.sendEmptyMessage(2);
	}

	private void requestVerifyCode() {
		XApplication
				.getAccountFullClient()
				.fetchSupplemetnMobileSmsCode(
						accountInput.getText().toString(),
						new NetResponseListener() {
							@Override
							public void onResult(
									Object response) {
								handleResponse((CommonResponse) response);
							}

							public void handleResponse(
									CommonResponse response) {
								// Success starts the countdown through local message 1; failure
								// shows the server message through local message 2.
								if (response.getErrorCode() == 0) {
									handler.sendEmptyMessage(1);
								} else {
									Message msg = handler
											.obtainMessage(2);
									msg.arg1 = response
											.getErrorCode();
									msg.obj = response
											.getErrorMessage();
									handler.sendMessage(msg);
								}
							}
						});

		parentHandler.sendEmptyMessage(2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown and drops queued messages, so no tick or late reply reaches the
		// views after the fragment is destroyed.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		handler.removeCallbacksAndMessages(null);
	}

	private void showMessage(String message) {
		ToastUtil.showToast(message);
	}

	/**
	 * Created with no Looper argument, so it handles messages on the thread that builds the
	 * fragment; network callbacks and timer ticks post here instead of touching views directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				countdown = 60;
				parentHandler.sendEmptyMessage(3);
				// A new Timer is made each time this case runs; a timer started earlier is
				// cancelled first.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own thread and only posts message 3, so the view
						// update happens in handleMessage.
						sendEmptyMessage(3);
					}
				};
				// First tick after one second, then one tick per second.
				timer.schedule(timerTask, 1000, 1000);
				break;
			case 2:
				parentHandler.sendEmptyMessage(3);
				if (msg.obj != null) {
					showMessage((String) msg.obj);
				} else {
					ToastUtil.showToast(R.string.network_error);
				}
				break;
			case 3:
				// Each tick lowers the count, shows it and keeps the link unclickable. Trace:
				// ticks 1 to 60 take the count from 60 down to 0, and tick 61 finds 0, restores
				// the listener and text and stops the timer, about 61 seconds after the code
				// request succeeded.
				if (countdown > 0) {
					countdown--;
					String str = XApplication.getContext().getString(
							R.string.get_code_again, "" + countdown);
					getCodeView.setText(str);
					getCodeView.setOnClickListener(null);
				} else {
					getCodeView.setOnClickListener(ComperhensivePhoneFragment.this);
					getCodeView
							.setText(R.string.get_code_again2);
					timer.cancel();
					timer.purge();
				}
				break;
			// Binding failure; it is handled like case 2 and differs only in where the message
			// comes from.
			case 4:
				parentHandler.sendEmptyMessage(3);
				if (msg.obj != null) {
					showMessage((String) msg.obj);
				} else {
					ToastUtil.showToast(R.string.network_error);
				}
				break;
			}
		}
	};

	private boolean checkInput(boolean isCheckVerifyCode) {
		boolean isValid = false;
		// The phone number is checked first; if it is empty or badly formed, the toast shows and
		// false is returned whatever the flag.
		String phone = accountInput.getText().toString();
		LogUtil2.logInfoTag("zpy", "checkInput phone=" + phone);
		if (TextUtils.isEmpty(phone) || !CommonUtils.isValidPhoneNumber(phone)) {
			ToastUtil.showToast(R.string.input_phone_format_error);
		} else if (isCheckVerifyCode) {
			String code = codeInput.getText().toString();
			if (TextUtils.isEmpty(code)) {
				ToastUtil.showToast(R.string.input_active_code);
			} else {
				isValid = isCodeValid();
			}
		} else {
			isValid = true;
		}

		return isValid;
	}

	private boolean isCodeValid() {
		return true;
	}

	private void togglePasswordVisibility() {
		if (!pswHidden) {
			passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
			showPswIcon.setImageResource(R.drawable.psw_hide);
		} else {
			passwordInput
					.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			showPswIcon.setImageResource(R.drawable.psw_show);
		}
		// Keeps the cursor at its previous end position after the input type changes; skipped when
		// the field is empty.
		if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
			passwordInput.setSelection(passwordInput.getSelectionEnd());
		}
		pswHidden = !pswHidden;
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
		// Runs for changes in any of the three watched fields, but only phone and code decide
		// whether Next is enabled; text that is only whitespace counts as empty.
		if (TextUtils.isEmpty(accountInput.getText().toString().trim())
				|| TextUtils.isEmpty(codeInput.getText().toString().trim())) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
	}
	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		// Each lifecycle override wraps or follows its super call with the matching ActivityInfo
		// call; keep that order when changing these methods.
		ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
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
