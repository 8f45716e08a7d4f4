/*
 * Changes the bound mobile number through the account SDK client. When the user taps get-code,
 * isSecret selects sendMobileCode or sendModifyMobileCode (the latter also carries the verifyCode
 * argument); on success, handler message 1 starts a 60-second countdown on the get-code view.
 * Confirm calls modifyMobileWithSecret or modifyMobile and, on response code 0, passes the new
 * number to the static listener. A text watcher keeps confirm enabled only while both fields are
 * non-empty.
 */
package cn.dradaria.neoshare.profile;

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

import cn.dradaria.accountsdk.api.AccountCallback;
import cn.dradaria.accountsdk.api.model.AccountResponse;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class BindPhoneModifyMobileFragment extends Fragment implements  TextWatcher,View.OnClickListener  {

	private View rootView;
	private EditText phoneEt;
	private EditText verifyCodeEt;
	private Button confirmBtn;
	private TextView getCodeView;
	private String verifyCode;
	private boolean isSecret;
	/**
	 * Seconds left before the code can be requested again; reset to 60 each time a countdown
	 * starts.
	 */
	private int countdown = 60;
	/**
	 * Static, so newInstance sets it for every instance and the last call wins; onDestroy clears
	 * it.
	 */
	private static OnMobileModifiedListener listener;
	/**
	 * A new Timer is built for each countdown because a cancelled java.util.Timer cannot schedule
	 * again.
	 */
	private Timer timer = new Timer();
	private TimerTask countdownTask;
	/**
	 * Message 0 is a tick posted from the timer thread and message 1 starts a countdown. Routing
	 * ticks through here keeps view updates on the thread that created the fragment.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				AppLog.d("llxie", "countdowm = " + countdown);
				// Trace from 60: the first tick at 1 s shows 59, and the tick at 60 s shows 0. At
				// 61 s the tick finds 0, re-enables the view, restores its label and cancels the
				// timer.
				if (countdown > 0) {
					countdown -= 1;
					String countDownShow = countdown + "";
					getCodeView.setText(countDownShow);
				} else {
					getCodeView.setEnabled(true);
					getCodeView.setText(R.string.get_id_code);
					timer.cancel();
					timer.purge();
				}
				break;
			case 1:
				getCodeView.setEnabled(false);
				timer = new Timer();
				countdownTask = new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(0);
					}
				};
				countdown = 60;
				// The first tick comes one second after the start, then one every second.
				timer.schedule(countdownTask, 1000, 1000);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The code and isSecret go into the arguments so they survive recreation; the listener does
	 * not.
	 */
	public static BindPhoneModifyMobileFragment newInstance(OnMobileModifiedListener l,
			String code, boolean isSecret) {
		BindPhoneModifyMobileFragment fragment = new BindPhoneModifyMobileFragment();
		Bundle args = new Bundle();
		args.putString("verifycode", code);
		args.putBoolean("issecret", isSecret);
		fragment.setArguments(args);
		listener = l;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		verifyCode = getArguments().getString("verifycode");
		isSecret = getArguments().getBoolean("issecret");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached. On a later call it is detached from its old parent first,
		// because a view can belong to only one parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			View root = inflater.inflate(R.layout.bind_phone_modify_num,
					container, false);
			phoneEt = (EditText) root.findViewById(R.id.modify_num_et);
			phoneEt.addTextChangedListener(this);
			confirmBtn = (Button) root.findViewById(R.id.confirm_btn);
			confirmBtn.setOnClickListener(this);

			getCodeView = (TextView) root.findViewById(R.id.get_code);
			getCodeView.setOnClickListener(this);
			verifyCodeEt = (EditText) root.findViewById(R.id.verify_code_et);
			verifyCodeEt.addTextChangedListener(this);
			rootView = root;
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		Editable phone = phoneEt.getEditableText();
		Editable code = verifyCodeEt.getEditableText();
		switch (v.getId()) {
			case R.id.confirm_btn:

				if (TextUtils.isEmpty(phone)) {
					ToastUtil.show(R.string.input_correct_phone);
				} else if (TextUtils.isEmpty(code)) {
					ToastUtil.show(R.string.input_verify_code);
				} else {
					if(isSecret){
						// The secret path sends only user id, number and code; the other path also
						// passes the verifyCode received in the arguments.
						XApplication.getAccountFullClient().modifyMobileWithSecret(LoginHelper.getUserId(XApplication.getContext()), phone.toString(), code.toString(), new AccountCallback() {
							@Override
							public void onResult(Object response) {
								AccountResponse resp = (AccountResponse) response;
								// On code 0 the listener gets the number read from the field when
								// the response arrives.
								if (resp.getCode() == 0) {
									if (listener != null) {
										listener.onMobileModified(phoneEt.getText().toString());
									}
								} else {
									ToastUtil.show(resp.getMessage());
								}
							}
						});
					}else{
						XApplication.getAccountFullClient().modifyMobile(LoginHelper.getUserId( getActivity()), phone.toString(), verifyCode, code.toString(), new AccountCallback() {
							@Override
							public void onResult(Object response) {
								AccountResponse resp = (AccountResponse) response;
								if (resp.getCode() == 0) {
									if (listener != null) {
										listener.onMobileModified(phoneEt.getText().toString());
									}
								} else {
									ToastUtil.show(resp.getMessage());
								}
							}
						});
					}

				}
				break;
			case R.id.get_code:
				// Only emptiness is checked here; the number's format is left to the server.
				if (TextUtils.isEmpty(phone)) {
					ToastUtil.show(R.string.input_correct_phone);
				} else {
					if(isSecret){
						XApplication.getAccountFullClient().sendMobileCode(phoneEt.getText().toString(), new AccountCallback() {
							@Override
							public void onResult(Object response) {
								AccountResponse resp = (AccountResponse) response;
								if (resp.getCode() == 0) {
									handler.sendEmptyMessage(1);
									AppLog.d("llxie", "send sms success");
								} else {
									ToastUtil.show(resp.getMessage());
								}
							}
						});
					}else{
						XApplication.getAccountFullClient().sendModifyMobileCode(LoginHelper.getUserId(XApplication.getContext()),phoneEt.getText().toString(), verifyCode, new AccountCallback() {
							@Override
							public void onResult(Object response) {
								AccountResponse resp = (AccountResponse) response;
								if (resp.getCode() == 0) {
									handler.sendEmptyMessage(1);
								} else {
									ToastUtil.show(resp.getMessage());
								}
							}
						});
					}

				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks after the fragment is gone, and clearing listener drops
		// the static reference.
		timer.cancel();
		timer.purge();
		listener = null;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable s) {

		boolean enableBtn = true;
		enableBtn &= !TextUtils.isEmpty(phoneEt.getText().toString());
		enableBtn &= !TextUtils.isEmpty(verifyCodeEt.getText().toString());
		if (enableBtn) {
			confirmBtn.setEnabled(true);
		} else {
			confirmBtn.setEnabled(false);
		}
	}

	@Override
	public void onPause() {
		// Lifecycle events go to the instrumentation ActivityInfo; pause and resume report before
		// super, stop reports after it.
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(this.getClass().getName(), this
				.getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
