/*
 * Registers a new account by phone number in steps shown on one screen: number and protocol
 * checkbox, then verification code, then username and password, then a success panel. A send tap
 * needs the checkbox and a number accepted by CommonUtils. It then hands the number to
 * AccountRequest.checkAccount, whose reply goes to httpCallback. Code requests, code checks and
 * the final submit run through BaseActivity's task helpers. Their ResultCallbacks swap layout
 * visibility, tab bars and title colours on result code 1, or show a toast otherwise. Countdown
 * ticks go to mHandler, and the success button broadcasts the number before closing.
 */
package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.login.api.AccountApi;
import cn.dradaria.neoshare.login.model.RegisterResponse;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.service.http.request.AccountRequest;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CustomToast;

import java.util.concurrent.Callable;

public class PhoneRegisterActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private View phoneCheckBar;
	private View setPasswordBar;
	private View registerEndBar;

	private EditText phoneNumberEdit;

	private EditText verifyCodeEdit;

	private LinearLayout phoneNumberLayout;
	private LinearLayout checkLayout;
	private LinearLayout verifyCodeLayout;
	private LinearLayout countDownLayout;
	private LinearLayout passwordSettingsLayout;
	private LinearLayout registerSuccessLayout;

	private Button sendCodeButton;
	private Button resendVerifyButton;
	/**
	 * Package-visible, like countDownText, countDownSeconds and the handler fields. It is hidden
	 * when pressed, before submit and after verification, and nothing in this class makes it
	 * visible.
	 */
	Button renewCodeButton;
	private Button registerInfoSendButton;
	private Button registerSuccessButton;

	TextView countDownText;

	private EditText usernameEdit;
	private EditText passwordEdit;
	private EditText passwordAgainEdit;

	private TextView serverProtocolView;
	private TextView privateProtocolView;

	private CheckBox protocolCheckBox;

	private TextView verifyCodeTitle;
	private TextView setPasswordTitle;
	private TextView registerEndTitle;

	private AccountApi accountApi;

	/**
	 * Countdown start value, posted as the object of the first countdown message and reset to 60
	 * before a renewed request.
	 */
	int countDownSeconds = 60;

	/**
	 * Set to true once a code check returns 1; nothing in this class sets it back.
	 */
	boolean codeVerified = false;

	/**
	 * Both helpers are given this activity; httpCallback receives the reply to
	 * checkAccountRegistered.
	 */
	Handler mHandler = new RegisterHandler(this);
	HttpCallback httpCallback = new RegisterHttpCallback(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews, since every findViewById there reads from it.
		setContentView(R.layout.phone_register_account);
		accountApi = new AccountApi();

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {

		verifyCodeTitle = (TextView) findViewById(R.id.verify_code_title);
		registerEndTitle = (TextView) findViewById(R.id.register_end_title);
		setPasswordTitle = (TextView) findViewById(R.id.set_password_title);

		phoneCheckBar = (View) findViewById(R.id.phone_check_bar);
		setPasswordBar = (View) findViewById(R.id.set_password_bar);
		registerEndBar = (View) findViewById(R.id.register_end_bar);

		phoneNumberEdit = (EditText) findViewById(R.id.et_phone_number);

		phoneNumberLayout = (LinearLayout) findViewById(R.id.linear_phone_number);
		checkLayout = (LinearLayout) findViewById(R.id.linear_check);
		verifyCodeLayout = (LinearLayout) findViewById(R.id.linear_verify_code);
		countDownLayout = (LinearLayout) findViewById(R.id.linear_count_down);

		sendCodeButton = (Button) findViewById(R.id.send_code_button);
		sendCodeButton.setOnClickListener(this);

		resendVerifyButton = (Button) findViewById(R.id.resend_verfy_btn);
		resendVerifyButton.setOnClickListener(this);

		renewCodeButton = (Button) findViewById(R.id.renew_code);
		renewCodeButton.setOnClickListener(this);

		passwordSettingsLayout = (LinearLayout) findViewById(R.id.linear_password_settings);
		registerInfoSendButton = (Button) findViewById(R.id.register_info_send);
		registerInfoSendButton.setOnClickListener(this);

		setTitleText(R.string.mobile_register);

		countDownText = (TextView) findViewById(R.id.tx_count_down);

		usernameEdit = (EditText) findViewById(R.id.et_username);
		passwordEdit = (EditText) findViewById(R.id.et_register_password);
		passwordAgainEdit = (EditText) findViewById(R.id.et_register_password_again);

		verifyCodeEdit = (EditText) findViewById(R.id.et_verication_code);

		serverProtocolView = (TextView) findViewById(R.id.server_protocol);
		serverProtocolView.setOnClickListener(this);

		privateProtocolView = (TextView) findViewById(R.id.private_protocol);
		privateProtocolView.setOnClickListener(this);

		protocolCheckBox = (CheckBox) findViewById(R.id.cb_read_protocol);
		protocolCheckBox.setOnCheckedChangeListener(this);

		registerSuccessLayout = (LinearLayout) findViewById(R.id.linear_register_success);
		registerSuccessButton = (Button) findViewById(R.id.register_success_sure);
		registerSuccessButton.setOnClickListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		switch (compoundButton.getId()) {
		case R.id.read_protocol:
			protocolCheckBox.setChecked(isChecked);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The checkbox is tested first, so an unchecked box blocks even a valid number. A valid
		// number only starts the account check; nothing on screen changes here until a reply
		// arrives.
		case R.id.send_code_button:

			if (!protocolCheckBox.isChecked()) {
				CustomToast.makeText(getApplicationContext(),
						R.string.read_privacy_server, Toast.LENGTH_SHORT)
						.show();
				break;
			}

			boolean phoneValid = checkPhoneNumber();
			if (phoneValid) {
				checkAccountRegistered("number", phoneNumberEdit
						.getEditableText().toString());
				break;
			}

			break;

		// Restores the 60-second count and hides this button before requesting a fresh code.
		case R.id.renew_code:
			countDownSeconds = 60;
			countDownText.setVisibility(View.VISIBLE);
			renewCodeButton.setVisibility(View.GONE);
			retrieveVerifyCode();
			break;

		// Despite its id, this button submits the typed code for checking rather than requesting a
		// new one.
		case R.id.resend_verfy_btn:

			verifyCode();
			break;

		// The renew button is hidden before validation, so it stays hidden even when the input is
		// rejected. Lengths are checked first, then equality, and only then is anything sent.
		case R.id.register_info_send:
			renewCodeButton.setVisibility(View.GONE);
			boolean inputValid = checkRegisterInput();
			if (inputValid) {
				if (passwordsMatch()) {
					submitRegisterInfo();
				} else {
					CustomToast.makeText(getApplicationContext(),
							R.string.password_front_back_error,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		// Broadcasts the registered number under the extra "register_account" before closing, so
		// listeners for this action within this app receive the account.
		case R.id.register_success_sure:
			Intent registerSuccessIntent = new Intent();
			registerSuccessIntent.setAction("com.android.xxss.register.finish");
			registerSuccessIntent.setPackage(getPackageName());
			registerSuccessIntent.putExtra("register_account", phoneNumberEdit
					.getEditableText().toString());
			sendBroadcast(registerSuccessIntent);
			finish();
			break;
		// Hands the agreement page to ACTION_VIEW, leaving the choice of viewer to the system;
		// this activity stays open underneath.
		case R.id.server_protocol:
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://account.server.example/res/html/agreement.html"));
			startActivity(i);
			break;
		case R.id.private_protocol:
			Intent privateServerJump = new Intent();
			privateServerJump.setAction(Intent.ACTION_VIEW);
			privateServerJump.setData(Uri
					.parse("http://account.server.example/res/html/privacy.html"));
			startActivity(privateServerJump);
			break;

		}

	}

	/**
	 * Package-visible and final; in this class only the renew button calls it. It sends the number
	 * with the fixed "4" argument, the same one verifyCode passes, and routes the result through
	 * onSendCodeResult.
	 */
	final void retrieveVerifyCode() {
		executeWithProgress("", getString(R.string.retriving_verification_code),
				new Callable<ApiResult>() {
					@Override
					public ApiResult call() {
						return accountApi.sendPhoneVerifyCode(phoneNumberEdit
								.getEditableText().toString(), "4");
					}
				}, new ResultCallback<ApiResult>() {
					@Override
					public void onResult(ApiResult result) {
						onSendCodeResult(result);
					}
				}, true);

	}

	/**
	 * Uses executeTask rather than executeWithProgress, so no progress message is passed. The
	 * number, "4" and the typed code go out, and the result is handled by onVerifyCodeResult.
	 */
	private void verifyCode() {
		executeTask(new Callable<ApiResult>() {
			@Override
			public ApiResult call() {
				return accountApi.verifyPhoneCode(phoneNumberEdit
						.getEditableText().toString(), "4", verifyCodeEdit
						.getEditableText().toString());
			}
		}, new ResultCallback<ApiResult>() {
			@Override
			public void onResult(ApiResult result) {
				onVerifyCodeResult(result);
			}
		});
	}

	/**
	 * Sends number, password, username and verification code together. Code 1 logs the analytics
	 * event, moves the tab highlight to the last step and replaces the password form with the
	 * success panel. Any other code is passed to ErrorHandler by its error code, and null shows
	 * server_connect_fail.
	 */
	private void submitRegisterInfo() {
		executeWithProgress("", getString(R.string.subbmit_register_info),
				new Callable<RegisterResponse>() {
					@Override
					public RegisterResponse call() {
						return accountApi.registerAccount(phoneNumberEdit
								.getEditableText().toString(), passwordEdit
								.getEditableText().toString(), usernameEdit
								.getEditableText().toString(), verifyCodeEdit
								.getEditableText().toString());
					}
				}, new ResultCallback<RegisterResponse>() {
					@Override
					public void onResult(RegisterResponse response) {
						if (response != null) {
							if (response.getResultCode() == 1) {

								logRegisterEvent();

								setPasswordBar
										.setBackgroundResource(R.drawable.tab_bg_selected_normal);
								registerEndBar
										.setBackgroundResource(R.drawable.tab_bg_selected);

								setPasswordTitle.setTextColor(getResources()
										.getColor(R.color.dark_gray));
								registerEndTitle.setTextColor(getResources()
										.getColor(R.color.main_red));

								passwordSettingsLayout.setVisibility(View.GONE);
								registerInfoSendButton
										.setVisibility(View.GONE);

								registerSuccessLayout
										.setVisibility(View.VISIBLE);
								registerSuccessButton.setVisibility(View.VISIBLE);

							} else {
								ErrorHandler errorHandler = new ErrorHandler(
										getApplicationContext());
								errorHandler
										.handleError(response.getErrorCode());
							}
						} else {
							CustomToast.makeText(getApplicationContext(),
									R.string.server_connect_fail,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, true);

	}

	/**
	 * On code 1 the number step is hidden and the code step with its countdown is shown. The
	 * countdown message is given countDownSeconds, autoboxed to an Integer, as its object. A
	 * failure leaves the number step visible with a toast.
	 */
	private void onSendCodeResult(ApiResult result) {
		if (result != null) {
			if (result.getResultCode() == 1) {
				phoneNumberLayout.setVisibility(View.GONE);
				checkLayout.setVisibility(View.GONE);
				sendCodeButton.setVisibility(View.GONE);

				verifyCodeLayout.setVisibility(View.VISIBLE);
				countDownLayout.setVisibility(View.VISIBLE);
				resendVerifyButton.setVisibility(View.VISIBLE);

				// start the countdown, ticking once a second
				Message message = mHandler.obtainMessage(
						3, countDownSeconds);
				mHandler.sendMessageDelayed(message, 1000);
			} else {
				CustomToast.makeText(
						getApplicationContext(),
						R.string.verification_code_send_fail,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			CustomToast.makeText(getApplicationContext(),
					R.string.server_connect_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Code 1 hides every part of the number and code steps, shows the password form, and moves the
	 * tab highlight and red title to the password step. A rejected code leaves the code step in
	 * place and shows reget_verification_code.
	 */
	private void onVerifyCodeResult(ApiResult result) {
		if (result != null) {
			if (result.getResultCode() == 1) {
				codeVerified = true;
				phoneNumberLayout.setVisibility(View.GONE);
				checkLayout.setVisibility(View.GONE);
				sendCodeButton.setVisibility(View.GONE);
				verifyCodeLayout.setVisibility(View.GONE);
				countDownLayout.setVisibility(View.GONE);
				resendVerifyButton.setVisibility(View.GONE);
				renewCodeButton.setVisibility(View.GONE);

				passwordSettingsLayout.setVisibility(View.VISIBLE);
				registerInfoSendButton.setVisibility(View.VISIBLE);

				phoneCheckBar
						.setBackgroundResource(R.drawable.tab_bg_selected_normal);
				setPasswordBar.setBackgroundResource(R.drawable.tab_bg_selected);
				setPasswordTitle.setTextColor(getResources().getColor(
						R.color.main_red));
				verifyCodeTitle.setTextColor(getResources().getColor(
						R.color.dark_gray));

			} else {
				CustomToast.makeText(
						getApplicationContext(),
						R.string.reget_verification_code,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			CustomToast.makeText(getApplicationContext(),
					R.string.server_connect_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true only when CommonUtils.isPhoneNumber accepts the text; otherwise it shows
	 * phone_num_error and returns false.
	 */
	private boolean checkPhoneNumber() {
		boolean phoneValid = false;
		if (!CommonUtils.isPhoneNumber(phoneNumberEdit.getEditableText()
				.toString())) {
			CustomToast.makeTextFromString(getApplicationContext(),
					getResources().getString(R.string.phone_num_error)
							.toString(), Toast.LENGTH_SHORT).show();
		} else {
			phoneValid = true;
		}
		return phoneValid;
	}

	/**
	 * Forwards type and account with the fixed tag "request_isregistered"; this method returns
	 * nothing, and the reply is delivered to httpCallback.
	 */
	private void checkAccountRegistered(String type, String account) {
		AccountRequest.checkAccount(this, type, account,
				"request_isregistered", httpCallback);
	}

	/**
	 * Checks username, password and repeated password in that order, stopping at the first
	 * failure. The username needs at least 4 characters and each password at least 6. Empty
	 * passwords get password_null and short ones password_short. For example "abcd" with password
	 * "12345" fails on length 5 with password_short.
	 */
	private boolean checkRegisterInput() {
		boolean inputValid = false;
		if (usernameEdit.getEditableText().length() == 0) {
			CustomToast.makeText(getApplicationContext(), R.string.user_name_empty,
					Toast.LENGTH_SHORT).show();
		} else if (usernameEdit.getEditableText().length() < 4
				&& usernameEdit.getEditableText().length() > 0) {
			CustomToast.makeText(getApplicationContext(), R.string.user_name_short,
					Toast.LENGTH_SHORT).show();
		} else {
			if (passwordEdit.getEditableText().length() == 0) {
				CustomToast
						.makeTextFromString(
								getApplicationContext(),
								getResources().getString(R.string.password_null)
										.toString(), Toast.LENGTH_SHORT)
						.show();
			} else if (passwordEdit.getEditableText().length() < 6
					&& passwordEdit.getEditableText().length() > 0) {
				CustomToast.makeTextFromString(getApplicationContext(),
						getResources().getString(R.string.password_short)
								.toString(), Toast.LENGTH_SHORT).show();
			} else {
				if (passwordAgainEdit.getEditableText().length() == 0) {
					CustomToast.makeTextFromString(
							getApplicationContext(),
							getResources().getString(R.string.password_null)
									.toString(), Toast.LENGTH_SHORT).show();
				} else if (passwordAgainEdit.getEditableText().length() < 6
						&& passwordAgainEdit.getEditableText().length() > 0) {
					CustomToast.makeTextFromString(getApplicationContext(),
							getResources().getString(R.string.password_short)
									.toString(), Toast.LENGTH_SHORT).show();
				} else {
					inputValid = true;
				}
			}
		}
		return inputValid;
	}

	/**
	 * Exact, case-sensitive comparison; lengths were already checked by checkRegisterInput.
	 */
	private boolean passwordsMatch() {
		return passwordEdit.getEditableText().toString()
				.equals(passwordAgainEdit.getEditableText().toString());
	}

	/**
	 * Passes 3 and the first entry of Analytics.EVENTS; called only after a submit returns code 1.
	 */
	private void logRegisterEvent() {
		Analytics.onEvent(3, Analytics.EVENTS[0]);
	}

}
