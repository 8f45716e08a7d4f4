/*
 * Walks a user through resetting a forgotten password on one screen. The user enters an email
 * address or phone number, requests a verification code and confirms it, and only then do the
 * new-password inputs appear. Each step runs through executeWithProgress. A Callable re-reads
 * accountEdit and picks the email or phone call of AccountApi, and a ResultCallback receives its
 * return to switch layout visibility or show a toast. Every call classifies the account text
 * again, so the steps depend on it staying the same. A result code of 1 moves the flow forward,
 * and a successful reset closes the activity.
 */
package cn.dradaria.neoshare.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.api.AccountApi;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CustomToast;

import java.util.concurrent.Callable;

public class ForgetResetPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Created in onCreate before initViews, so every click handler below can use it.
	 */
	private AccountApi accountApi;

	private LinearLayout accountLayout;
	private LinearLayout getVerifyLayout;
	private LinearLayout inputVerifyCodeLayout;
	private LinearLayout resetPasswordLayout;
	private LinearLayout resetInputLayout;
	private LinearLayout countDownLayout;
	private LinearLayout makeSureLayout;

	private EditText accountEdit;
	private EditText verifyCodeEdit;
	private EditText passwordEdit;
	private EditText passwordAgainEdit;

	private Button getCodeButton;
	private Button resetPasswordButton;
	private Button makeSureButton;
	/**
	 * Package-visible, unlike most views here. It is hidden in initViews and again when pressed,
	 * and nothing in this class makes it visible.
	 */
	Button getCodeAgainButton;

	private View getBackBar;
	private View resetBar;

	private TextView accountTextView;
	private TextView titleView;
	private TextView verifyCodeTitle;
	private TextView setPasswordTitle;

	TextView countDownText;

	/**
	 * Countdown start value, posted as the message object when a code is sent. The get-again
	 * button resets it to 60. Package-visible, like countDownText and mHandler.
	 */
	int countDownSeconds = 60;

	/**
	 * ForgetHandler is given this activity; sendVerifyCode posts its delayed countdown message
	 * here.
	 */
	Handler mHandler = new ForgetHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews, because every findViewById there reads from it.
		setContentView(R.layout.forget_reset_account);
		accountApi = new AccountApi();

		initViews();
	}

	private void initViews() {

		setPasswordTitle = (TextView) findViewById(R.id.set_password_title);
		verifyCodeTitle = (TextView) findViewById(R.id.verify_code_title);

		accountLayout = (LinearLayout) findViewById(R.id.linear_account);
		getVerifyLayout = (LinearLayout) findViewById(R.id.linear_get_verify);
		inputVerifyCodeLayout = (LinearLayout) findViewById(R.id.linear_input_verify_code);
		resetPasswordLayout = (LinearLayout) findViewById(R.id.linear_reset_password);
		resetInputLayout = (LinearLayout) findViewById(R.id.linear_reset_input);
		makeSureLayout = (LinearLayout) findViewById(R.id.linear_make_sure);
		countDownLayout = (LinearLayout) findViewById(R.id.linear_count_down);

		accountEdit = (EditText) findViewById(R.id.et_account);
		verifyCodeEdit = (EditText) findViewById(R.id.et_verification_code);
		passwordEdit = (EditText) findViewById(R.id.et_password_account);
		passwordAgainEdit = (EditText) findViewById(R.id.et_password_again_account);

		getCodeButton = (Button) findViewById(R.id.btn_get_code);
		getCodeButton.setOnClickListener(this);

		resetPasswordButton = (Button) findViewById(R.id.btn_reset_password);
		resetPasswordButton.setOnClickListener(this);

		makeSureButton = (Button) findViewById(R.id.btn_make_sure);
		makeSureButton.setOnClickListener(this);

		getCodeAgainButton = (Button) findViewById(R.id.btn_get_code_again);
		// Starts hidden, so the first request goes through btn_get_code and its network and format
		// checks.
		getCodeAgainButton.setVisibility(View.GONE);
		getCodeAgainButton.setOnClickListener(this);

		countDownText = (TextView) findViewById(R.id.tx_count_down);

		getBackBar = (View) findViewById(R.id.get_back_bar);
		resetBar = (View) findViewById(R.id.reset_bar);
		// Shows the reset tab as not selected at start; btn_reset_password later swaps the two tab
		// backgrounds.
		resetBar.setBackgroundResource(R.drawable.tab_bg_selected_normal);
		titleView = (TextView) findViewById(R.id.popular_title);
		titleView.setText(R.string.forget_passwords);
		setTitleText(R.string.forget_passwords);

		accountTextView = (TextView) findViewById(R.id.account_text_view);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Email is tested before phone number, so text matching both is treated as email. Text
		// matching neither is split by length: "" shows phone_or_email_info_error2, while "abc"
		// shows phone_or_email_info_error.
		case R.id.btn_get_code:
			if (!CommonUtils.isNetworkAvailable(this)) {
				CustomToast.makeText(this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (CommonUtils.isEmail(accountEdit.getEditableText().toString())) {
				accountTextView.setText(R.string.user_mail);
				sendVerifyCode();
			} else if (CommonUtils.isPhoneNumber(accountEdit.getEditableText()
					.toString())) {
				accountTextView.setText(R.string.user_phone);
				sendVerifyCode();
			} else if (accountEdit.getEditableText().toString().length() == 0) {
				CustomToast.makeTextFromString(getApplicationContext(),
						getString(R.string.phone_or_email_info_error2),
						Toast.LENGTH_SHORT).show();
			} else {
				CustomToast.makeTextFromString(getApplicationContext(),
						getString(R.string.phone_or_email_info_error),
						Toast.LENGTH_SHORT).show();
			}

			break;

		// Retry path: restores the 60-second count and hides this button before requesting a new
		// code, without the network and format checks of btn_get_code.
		case R.id.btn_get_code_again:
			countDownSeconds = 60;
			countDownText.setVisibility(View.VISIBLE);
			getCodeAgainButton.setVisibility(View.GONE);
			sendVerifyCode();
			break;

		// The tab highlight and title colours switch before verifyCode runs, so they change even
		// when the code is later rejected.
		case R.id.btn_reset_password:
			getBackBar.setBackgroundResource(R.drawable.tab_bg_selected_normal);
			resetBar.setBackgroundResource(R.drawable.tab_bg_selected);

			setPasswordTitle.setTextColor(getResources().getColor(
					R.color.main_red));
			verifyCodeTitle.setTextColor(getResources().getColor(
					R.color.dark_gray));

			verifyCode();
			break;

		// No network stops here. Then checkPasswordValid shows its own toast and returns false on
		// short input, and only two valid, equal passwords reach resetPassword.
		case R.id.btn_make_sure:
			if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
				CustomToast.makeTextFromString(
						getApplicationContext(),
						getResources().getString(R.string.canot_connect_net),
						Toast.LENGTH_SHORT).show();
				break;
			}
			boolean passwordValid = checkPasswordValid();
			if (passwordValid) {
				if (passwordsMatch()) {
					resetPassword();
				} else {
					CustomToast.makeText(getApplicationContext(),
							R.string.password_front_back_error,
							Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}

	}

	/**
	 * Sends account, new password and code to the email or phone reset call, chosen by the same
	 * test used when the code was sent. If the account text matches neither, apiResult stays null
	 * and the callback shows server_connect_fail. Code 1 finishes the activity; any other code
	 * shows password_reset_fail.
	 */
	private void resetPassword() {
		executeWithProgress("", getString(R.string.password_reset_hold),
				new Callable<ApiResult>() {
					@Override
					public ApiResult call() {
						ApiResult apiResult = null;
						if (CommonUtils.isEmail(accountEdit.getEditableText()
								.toString())) {
							apiResult = accountApi.resetPasswordByEmail(
									accountEdit.getEditableText().toString(),
									passwordEdit.getEditableText().toString(),
									verifyCodeEdit.getEditableText().toString());

						} else if (CommonUtils.isPhoneNumber(accountEdit
								.getEditableText().toString())) {
							apiResult = accountApi.resetPasswordByPhone(
									accountEdit.getEditableText().toString(),
									passwordEdit.getEditableText().toString(),
									verifyCodeEdit.getEditableText().toString());
						}

						return apiResult;
					}
				}, new ResultCallback<ApiResult>() {
					@Override
					public void onResult(ApiResult result) {
						if (result != null) {
							if (result.getResultCode() == 1) {
								ForgetResetPasswordActivity.this.finish();

							} else {
								CustomToast.makeTextFromString(
										getApplicationContext(),
										getString(R.string.password_reset_fail),
										Toast.LENGTH_SHORT).show();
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
	 * Exact, case-sensitive comparison; lengths are checked separately in checkPasswordValid.
	 */
	private boolean passwordsMatch() {
		return passwordEdit.getEditableText().toString()
				.equals(passwordAgainEdit.getEditableText().toString());
	}

	/**
	 * Both fields need at least 6 characters, and the first failing field ends the checks with the
	 * same password_short toast. For example "abcde" (length 5) fails, while "abcdef" in both
	 * fields passes. Equality is not checked here.
	 */
	private boolean checkPasswordValid() {
		boolean passwordValid = false;
		if (passwordEdit.getEditableText().length() == 0) {
			CustomToast.makeText(getApplicationContext(), R.string.password_short,
					Toast.LENGTH_SHORT).show();
		} else if (passwordEdit.getEditableText().length() < 6
				&& passwordEdit.getEditableText().length() > 0) {
			CustomToast.makeText(getApplicationContext(), R.string.password_short,
					Toast.LENGTH_SHORT).show();
		} else if (passwordAgainEdit.getEditableText().length() == 0) {
			CustomToast.makeText(getApplicationContext(), R.string.password_short,
					Toast.LENGTH_SHORT).show();
		} else if (passwordAgainEdit.getEditableText().length() < 6
				&& passwordAgainEdit.getEditableText().length() > 0) {
			CustomToast.makeText(getApplicationContext(), R.string.password_short,
					Toast.LENGTH_SHORT).show();
		} else {
			passwordValid = true;
		}
		return passwordValid;
	}

	/**
	 * Confirms the typed code, passing the same fixed "1" argument as the send call for phones in
	 * this flow. On code 1 every earlier-step layout is hidden and only the new-password inputs
	 * and confirm button stay visible. A rejected code keeps the code step on screen with a toast.
	 */
	private void verifyCode() {
		executeWithProgress("", getString(R.string.verification_hold),
				new Callable<ApiResult>() {
					@Override
					public ApiResult call() {
						ApiResult apiResult = null;
						if (CommonUtils.isEmail(accountEdit.getEditableText()
								.toString())) {
							apiResult = accountApi.verifyEmailCode(accountEdit
									.getEditableText().toString(), "1",
									verifyCodeEdit.getEditableText().toString());
						} else if (CommonUtils.isPhoneNumber(accountEdit
								.getEditableText().toString())) {
							apiResult = accountApi.verifyPhoneCode(accountEdit
									.getEditableText().toString(), "1",
									verifyCodeEdit.getEditableText().toString());
						}

						return apiResult;
					}
				}, new ResultCallback<ApiResult>() {
					@Override
					public void onResult(ApiResult result) {
						if (result != null) {
							if (result.getResultCode() == 1) {
								accountLayout.setVisibility(View.GONE);
								getVerifyLayout.setVisibility(View.GONE);
								inputVerifyCodeLayout.setVisibility(View.GONE);
								countDownLayout.setVisibility(View.GONE);
								resetPasswordLayout.setVisibility(View.GONE);

								resetInputLayout.setVisibility(View.VISIBLE);
								makeSureLayout.setVisibility(View.VISIBLE);

							} else {
								CustomToast.makeText(getApplicationContext(),
										R.string.verification_error,
										Toast.LENGTH_SHORT).show();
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
	 * On code 1 the request area is replaced by code entry and a countdown message carrying
	 * countDownSeconds is posted after 1000 ms. Code 10004 gets its own account_not_registered
	 * toast. A null result shows no toast here, unlike the other two steps.
	 */
	private void sendVerifyCode() {
		executeWithProgress("", getString(R.string.sending_request),
				new Callable<ApiResult>() {
					@Override
					public ApiResult call() {
						ApiResult apiResult = null;
						if (CommonUtils.isEmail(accountEdit.getEditableText()
								.toString())) {
							apiResult = accountApi.sendEmailVerifyCode(accountEdit
									.getEditableText().toString());
							
						} else if (CommonUtils.isPhoneNumber(accountEdit
								.getEditableText().toString())) {
							apiResult = accountApi.sendPhoneVerifyCode(accountEdit
									.getEditableText().toString(), "1");
						}

						return apiResult;
					}
				}, new ResultCallback<ApiResult>() {
					@Override
					public void onResult(ApiResult result) {
						if (result != null) {

							if (result.getResultCode() == 1) {
								getVerifyLayout.setVisibility(View.GONE);
								inputVerifyCodeLayout.setVisibility(View.VISIBLE);
								resetPasswordLayout.setVisibility(View.VISIBLE);
								countDownLayout.setVisibility(View.VISIBLE);
								// start the countdown, ticking once a second
								Message message = mHandler.obtainMessage(
										4,
										countDownSeconds);
								mHandler.sendMessageDelayed(message, 1000);
							} else if (result.getResultCode() == 10004) {
								CustomToast.makeText(getApplicationContext(),
										R.string.account_not_registered,
										Toast.LENGTH_SHORT).show();
							} else {
								CustomToast.makeText(getApplicationContext(),
										R.string.verification_fail,
										Toast.LENGTH_SHORT).show();
							}

						}
					}
				}, true);
	}

}
