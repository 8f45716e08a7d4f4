/*
 * Binds an email address, with a password and an image captcha, to the external account described
 * by the "access_info" argument. The captcha is fetched when the view is built and again on each
 * tap of the image. The captcha reply and the binding reply come back in NetResponseListener
 * callbacks and become messages on the private handler, which updates the views. Results go to the
 * handler given to newInstance: 3 when the binding request is issued, 4 on binding failure, and 8
 * with the email and password on success. The bind-by-phone link sends 6.
 */
package cn.dradaria.neoshare.login;

import android.graphics.Bitmap;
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
import cn.dradaria.accountsdk.http.model.ImageCodeResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class EmailBindFragment extends Fragment implements TextWatcher,
		OnClickListener {

	/**
	 * Static, so every instance shares one parent handler, and each newInstance call replaces it
	 * for all of them.
	 */
	private static Handler parentHandler;

	private View rootView;

	private boolean pswHidden = true;

	// UI references.
	private EditText emailInput;

	private EditText captchaInput;

	private EditText passwordInput;

	private Button nextButton;

	private TextView bindByPhoneView;

	private ImageView captchaImage;

	private View captchaLayout;

	/**
	 * Shown in place of captchaImage while a captcha request is in flight; showCaptcha swaps them
	 * back.
	 */
	private View captchaLoading;

	private AccessInfo accessInfo;

	private ImageView showPswIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		// Relies on the arguments from newInstance holding "access_info"; submitBinding reads its
		// fields directly.
		accessInfo = getArguments().getParcelable("access_info");
		ActivityInfo.endCreateFragment(getClass().getName());
	}

	public static EmailBindFragment newInstance(
			Handler handler, Bundle bundle) {
		EmailBindFragment fragment = new EmailBindFragment();
		fragment.setArguments(bundle);
		parentHandler = handler;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		// A reused view is detached from its old parent first, because a view that still has a
		// parent cannot be added to another.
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
		View rootView = inflater.inflate(R.layout.email_bind, container, false);
		bindByPhoneView = (TextView) rootView
				.findViewById(R.id.bind_by_phone);
		emailInput = (EditText) rootView.findViewById(R.id.email);
		emailInput.addTextChangedListener(this);
		nextButton = (Button) rootView.findViewById(R.id.next);
		bindByPhoneView.setOnClickListener(this);
		bindByPhoneView.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.bind_by_phone)
						.toString() + "</u>"));
		nextButton.setOnClickListener(this);
		captchaInput = (EditText) rootView.findViewById(R.id.captchaEt);
		captchaInput.addTextChangedListener(this);
		captchaImage = (ImageView) rootView.findViewById(R.id.captchaImg);
		passwordInput = (EditText) rootView.findViewById(R.id.password);
		passwordInput.addTextChangedListener(this);
		showPswIcon = (ImageView) rootView.findViewById(R.id.show_psw);
		rootView.findViewById(R.id.show_psw_layout).setOnClickListener(this);
		captchaLayout = rootView.findViewById(R.id.captcha_layout);
		captchaLoading = rootView.findViewById(R.id.captcha_getting);
		captchaImage.setOnClickListener(this);
		// The first captcha request starts as soon as the views exist, so the fragment first
		// appears with the loading view showing.
		loadCaptcha();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v,this);
		switch (v.getId()) {
		case R.id.show_psw_layout:
			togglePasswordVisibility();
			break;
		// Tapping the image requests a new captcha, which also retries after a failed load.
		case R.id.captchaImg:
			loadCaptcha();
			break;
		case R.id.next:
			// Validates email, captcha and password before sending; each failed check shows its
			// own toast.
			if (checkInput(true)) {
				submitBinding();
			}
			break;
		case R.id.bind_by_phone:
			parentHandler.sendEmptyMessage(6);
			break;
		}
	}

	private void showCaptcha(Bitmap bitmap) {
		// A null bitmap covers both a failed request and a missing image. The loading view stops
		// either way, and the image stays as the tap target that fetches a new captcha.
		captchaLoading.setVisibility(View.GONE);
		captchaImage.setVisibility(View.VISIBLE);
		if (bitmap == null) {
			ToastUtil.showToast(R.string.get_captcha_fail);
		} else {
			captchaImage.setImageBitmap(bitmap);
		}
	}

	private void loadCaptcha() {
		// The loading view shows and the image hides until the reply arrives, so the image cannot
		// be tapped for another request in the meantime.
		captchaLoading.setVisibility(View.VISIBLE);
		captchaImage.setVisibility(View.GONE);
		// Width comes from the dimension resource in pixels; the height is a fixed 132 passed as
		// is.
		int width = getResources().getDimensionPixelOffset(R.dimen.dimen_360);
		int height = 132;
		XApplication
				.getAccountFullClient()
				.fetchImageCode(
						width,
						height,
						new NetResponseListener() {

							@Override
							public void onResult(
									Object response) {
								handleResponse((ImageCodeResponse) response);
							}

							public void handleResponse(
									ImageCodeResponse response) {
								LogUtil2.logInfoTag(
										"EmailBindFragment",
										"getCaptchaCodeImg code="
												+ response.getErrorCode());
								// Both outcomes post message 4. Success carries
								// response.getImage(), which case 4 casts to Bitmap; failure
								// carries null, so the failure toast appears.
								if (response.getErrorCode() == 0) {
									Message msg = handler
											.obtainMessage(4,
													response.getImage());
									msg.sendToTarget();
								} else {
									Message msg = handler
											.obtainMessage(4, null);
									msg.sendToTarget();
								}
							}
						});
	}

	private void submitBinding() {
		// Arguments must keep this order: email, image URL, password, captcha, nickname, an id,
		// the openid, access token, login type, listener. For type "wechat" the id is the unionid;
		// for any other type it is the openid again, the same value as the next argument.
		XApplication
				.getAccountFullClient()
				.sendEmailToBindThirdAccount(
						emailInput.getText().toString(),
						accessInfo.getUserImageUrl(),
						passwordInput.getText().toString(),
						captchaInput.getText().toString(),
						accessInfo.getNickname(),
						TextUtils.equals(accessInfo.getType(), "wechat") ? accessInfo
								.getUnionid() : accessInfo.getOpenid(), accessInfo.getOpenid(),
						accessInfo.getAccessToken(), getLoginType(accessInfo.getType()),
						new NetResponseListener() {
							@Override
							public void onResult(
									Object response) {
								handleResponse((CommonResponse) response);
							}

							public void handleResponse(
									CommonResponse response) {
								if (response.getErrorCode() == 0) {
									handler.sendEmptyMessage(1);
								} else {
									Message message = handler
											.obtainMessage(2);
									message.arg1 = response
											.getErrorCode();
									message.obj = response
											.getErrorMessage();
									handler.sendMessage(message);
								}
							}
						});
		// Sent as soon as the request is issued, before any reply.
		parentHandler.sendEmptyMessage(3);
	}

	/**
	 * Maps "qq" to 0, "sina_weibo" to 1 and "wechat" to 2; any other value, including null, falls
	 * through to 0, the same as "qq".
	 */
	private int getLoginType(String source) {
		int result = 0;
		if (TextUtils.equals("qq", source)) {
			result = 0;
		} else if (TextUtils.equals("sina_weibo", source)) {
			result = 1;
		} else if (TextUtils.equals("wechat", source)) {
			result = 2;
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued captcha and binding messages so none reaches the views after the fragment
		// is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	private void showMessage(String message) {
		ToastUtil.showToast(message);
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that builds the fragment; network
	 * callbacks post here rather than touching views directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The email and password are read from the fields when this message is handled,
				// not when the reply arrived. They go under the keys "email" and "psw", the same
				// keys EmailVerifyActivity reads from its intent.
				Message message = parentHandler.obtainMessage(8);
				Bundle bundle = new Bundle();
				bundle.putString("email", emailInput.getText().toString());
				bundle.putString("psw", passwordInput.getText().toString());
				message.setData(bundle);
				message.sendToTarget();
				break;
			case 2:
				// The parent gets 4, then the server message is toasted, or the network-error
				// string when there is none.
				parentHandler.sendEmptyMessage(4);
				if (msg.obj != null) {
					showMessage((String) msg.obj);
				} else {
					showMessage(getString(R.string.network_error));
				}
				break;
			case 4:
				// A null obj from a failed request reaches showCaptcha as null; anything else is
				// cast to Bitmap.
				if (msg.obj != null) {
					showCaptcha((Bitmap) msg.obj);
				} else {
					showCaptcha(null);
				}
				break;
			}
		}
	};

	private boolean checkInput(boolean needCheck) {
		boolean isValid = false;
		String email = emailInput.getText().toString();
		// The email is checked first; with needCheck false, a valid email alone passes.
		if (TextUtils.isEmpty(email) || !CommonUtils.isValidEmail(email)) {
			ToastUtil.showToast(R.string.input_correct_email);
		} else if (needCheck) {
			if (TextUtils.isEmpty(captchaInput.getText().toString())) {
				ToastUtil.showToast(R.string.captcha_empty);
			} else {
				isValid = checkPassword();
			}
		} else {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * The password must be non-empty and at least 6 characters: "abc12" (5) gets the too-short
	 * toast, and "abc123" passes. Toasts are shown here, so callers only use the result.
	 */
	private boolean checkPassword() {
		boolean isValid = false;
		String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showToast(R.string.password_null);
		} else {
			if (password.length() < 6) {
				ToastUtil.showToast(R.string.password_short);
			} else {
				isValid = true;
			}
		}
		return isValid;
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
		// Next is enabled only when password, captcha and email all contain text other than
		// whitespace; format and length checks wait until the tap.
		if (TextUtils.isEmpty(passwordInput.getText().toString().trim())
				|| TextUtils.isEmpty(captchaInput.getText().toString().trim())
				|| TextUtils.isEmpty(emailInput.getText().toString().trim())) {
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
