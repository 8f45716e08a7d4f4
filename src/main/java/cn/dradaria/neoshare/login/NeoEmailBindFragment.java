/*
 * Runs a two-step email binding screen. First the user enters an email and requests a verification
 * code. Then the email field is hidden, and the code and a password are entered to bind that
 * email. Whether emailEditText is shown decides the active step for validation, the request sent
 * and the Next button state. Server replies reach requestCallback, which posts codes to the local
 * handler; that handler hides the parent's progress, switches steps, or reports success through
 * the static parentHandler.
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

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class NeoEmailBindFragment extends Fragment implements TextWatcher,
		OnClickListener {
	/**
	 * Static and set only by newInstance, so the most recent call decides where every instance of
	 * this fragment posts its messages.
	 */
	private static Handler parentHandler;
	private EditText emailEditText;
	private Button nextButton;
	private String email;
	private View rootView;
	private View activeCodeView;
	private EditText passwordEditText;
	private EditText activeCodeEditText;
	/**
	 * Selects the next toggle's branch: true makes the next toggle show plain text, false masks it
	 * again.
	 */
	private boolean pswVisible = true;
	private ImageView showPswView;
	private TextView bindByPhoneView;
	private AccessInfo accessInfo;
	public static NeoEmailBindFragment newInstance(Handler handler, Bundle args) {
		parentHandler = handler;
		NeoEmailBindFragment fragment = new NeoEmailBindFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(this.getClass().getName());
		super.onCreate(savedInstanceState);
		// Arguments must exist. A fragment made without them throws NullPointerException here.
		accessInfo = getArguments().getParcelable("access_info");
		ActivityInfo.endCreateFragment(this.getClass().getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(this.getClass().getName());
		// Keeps the first inflated view across view recreation, detaching it from its old parent
		// first, so typed text and the current step survive.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = createView(inflater, container);
		}
		View view=rootView;
        ActivityInfo.endTraceFragment(this.getClass().getName());
	  return view;
	}

	private View createView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.neo_email_bind, container, false);
		bindByPhoneView = (TextView) view.findViewById(R.id.bind_by_phone);
		emailEditText = (EditText) view.findViewById(R.id.email);
		// One watcher serves all three fields. afterTextChanged re-evaluates the button for
		// whichever step is showing.
		emailEditText.addTextChangedListener(this);
		activeCodeView = view.findViewById(R.id.active_code_view);
		nextButton = (Button) view.findViewById(R.id.next);
		bindByPhoneView.setOnClickListener(this);
		// Underlined by wrapping the string in HTML u tags.
		bindByPhoneView.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.bind_by_phone).toString()
				+ "</u>"));
		nextButton.setOnClickListener(this);
		activeCodeEditText = (EditText) view.findViewById(R.id.activeCodeEt);
		activeCodeEditText.addTextChangedListener(this);

		passwordEditText = (EditText) view.findViewById(R.id.password);
		passwordEditText.addTextChangedListener(this);
		showPswView = (ImageView) view.findViewById(R.id.show_psw);

		View showPswLayout = view.findViewById(R.id.show_psw_layout);
		showPswLayout.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {

		// Records the click with CrashTrail before handling it.
		CrashTrail.getInstance().onClickEventEnter(v, NeoEmailBindFragment.this);
		switch (v.getId()) {
		case R.id.show_psw_layout:
			togglePswVisibility();
			break;

		case R.id.next:
			// In step one checkEmailInput also stores the trimmed address in email, which both
			// requests use.
			if (checkEmailInput()) {
				sendBindRequest();
			}
			break;
		case R.id.bind_by_phone:
			// Code 6 asks the parent to switch to binding by phone.
			parentHandler.sendEmptyMessage(6);
			break;

		default:
			break;
		}
	}

	private void sendBindRequest() {
		// Step one sends the stored email tagged request_email_code. Step two sends that same
		// email with the trimmed code and the untrimmed password, tagged request_bind.
		if (emailEditText.isShown()) {
			RequestManager.INSTANCE.requestEmailAuthCode(
					XApplication.getContext(), email,
					"request_email_code", requestCallback,AccountPrefs.getAccessKey(XApplication.getContext()),AccountPrefs.getSecretKey(XApplication.getContext()));
		} else {
			RequestManager.INSTANCE.requestBindAccountEmail(
					XApplication.getContext(), "0", email, activeCodeEditText
							.getText().toString().trim(), passwordEditText
							.getText().toString(), "request_bind",
					requestCallback, AccountPrefs.getAccessKey(XApplication.getContext()), AccountPrefs.getSecretKey(XApplication.getContext()));
		}
		// 通知上层显示进度条
		parentHandler.sendEmptyMessage(3);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued local messages so a late server reply cannot touch views or the parent
		// after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	private boolean checkEmailInput() {
		boolean flag = false;
		if (emailEditText.isShown()) {
			email = emailEditText.getText().toString().trim();
			// A blank or invalid address shows a toast and leaves flag false. A blank input fails
			// before isValidEmail runs.
			if (TextUtils.isEmpty(email) || !CommonUtils.isValidEmail(email)) {
				ToastUtil.showToast(R.string.input_correct_email);
			} else {
				flag = true;
			}
		} else {
			// Step two needs a non-empty code and a password that passes checkPassword.
			if (TextUtils.isEmpty(activeCodeEditText.getText().toString())) {
				ToastUtil.showToast(R.string.input_verify_code);
			} else {
				if (checkPassword()) {
					flag = true;
				}
			}
		}
		return flag;
	}

	private boolean checkPassword() {
		boolean flag = false;
		String password = passwordEditText.getText().toString();
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showToast(R.string.password_null);
		} else if (password.length() < 6) {
			ToastUtil.showToast(R.string.password_short);
		} else {
			flag = true;
		}
		return flag;
	}

	private void togglePswVisibility() {
		if (!pswVisible) {
			passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			showPswView.setImageResource(R.drawable.psw_hide);
		} else {
			passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			showPswView.setImageResource(R.drawable.psw_show);
		}

		// Puts the cursor back at the selection end after the input type change, and only when
		// there is text.
		if (!TextUtils.isEmpty(passwordEditText.getText().toString())) {
			passwordEditText.setSelection(passwordEditText.getSelectionEnd());
		}

		pswVisible = !pswVisible;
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
		// Step one needs only a non-blank email. Step two needs both password and code non-blank
		// after trimming; for example, a code of two spaces keeps Next disabled.
		if (emailEditText.isShown()) {
			if (TextUtils.isEmpty(emailEditText.getText().toString().trim())) {
				nextButton.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
			}
		} else {
			if (TextUtils.isEmpty(passwordEditText.getText().toString().trim())
					|| TextUtils.isEmpty(activeCodeEditText.getText()
							.toString().trim()))
				nextButton.setEnabled(false);
			else
				nextButton.setEnabled(true);
		}
	}

	/**
	 * Maps results to local codes. request_bind with error code 1 gives 3 and anything else gives
	 * 4. request_email_code with error code 1 gives 1 and anything else gives 2. Transport errors
	 * give 4 and 2. Other tags are ignored.
	 */
	private RequestCallback requestCallback = new RequestCallback() {
		@Override
		public void onSuccess(String responseContent, String requestTag) {
			if ("request_bind".equals(requestTag)) {
				JsonBaseParser parser = new JsonBaseParser();
				parser.onRawResponse(responseContent);
				if (1 == parser.getErrorCode()) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(4);
				}
			} else if ("request_email_code".equals(requestTag)) {
				JsonBaseParser parser = new JsonBaseParser();
				parser.onRawResponse(responseContent);
				if (1 == parser.getErrorCode()) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		}

		@Override
		public void onError(RequestException e, String requestTag) {
			if ("request_bind".equals(requestTag)) {
				handler.sendEmptyMessage(4);
			} else if ("request_email_code".equals(requestTag)) {
				handler.sendEmptyMessage(2);
			}

		}
	};

	/**
	 * Posting through this main-thread handler keeps every view and parent update on the main
	 * thread, whatever thread the callback ran on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 通知上层隐藏进度条
				parentHandler.sendEmptyMessage(4);
				// Moves to step two. Hiding the email field is what every isShown check uses to
				// detect step two.
				activeCodeView.setVisibility(View.VISIBLE);
				emailEditText.setVisibility(View.GONE);
				break;
			case 3:
				// 通知上层绑定成功
				Message msg1=	parentHandler.obtainMessage(9);
				msg1.arg1=5;
				msg1.sendToTarget();
				break;
			// Both failure cases hide the parent's progress and show the same network error toast.
			// This includes a server reply whose error code is not 1.
			case 4:
				parentHandler.sendEmptyMessage(4);
				ToastUtil.showToast(R.string.network_error);
				break;
			case 2:
				parentHandler.sendEmptyMessage(4);
				ToastUtil.showToast(R.string.network_error);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Lifecycle overrides here only report timing to ActivityInfo around the super call.
	 */
	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();

    }
    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
	public void onStart() {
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
