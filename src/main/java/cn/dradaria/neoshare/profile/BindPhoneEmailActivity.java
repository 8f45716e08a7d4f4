/*
 * Drives a two-step screen that binds, or rebinds, a phone number or email address. onCreate reads
 * the intent extras into accountType (1 = mobile, 2 = email) and bindAction ("bind" or
 * "change_bind"), and uses them to set the title, hint text and old-password field. Tapping the
 * get-code button validates the input and starts a chain of CircleService requests. Every request
 * reports to accountListener, which turns each keyed result into a numbered message for handler.
 * The handler either fires the next request or stops the spinner and shows a toast. For
 * "change_bind" the chain is password check, then account-in-use check, then auth-code request;
 * "bind" skips the password check. Once the code is sent, a VerifyCodeAndPwdFragment is stacked on
 * top and the title-bar action is forwarded to it.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.config.BuildInfo;
import cn.dradaria.neoshare.login.LoginErrorHandler;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.api.ParsedResult;
import cn.dradaria.neoshare.service.api.ServiceCallback;
import cn.dradaria.neoshare.service.api.ServiceError;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.parser.ResponseParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

public class BindPhoneEmailActivity extends AbstractActivity implements
		View.OnClickListener {
	/**
	 * Overwritten in onCreate by the "bind_action" extra; if that extra is absent, getStringExtra
	 * gives null and neither the "bind" nor the "change_bind" branch matches.
	 */
	private String bindAction = "bind";
	private boolean fromFragmentTab = false;
	private EditText passwordEt;
	private Button getAuthCodeBtn;
	// 1 = mobile, 2 = email
	private int accountType = 1;
	private ImageView progressView;
	private TextView bindPurposeView;
	private EditText accountEt;
	/**
	 * Set when handler case 2 shows the verify step; onNextClick forwards the title-bar action to
	 * it.
	 */
	private ConfirmCallback verifyFragment;
	/**
	 * One callback serves every request, and the key string tells which request answered. Results
	 * are only turned into messages here, so all view work runs in handler on the thread that
	 * created the activity. A key not listed here sends nothing.
	 */
	ServiceCallback accountListener = new ServiceCallback() {
		@Override
		public void onResponse(String response, String key) {
			Message msg = null;
			if ("request_mobile_used".equals(key)) {
				Log.e("bind", "--------->mobile used: " + response);
				JsonBaseParser baseResp = new JsonBaseParser();
				baseResp.onRawResponse(response);
				// Error code 1 means the number is free (message 4 then requests the code). The
				// message "2008" leads to the mobile_is_used toast, and anything else leads to the
				// network-error toast.
				if (baseResp.getErrorCode() == 1) {
					// 发送验证码
					msg = handler.obtainMessage(4);
				} else if (baseResp.getMessage().equals("2008")) {
					msg = handler.obtainMessage(5);
				} else {
					msg = handler.obtainMessage(3);
				}
			} else if ("request_check_email_use".equals(key)) {
				Log.e("bind", "--------->check email use " + response);
				JsonBaseParser baseResp = new JsonBaseParser();
				baseResp.onRawResponse(response);
				// Same pattern for email: 1 leads to message 7 (request the code) and "2007" to
				// the email_is_used toast. "2006" goes to message 1, whose handler parses it to
				// int 2006 for LoginErrorHandler.
				if (baseResp.getErrorCode() == 1) {
					// 发送验证码
					msg = handler.obtainMessage(7);
				} else if (baseResp.getMessage().equals("2007")) {
					msg = handler.obtainMessage(8);
				} else if (baseResp.getMessage().equals("2006")) {
					msg = handler.obtainMessage(1);
					msg.obj = "2006";
				} else {
					msg = handler.obtainMessage(6);
				}
			} else if ("request_get_mobile_authcode".equals(key)) {
				// Unlike the other branches, this result is read through ResponseParser, and
				// success is status 1. A failure carries the server message, which case 1 parses
				// as an integer error code.
				ParsedResult result = ResponseParser.parse(response);
				if (result.getStatus() == 1) {
					msg = handler.obtainMessage(2);
				} else {
					msg = handler.obtainMessage(1);
					msg.obj = result.getMessage();
				}
			} else if ("request_get_email_authcode".equals(key)) {
				JsonBaseParser baseResp = new JsonBaseParser();
				baseResp.onRawResponse(response);
				if (baseResp.getErrorCode() == 1) {
					msg = handler.obtainMessage(2);
				} else {
					msg = handler.obtainMessage(1);
					msg.obj = baseResp.getMessage();
				}
			}else if("request_check_login_pwd".equals(key)){
				JsonBaseParser baseResp = new JsonBaseParser();
				baseResp.onRawResponse(response);
				// A correct old password (code 1) goes to message 16, which continues with
				// requestAccountCheck; otherwise message 17 shows the wrong-password toast.
				if (baseResp.getErrorCode() == 1) {
					msg = handler.obtainMessage(16);
				} else {
					msg = handler.obtainMessage(17);
				}
			}
			if (msg != null) {
				msg.sendToTarget();
			}
		}

		@Override
		public void onError(ServiceError err, String key) {
			// Transport failures of the check requests end in the network-error toast. Auth-code
			// failures send the string "404" through the same error-code path as server failures.
			Message msg = null;
			if ("request_mobile_used".equals(key)) {
				msg = handler.obtainMessage(3);
			} else if ("request_check_email_use".equals(key)) {
				msg = handler.obtainMessage(6);
			} else if ("request_get_mobile_authcode".equals(key)||"request_get_email_authcode".equals(key)) {
				msg = handler.obtainMessage(1);
				msg.obj = "404";
			}else if("request_check_login_pwd".equals(key)){
				msg = handler.obtainMessage(18);
			}
			if (msg != null) {
				msg.sendToTarget();
			}
		}

	};

	/**
	 * Cases 4, 7 and 16 leave the spinner running because another request follows; every other
	 * handled case stops it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// requesting the auth code failed
				progressView.clearAnimation();
				progressView.setVisibility(View.GONE);
				// A missing or non-string obj gives the generic network toast. A non-numeric
				// message makes parseInt throw, and the exception is only printed, so no toast is
				// shown.
				if (msg.obj == null || !(msg.obj instanceof String)) {
					ToastUtil.show(R.string.detail_network_error);
				} else {
					try {
						new LoginErrorHandler(XApplication.getContext())
								.handleErrorCode(Integer.parseInt((String) msg.obj));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				// auth code sent, show the verify step
				progressView.clearAnimation();
				progressView.setVisibility(View.GONE);
				FragmentManager manager = getSupportFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				// The fragment receives the account text as it reads now, along with the type and
				// bindAction.
				VerifyCodeAndPwdFragment fragment = VerifyCodeAndPwdFragment.newInstance(
						accountEt.getText().toString(), accountType,
						bindAction);
				trans.add(R.id.root, fragment);
				trans.addToBackStack(null);
				// commitAllowingStateLoss lets the transaction go through even if the response
				// arrives after the activity has saved its state.
				trans.commitAllowingStateLoss();
				verifyFragment = fragment;
				// From here onNextClick forwards to the fragment instead of skipping, and the
				// title-bar action reads "finish".
				currentStep = VerifyStep.CONFIRM_VERIY_CODE;
				if(accountType == 1 ){
					setTitleText(R.string.phone_verify);
				}else{
					setTitleText(R.string.email_verify);
				}
				showDynamicView(XApplication.getXResource().getString(
						R.string.finish));
				break;
			case 3:
			case 6:
			case 18:
				progressView.clearAnimation();
				progressView.setVisibility(View.GONE);
				ToastUtil.show(R.string.detail_network_error);
				break;
			case 4:
			case 7:
				// account not used yet, request the auth code
				if (accountType == 1) {
					CircleService service = CircleService.INSTANCE;
					XApplication.getContext();
					service.sendMobileAuthCode(accountEt.getText().toString(),
									"2",
									"request_get_mobile_authcode",
									accountListener);
				} else if (accountType == 2) {
					CircleService service = CircleService.INSTANCE;
					XApplication.getContext();
					service.sendEmailAuthCode(accountEt.getText().toString(),
									"request_get_email_authcode",
									accountListener,null,null);
				}
				break;
			case 5:
				progressView.clearAnimation();
				progressView.setVisibility(View.GONE);
				ToastUtil.show(R.string.mobile_is_used);
				break;
			case 8:
				progressView.clearAnimation();
				progressView.setVisibility(View.GONE);
				ToastUtil.show(R.string.email_is_used);
				break;
			case 16:
				requestAccountCheck();
				break;
			case 17:
				progressView.clearAnimation();
				progressView.setVisibility(View.GONE);
				ToastUtil.show(R.string.login_pwd_error);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The first step collects the account; the second waits for the code and confirmation in the
	 * fragment.
	 */
	private enum VerifyStep {
		GET_VERIY_CODE, CONFIRM_VERIY_CODE
	}

	private VerifyStep currentStep = VerifyStep.GET_VERIY_CODE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (intent != null) {
			fromFragmentTab = intent.getBooleanExtra("from_fragment_tab", false);
			// Defaults to mobile when the extra is missing.
			accountType = intent.getIntExtra("account_bind_type", 1);
			bindAction = intent.getStringExtra("bind_action");
		}
		showBackView();
		AppLog.d("bind", "---------accoutType: " + accountType);
		AppLog.d("bind", "---------bindaction: " + bindAction);
		if ("bind".equals(bindAction)) {
			if (accountType == 1) {
				setTitleText(R.string.binding_mobile_phone);
				// The Skip action appears only when binding a phone while logged out and opened
				// from the tab screen; its tap reaches onNextClick's first-step branch.
				if (!LoginHelper.isLoggedIn(XApplication.getContext()) && fromFragmentTab) {
					showDynamicView(XApplication.getXResource().getString(
							R.string.skip));
				}
			} else if (accountType == 2) {
				setTitleText(R.string.email_bind);
			}
		} else if ("change_bind".equals(bindAction)) {
			setTitleText(R.string.change_bind);
		}
		setContentView(R.layout.binding_phone_activity);
		passwordEt = (EditText) findViewById(R.id.login_pwd);
		bindPurposeView = (TextView) findViewById(R.id.bind_purpose);
		accountEt = (EditText) findViewById(R.id.phone_or_email);
		getAuthCodeBtn = (Button) findViewById(R.id.get_auth_code);
		getAuthCodeBtn.setOnClickListener(this);
		progressView = (ImageView) findViewById(R.id.progress);
		if (accountType == 1) {
			// The old-password field is shown only for "change_bind", which matches onClick, where
			// that field is validated only outside "bind".
			if("bind".equals(bindAction)){
				bindPurposeView.setText(R.string.binding_mobile_phone_hint);
				passwordEt.setVisibility(View.GONE);
			}else if("change_bind".equals(bindAction)){
				bindPurposeView.setText(R.string.change_phone_bind_purpose);
				passwordEt.setVisibility(View.VISIBLE);
			}
			accountEt.setHint(R.string.enter_your_phone);
			accountEt.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (accountType == 2) {
			if("bind".equals(bindAction)){
				bindPurposeView.setText(R.string.email_bind_purpose);
				passwordEt.setVisibility(View.GONE);
			}else if("change_bind".equals(bindAction)){
				bindPurposeView.setText(R.string.change_email_bind_purpose);
				passwordEt.setVisibility(View.VISIBLE);
			}
			accountEt.setHint(R.string.enter_your_email);
		}
	}

	/**
	 * Implemented by the verify fragment; onNextClick passes fromFragmentTab as fromChannel.
	 */
	public interface ConfirmCallback {
		public void onConfirm(boolean fromChannel);
	}

	@Override
	protected void onNextClick() {
		// In the first step this is the Skip action: it records the preference and channel and
		// opens FragmentTabsActivity in a new task, without finishing this screen.
		if (currentStep == VerifyStep.GET_VERIY_CODE) {
			PrefsUtil.putBoolean(XApplication.getContext(), "show_bind_mobile", true);
			CommonUtils.recordChannel(BuildInfo.CHANNEL);
			Intent intent = new Intent(this, FragmentTabsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (currentStep == VerifyStep.CONFIRM_VERIY_CODE) {
			if (verifyFragment != null) {
				verifyFragment.onConfirm(fromFragmentTab);
			}
		}
	}

	/**
	 * Shows a toast for the first failed rule and returns false. Phone input must be non-empty and
	 * pass isPhoneNumber. Email input must be non-empty, must not contain one specific domain
	 * fragment, and must pass isEmail. Any other accountType passes.
	 */
	private boolean checkInput() {
		String account = accountEt.getText().toString();
		if (accountType == 1) {
			if (TextUtils.isEmpty(account)) {
				ToastUtil.show(R.string.phone_number_empty);
				return false;
			} else if (!CommonUtils.isPhoneNumber(account)) {
				ToastUtil.show(R.string.input_correct_phone);
				return false;
			}
		} else if (accountType == 2) {
			if (TextUtils.isEmpty(account)) {
				ToastUtil.show(R.string.email_empty);
				return false;
			} else if(account.contains("@nubia")){
				ToastUtil.show(R.string.change_email);
				return false;
			} else if (!CommonUtils.isEmail(account)) {
				ToastUtil.show(R.string.input_correct_email);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Any action other than "bind" first checks the old password length, 6 to 20 characters.
		// Because of the && below, checkInput runs only if the password passed, so one toast at
		// most appears; for example, a 5-character password gives password_short only. A password
		// over 20 characters is rejected with no toast.
		boolean validated = true;
		switch (v.getId()) {
		case R.id.get_auth_code:
			if ("bind".equals(bindAction)) {
				validated = checkInput();
			} else {
				String oldPwd = passwordEt.getText().toString();
				if (TextUtils.isEmpty(oldPwd)) {
					ToastUtil.show(R.string.password_null);
					validated = false;
				} else if (oldPwd.length() < 6) {
					ToastUtil.show(R.string.password_short);
					validated = false;
				} else if (oldPwd.length() > 20) {
					validated = false;
				}
				validated = validated && checkInput();
			}
			if (validated) {
				progressView.setVisibility(View.VISIBLE);
				progressView.startAnimation(AnimationUtils.loadAnimation(
						BindPhoneEmailActivity.this, R.anim.comment_sending));
				if ("bind".equals(bindAction)) {
					requestAccountCheck();
				} else if ("change_bind".equals(bindAction)) {
					CircleService service = CircleService.INSTANCE;
					XApplication.getContext();
					service.checkLoginPassword(
									passwordEt.getText().toString(),
									"request_check_login_pwd",
									accountListener);
				}
			}
			break;
		default:
		}
	}

	/**
	 * Called directly for "bind", and from handler case 16 once the old password is confirmed for
	 * "change_bind".
	 */
	private void requestAccountCheck() {
		if (accountType == 1) {
			CircleService service = CircleService.INSTANCE;
			XApplication.getContext();
			service.checkMobileUsed(accountEt.getText().toString(),
							"request_mobile_used", accountListener);
		} else if (accountType == 2) {
			CircleService service = CircleService.INSTANCE;
			XApplication.getContext();
			service.checkEmailUsed(accountEt.getText().toString(),
							"request_check_email_use", accountListener);
		}
	}

	/**
	 * super is not called, so the stacked verify fragment is not popped; back always closes the
	 * screen. When opened from the tab screen, it also clears FeedDao data and the bind state.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		if (fromFragmentTab) {
			FeedDao.clearAll(XApplication.getContext());
			LoginHelper.clearBindState(XApplication.getContext());
		}
	}
}
