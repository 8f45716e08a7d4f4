/*
 * Registers an account from a username, email and two password fields on one screen, then swaps
 * the form for a success panel. Moving focus into the email field checks the username's length
 * and, if it is long enough, asks AccountApi whether the username exists. Moving into the password
 * field does the same for the email's format. The register button checks the protocol box, the
 * network, the input rules and matching passwords in that order, then calls AccountApi.register
 * behind a progress dialog. A result code of 1 logs an analytics event and shows the success
 * views; a code of 0 goes to ErrorHandler.
 */
package cn.dradaria.neoshare.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.login.api.AccountApi;
import cn.dradaria.neoshare.login.model.RegisterResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CustomToast;

import java.util.concurrent.Callable;

@SuppressLint("ResourceAsColor")
public class EmailRegisterActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
		CompoundButton.OnCheckedChangeListener {

	private EditText emailEdit;
	private EditText passwordEdit;
	private TextView setPasswordTitle;
	private TextView verifyCodeTitle;
	private EditText confirmPasswordEdit;
	private EditText usernameEdit;
	private Button registerButton;
	private CheckBox protocolCheckBox;
	private LinearLayout registerInfoLayout;
	private LinearLayout registerCheckBoxLayout;
	private AccountApi accountApi;
	private TextView serverProtocolText;
	private TextView privateProtocolText;
	private View registerInfoBar;
	private View emailActiveBar;
	private ImageView usernameCheckIcon;
	private ImageView emailCheckIcon;
	private LinearLayout registerSuccessLayout;
	private Button registerSuccessButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_register_account);
		// Created before initViews, so accountApi exists before any listener can fire.
		accountApi = new AccountApi();
		initViews();
	}

	// init all views
	private void initViews() {
		// Every edit field gets this activity as its focus listener; onFocusChange tells them
		// apart by view id.
		registerInfoLayout = (LinearLayout) findViewById(R.id.linear_register_info);
		registerCheckBoxLayout = (LinearLayout) findViewById(R.id.linear_register_check_box);
		usernameEdit = (EditText) findViewById(R.id.et_username);
		usernameEdit.setOnFocusChangeListener(this);
		emailEdit = (EditText) findViewById(R.id.et_register_account);
		emailEdit.setOnFocusChangeListener(this);
		passwordEdit = (EditText) findViewById(R.id.et_register_password);
		passwordEdit.setOnFocusChangeListener(this);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_register_password_again);
		confirmPasswordEdit.setOnFocusChangeListener(this);
		registerButton = (Button) findViewById(R.id.btn_register_account);
		registerButton.setOnClickListener(this);
		protocolCheckBox = (CheckBox) findViewById(R.id.read_protocol);
		protocolCheckBox.setOnCheckedChangeListener(this);
		registerInfoBar = findViewById(R.id.register_info_bar);
		emailActiveBar = findViewById(R.id.email_active_bar);
		setPasswordTitle = (TextView) findViewById(R.id.set_password_title);
		verifyCodeTitle = (TextView) findViewById(R.id.verify_code_title);
		setTitleText(R.string.email_register);
		serverProtocolText = (TextView) this.findViewById(R.id.server_protocol);
		serverProtocolText.setOnClickListener(this);
		privateProtocolText = (TextView) this.findViewById(R.id.private_protocol);
		privateProtocolText.setOnClickListener(this);
		registerSuccessLayout = (LinearLayout) findViewById(R.id.linear_register_success);
		registerSuccessButton = (Button) findViewById(R.id.register_success_sure);
		registerSuccessButton.setOnClickListener(this);
		usernameCheckIcon = (ImageView) findViewById(R.id.img_username_check);
		emailCheckIcon = (ImageView) findViewById(R.id.img_email_check);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.read_protocol:
			protocolCheckBox.setChecked(isChecked);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.et_username:
			// Any focus change on the username field, gaining or losing, hides its icon until a
			// new check result comes back.
			usernameCheckIcon.setVisibility(View.GONE);
			break;
		case R.id.et_register_account:
			emailCheckIcon.setVisibility(View.GONE);
			// Example: username "abc" (3 chars) with focus entering the email field shows the
			// too-short toast and skips the server check; "abcd" goes on to the check.
			if (usernameEdit.getEditableText().length() < 4 && hasFocus) {
				CustomToast.makeText(getApplicationContext(), R.string.user_name_short, Toast.LENGTH_SHORT).show();
			} else {
				// The else branch also runs when the email field loses focus; this guard keeps
				// that event from sending a request.
				if (emailEdit.isFocused()) {
					doAsync(new Callable<ApiResult>() {

						@Override
						public ApiResult call() {
							// The username is read when the background call runs, not when focus
							// changed.
							return accountApi.checkExists("username", usernameEdit.getEditableText().toString());
						}
					}, new ResultCallback<ApiResult>() {
						@Override
						public void onResult(ApiResult result) {
							// A null result leaves the icon hidden; any non-null result shows it,
							// whatever its result code.
							if (result != null) {
								usernameCheckIcon.setVisibility(View.VISIBLE);
								if ((result.getResultCode() == 1)) {
								} else {
								}
							}
						}
					});
				}
			}
			break;
		case R.id.et_register_password:
			// Same pattern one field later: entering the password field checks the email typed
			// before it, format first, then existence.
			if (!CommonUtils.isValidEmail(emailEdit.getEditableText().toString())
					&& hasFocus) {
				CustomToast.makeText(getApplicationContext(), R.string.email_format_uncorrent,
						Toast.LENGTH_SHORT).show();
			} else {
				if (passwordEdit.isFocused()) {
					doAsync(new Callable<ApiResult>() {

								@Override
								public ApiResult call() {
									return accountApi.checkExists("email", emailEdit.getEditableText().toString());
								}

							}, new ResultCallback<ApiResult>() {
								@Override
								public void onResult(ApiResult result) {
									if (result != null) {
										emailCheckIcon.setVisibility(View.VISIBLE);
										if (result.getResultCode() == 1) {
										} else {
										}
									}
								}
							});
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both protocol links open with whatever app handles a VIEW intent for the URL.
		case R.id.server_protocol: {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://account.server.example/res/html/agreement.html");
			intent.setData(content_url);
			startActivity(intent);
			break;
		}
		case R.id.private_protocol:{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://account.server.example/res/html/privacy.html");
			intent.setData(content_url);
			startActivity(intent);
			break;
		}
		case R.id.btn_register_account:
			// Checks run in order: protocol box, network, validateInput, passwordsMatch; the first
			// failure shows one toast and stops the registration.
			if (!protocolCheckBox.isChecked()) {
				CustomToast.makeText(getApplicationContext(), R.string.read_privacy_server, Toast.LENGTH_SHORT).show();
				break;
			}
			if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
				CustomToast.create(getApplicationContext(), getResources().getString(R.string.canot_connect_net),
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (validateInput()) {
				// Reached only after both password fields passed the empty and length checks in
				// validateInput.
				if (!passwordsMatch()) {
					CustomToast.makeText(getApplicationContext(), R.string.password_front_back_error, Toast.LENGTH_SHORT).show();
					break;
				}
				registerAccount();
			}
			break;
		case R.id.register_success_sure:
			// The finish broadcast carries the entered email under "register_account" to this
			// app's listeners.
			Intent intent = new Intent();
			intent.setAction("com.android.xxss.register.finish");
			intent.setPackage(getPackageName());
			intent.putExtra("register_account", emailEdit.getEditableText().toString());
			EmailRegisterActivity.this.sendBroadcast(intent);
			EmailRegisterActivity.this.finish();
			break;
		}
	}

	/**
	 * Exact string comparison, so case and spaces must match.
	 */
	private boolean passwordsMatch() {
		return passwordEdit.getEditableText().toString().equals(confirmPasswordEdit.getEditableText().toString());
	}

	private void registerAccount() {
		// The empty string is the dialog title, and the last argument, true, is the cancelable
		// flag.
		doAsyncWithDialog("", getResources().getString(R.string.register_account),
				new Callable<RegisterResponse>() {
					@Override
					public RegisterResponse call() {
						// Field values are read when the background call runs.
						return accountApi.register(emailEdit.getEditableText().toString(),
										passwordEdit.getEditableText().toString(), usernameEdit.getEditableText().toString());
					}
				}, new ResultCallback<RegisterResponse>() {
					@Override
					public void onResult(RegisterResponse result) {
						handleRegisterResult(result);
					}
				}, true);
	}

	private void handleRegisterResult(RegisterResponse registerRsp) {
		// A null response ends here with no message to the user.
		if (registerRsp != null) {
			if ((registerRsp.getResultCode() == 1)) {
				//do stastic
				trackRegisterEvent();
				CustomToast.create(getApplicationContext(), getResources().getString(R.string.register_success).toString(),
						Toast.LENGTH_SHORT).show();
				// The network is checked again after success; if it is gone, only a toast shows
				// and the form stays on screen.
				if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
					CustomToast.create(getApplicationContext(), getResources().getString(R.string.canot_connect_net).toString(),
							Toast.LENGTH_SHORT).show();
				} else {
					registerInfoLayout.setVisibility(View.GONE);
					registerCheckBoxLayout.setVisibility(View.GONE);
					registerButton.setVisibility(View.GONE);
					// Swaps the step highlight: the register-info tab is drawn normal and the
					// email-activation tab selected.
					registerInfoBar.setBackgroundResource(R.drawable.tab_bg_selected_normal);
					emailActiveBar.setBackgroundResource(R.drawable.tab_bg_selected);
					setPasswordTitle.setTextColor(getResources().getColor(R.color.main_red));
					verifyCodeTitle.setTextColor(getResources().getColor(R.color.dark_gray));
					registerSuccessLayout.setVisibility(View.VISIBLE);
					registerSuccessButton.setVisibility(View.VISIBLE);
				}
			} else if (registerRsp.getResultCode() == 0) {
				new ErrorHandler(getApplicationContext()).handleError(registerRsp.getErrorCode());
			}
		}
	}

	
	private boolean validateInput() {
		//user name too short
		if ((usernameEdit.getEditableText().length() >= 0) && (usernameEdit.getEditableText().length() < 4)) {
			CustomToast.create(getApplicationContext(),
					getResources().getString(R.string.user_name_short).toString(), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Each check below shows one toast and returns false on the first failure, so later rules
		// are not tested.
		if (emailEdit.getEditableText().length() == 0) {
			CustomToast.create(getApplicationContext(), getResources().getString(R.string.email_empty).toString(), Toast.LENGTH_SHORT).show();
			return false;
		}
		// email type error
		if (!CommonUtils.isValidEmail(emailEdit.getText().toString())) {
			CustomToast.create(getApplicationContext(),
					getResources().getString(R.string.email_type_error).toString(),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (passwordEdit.getEditableText().length() == 0) {
			CustomToast.create(getApplicationContext(),
					getResources().getString(R.string.password_null).toString(),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// Example: a 5-character password gets password_short; an empty one was already caught
		// with password_null above.
		if (passwordEdit.getEditableText().length() < 6 && passwordEdit.getEditableText().length() > 0) {
			CustomToast.create(getApplicationContext(),
					getResources().getString(R.string.password_short).toString(),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// The confirm field gets the same empty and length rules; whether it equals the password
		// is left to passwordsMatch.
		if (confirmPasswordEdit.getEditableText().length() == 0) {
			CustomToast.create(getApplicationContext(),
					getResources().getString(R.string.password_null).toString(),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (confirmPasswordEdit.getEditableText().length() < 6 && confirmPasswordEdit.getEditableText().length() > 0) {
			CustomToast.create(getApplicationContext(),
					getResources().getString(R.string.password_short).toString(),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private void trackRegisterEvent() {
        // Called only from handleRegisterResult after a result code of 1.
        Analytics.onEvent(3, Analytics.EVENT_IDS[0]);
	}
}
