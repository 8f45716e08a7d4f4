/*
 * Drives a password login screen with third-party login options. The username and password are
 * validated here and handed to an AccountLoginPresenter, which reports back through the view
 * callbacks (showAccountInfo, showErrorCode, showAccessResult, onAccountSaved, showTip,
 * showWarning) to route to the next screen or show an error. Repeated failures are counted in
 * memory, and a lockout time is kept in SecurePrefs; while it is under three hours old, the login
 * button only shows a toast. A spinner overlay is added straight to the WindowManager while a
 * request runs. The presenter must be set before the views are built, because filling in the saved
 * account reads from it.
 */
package cn.dradaria.neoshare.login.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.homepage.widget.NeoScrollView;
import cn.dradaria.neoshare.login.ComperhensiveAccountActivity;
import cn.dradaria.neoshare.login.ForgetPswActivity;
import cn.dradaria.neoshare.login.JumpActivity;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.ProfileInitActivity;
import cn.dradaria.neoshare.login.ThirdpartLoginBindActivity;
import cn.dradaria.neoshare.login.adapter.ThirdPartyLoginAdapter;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.model.EmailCredentials;
import cn.dradaria.neoshare.login.presenter.AccountLoginContract;
import cn.dradaria.neoshare.login.presenter.LoginPresenter;
import cn.dradaria.neoshare.presentation.widget.ExpansionDialogFragment;
import cn.dradaria.neoshare.share.AlbumHelper;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.utils.VrImageChecker;
import cn.dradaria.neoshare.video.TrimVideoActivity;
import cn.dradaria.neoshare.view.DoubleClickTextView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.span.PrivacyStatementSpan;
import cn.dradaria.neopush.sdk.PushCommands;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@Instrumented
public class NubiaLoginActivity extends AbstractActivity
		implements
			TextWatcher,
			View.OnClickListener,
			ThirdPartyLoginAdapter.ThirdPartyLoginListener,
			AccountLoginContract.AccountLoginView {

	/**
	 * Log tag used by every NeoLog call in this class.
	 */
	private static final String TAG = "NubiaLoginActivity";
	/**
	 * Request code for the third-party bind screen; its result goes through the REQUEST_BIND_CODE
	 * branch of onActivityResult.
	 */
	private static final int REQUEST_BIND_CODE = 1;
	/**
	 * Request code for the account completion screen started from onAccountSaved.
	 */
	private static final int REQUEST_COMPLETE_ACCOUNT_CODE = 2;

	private TextView titleText;
	private TextView forgetPasswordText;

	private DoubleClickTextView loginButton;

	private WindowManager windowManager;
	private View loadingView;

	/**
	 * True while the password is masked; togglePasswordVisibility reads it first and flips it
	 * last, so it always describes the state before a toggle.
	 */
	private boolean passwordHidden = true;
	private ImageView showPswIcon;
	private EditText passwordEdit;
	private EditText userNameEdit;
	private NeoScrollView scrollView;

	private BaseAdapter accountAdapter;
	private GridView accountGrid;
	private ExpansionDialogFragment rebindDialog;
	private ExpansionDialogFragment uncancelDialog;
	private TextView privacyText;
	private AccountLoginContract.AccountLoginPresenter presenter;
	/**
	 * Count of failures with error code 2001 in this activity instance. It is not saved, so a new
	 * instance starts at zero, while the lockout timestamp in SecurePrefs survives.
	 */
	private int loginFailCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops the window from being captured in screenshots or shown in the
		// recent-apps preview.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// super.onCreate may already have finished the activity; in that case the trace is closed
		// and no views are built.
		if (isFinishing()) {
			ActivityInfo.endTraceActivity(getClass().getName());
			return;
		}
		setContentView(R.layout.activity_nubia_account_login);
		// The presenter must exist before initViews, because fillSavedAccount inside initViews
		// calls presenter.getAccountModel().
		setPresenter(new LoginPresenter(this, getIntent()));
		presenter.onReset();
		initViews();
		initScrollListener();
		// Fetched after initViews, but before any request can run: showProgress2 and
		// dismissProgress both need it.
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	/**
	 * Scroll distance after which the title moves into the action bar. It stays 0 until the title
	 * has been measured, then is computed once.
	 */
	private float titleToActionBarHeight;
	/**
	 * Must run after initViews, which assigns scrollView and titleText.
	 */
	private void initScrollListener() {
		scrollView.setCustomScrollListener(new NeoScrollView.ScrollListener() {
			@Override
			public void onScrollChanged2(int l, int currentY, int oldL, int oldT) {
				NeoLog.d(TAG, "currentY==" + currentY);
				// The threshold is computed lazily because the measured height is 0 before layout.
				// Example: a 60px title plus 6dp (12px at density 2) gives 72, so scrolling to
				// y=80 shows the title in the bar and y=50 clears it.
				if (titleToActionBarHeight <= 0
						&& titleText.getMeasuredHeight() > 0) {
					titleToActionBarHeight =
							titleText.getMeasuredHeight()
									+ CommonUtils.dipToPx(getContext(), 6.0F);
				}
				NeoLog.d(TAG, "loginTitleToActionBarHeight=="
						+ titleToActionBarHeight);
				if (currentY > titleToActionBarHeight) {
					setTitleText(R.string.user_login);
				} else {
					setTitleText("");
				}
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Puts the saved account name back after state restore, because the restored field state
		// can differ from the presenter's account.
		fillSavedAccount();
	}
	@Override
	protected void onStop() {
		ActivityInfo.stopActivity();
		super.onStop();
		// Removes the spinner overlay when the screen is hidden, so the window-level view does not
		// stay over other screens.
		dismissProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			// Gives the presenter a final callback before the overlay is removed.
			presenter.onUpdate();
		}
		dismissProgress();
	}

	private void initViews() {
		showBackView();
		userNameEdit = (EditText) findViewById(R.id.user_name);
		// One TextWatcher, this activity, serves both fields; afterTextChanged checks both each
		// time.
		userNameEdit.addTextChangedListener(this);

		passwordEdit = (EditText) findViewById(R.id.user_password);
		passwordEdit.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		passwordEdit.addTextChangedListener(this);

		loginButton = (DoubleClickTextView) findViewById(R.id.login);
		forgetPasswordText = (TextView) findViewById(R.id.tx_forget_password);
		forgetPasswordText.setOnClickListener(this);

		accountGrid = (GridView) findViewById(R.id.listview);
		accountAdapter =
				new ThirdPartyLoginAdapter(this, this);
		accountGrid.setAdapter(accountAdapter);

		showPswIcon = (ImageView) findViewById(R.id.show_psw);
		findViewById(R.id.show_psw_layout).setOnClickListener(this);

		// Runs before scrollView and titleText are looked up; it only touches userNameEdit.
		fillSavedAccount();

		scrollView = (NeoScrollView) findViewById(R.id.login_scroll);
		titleText = (TextView) findViewById(R.id.content_title);
		titleText.setText(R.string.user_login);
		setPrivacyStatement();

		// The ban check runs before each attempt. With no stored timestamp (0), the hours since
		// epoch are far above 3, so login proceeds.
		loginButton.setOnClickListener(new DoubleClickTextView.DoubleClickListener() {
			@Override
			public void onDoubleClick(View v) {
				long lastAttackProtectHoursFromNow = getHoursSinceLastBan();
				// More than three full hours since the ban: the timestamp is cleared, and a count
				// that reached the ban level is reset, so the user gets a fresh run of attempts.
				// Example: after the 6th failure, a tap two hours later only shows the retry
				// toast.
				if (lastAttackProtectHoursFromNow > 3) {
					SecurePrefs.putPrivateLong(getContext(),
							"key_login_ban_timestamp", 0L);
					if (loginFailCount >= 6) {
						loginFailCount = 0;
					}
					attemptLogin();
					// The keyboard is hidden after the request starts, so the overlay is not drawn
					// under the keyboard.
					KeyboardUtil.hideKeyboard(loginButton);
				} else {
					ToastUtil.showToast(R.string.msg_login_retry_three_hours_later);
				}
			}
		});
	}

	/**
	 * Prefills the username from the presenter's stored credentials and puts the cursor at the
	 * end. An empty key leaves the field as it is.
	 */
	private void fillSavedAccount() {
		EmailCredentials accountModel =
				presenter.getAccountModel();
		if (accountModel != null) {
			int length = accountModel.getKey().length();
			if (length > 0) {
				userNameEdit.setText(accountModel.getKey());
				userNameEdit.setSelection(length);
			}
		}
	}
	/**
	 * Whole hours since the stored ban time. TimeUnit truncates, so 3h59m gives 3, which is still
	 * not above 3.
	 */
	private long getHoursSinceLastBan() {
		long longValue =
				SecurePrefs.getPrivateLong(getContext(),
						"key_login_ban_timestamp", 0L);
		NeoLog.d(TAG,
				"getLastAttackProtectHoursFromNow lastTimeStamp: "
						+ longValue);
		return TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()
				- longValue);
	}

	@Override
	public void onClick(View v) {
		// Reports the click to the crash-trail agent before handling it.
		CrashTrail.getInstance().onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.show_psw_layout :
				togglePasswordVisibility();
				break;
			case R.id.tx_forget_password :
				Intent intent = new Intent(this, ForgetPswActivity.class);
				startActivity(intent);
				break;
			default :
				break;

		}
	}

	/**
	 * Shown on the third 2001 failure. The positive button opens password recovery; the negative
	 * one only reports the click. The dialog cannot be cancelled with back.
	 */
	private void showLoginBanDialog() {
		DialogUtils
				.newMessageDialog(
						this,
						getString(R.string.tip_login_dialog_attack_msg),
						getString(R.string.tip_login_dialog_attack_pos),
						getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								CrashTrail.getInstance().onClickEventEnter(view,
										NubiaLoginActivity.class);
								Intent intent =
										new Intent(
												NubiaLoginActivity.this,
												ForgetPswActivity.class);
								startActivity(intent);
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								CrashTrail.getInstance().onClickEventEnter(view,
										NubiaLoginActivity.class);

							}
						}).setCancelable(false);
	}

	/**
	 * Switches the field between masked and plain text. The cursor position is read first and
	 * restored afterwards, because changing the transformation method can move the selection.
	 */
	private void togglePasswordVisibility() {
		int selectionStart = 0;
		// An empty field keeps selectionStart at 0, and no selection is set later.
		if (!TextUtils.isEmpty(passwordEdit.getText().toString())) {
			selectionStart = passwordEdit.getSelectionStart();
		}
		NeoLog.i(TAG, "showPsw:" + !passwordHidden);
		if (!passwordHidden) {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			showPswIcon.setImageResource(R.drawable.psw_hide);
		} else {
			passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			showPswIcon.setImageResource(R.drawable.psw_show);
		}
		if (!TextUtils.isEmpty(passwordEdit.getText().toString())) {
			passwordEdit.setSelection(selectionStart);
		}
		passwordHidden = !passwordHidden;
	}

	/**
	 * Checks for a network connection and then the inputs. The overlay is shown only after the
	 * presenter call and only while the activity is not finishing.
	 */
	private void attemptLogin() {
		if (!CommonUtils.isNetworkAvailable(this)) {
			ToastUtil.showToast(R.string.canot_connect_net);
		} else if (validateInputs()) {
			presenter.loginWithPassword(userNameEdit
					.getText().toString(), passwordEdit.getText().toString());
			if (isAttached()) {
				showProgress2();
			}
		}
	}

	/** Adds a full-screen rotating progress overlay to the window, once. */
	private void showProgress2() {
		// The null check keeps the overlay from being added twice; dismissProgress sets the field
		// back to null so it can be added again later.
		if (loadingView == null) {
			loadingView = View.inflate(this, R.layout.progress_view, null);
			ImageView progressView =
					(ImageView) loadingView.findViewById(R.id.progressView);
			Animation rotateAnim =
					AnimationUtils.loadAnimation(
							XApplication.getContext(),
							R.anim.anim_rotate);
			progressView.startAnimation(rotateAnim);
			LayoutParams params = new WindowManager.LayoutParams();
			params.gravity = android.view.Gravity.CENTER;
			params.height = LayoutParams.MATCH_PARENT;
			params.width = LayoutParams.MATCH_PARENT;
			// FLAG_NOT_FOCUSABLE leaves key focus with the activity window, so back presses still
			// reach onBackPressed while the overlay covers the screen.
			params.flags =
					LayoutParams.FLAG_KEEP_SCREEN_ON
							| LayoutParams.FLAG_NOT_FOCUSABLE
							| LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			params.format = PixelFormat.TRANSLUCENT;
			windowManager.addView(loadingView, params);
		}
	}

	/**
	 * Removes the overlay only while the activity is not finishing and both the view and window
	 * manager exist; otherwise it does nothing.
	 */
	public synchronized void dismissProgress() {
		if (isAttached()) {
			if (loadingView != null && windowManager != null) {
				windowManager.removeView(loadingView);
				loadingView = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the overlay is shown, back only removes it and keeps the screen open.
		if (loadingView != null) {
			dismissProgress();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Checks in this order and stops at the first failure, showing its toast: username blank after
	 * trimming, password empty, password shorter than 6. Example: user "a" with password "abc"
	 * gives the too-short toast. The password is not trimmed, so spaces count toward its length.
	 */
	private boolean validateInputs() {
		boolean validate = false;
		if (userNameEdit.getText().toString().trim().length() == 0) {
			ToastUtil.showToast(R.string.user_name_empty);
		} else {
			if (passwordEdit.getText().toString().length() == 0) {
				ToastUtil.showToast(R.string.password_null);
			} else {
				if (passwordEdit.getText().toString().length() < 6) {
					ToastUtil.showToast(R.string.password_length_short);
				} else {
					validate = true;
				}
			}
		}
		return validate;
	}

	@Override
	public void showAccessResult(AccessInfo accessInfo,
			boolean neoshareBind) {
		dismissProgress();
		Intent intent =
				new Intent(this, ThirdpartLoginBindActivity.class);
		intent.putExtra("access_info", accessInfo);
		intent.putExtra("neoshareBind", neoshareBind);
		startActivityForResult(intent,
				REQUEST_BIND_CODE);
	}

	@Override
	public void showDialog(String account, String type) {
		String label = getPlatformLabel(type);
		String message = getString(R.string.thirdpart_login_same_account,
				label,
				CommonUtils.looksLikeEmail(account) ? (getString(R.string.thirdpart_login_same_email) +
						account) : (getString(R.string.thirdpart_login_same_phone) +
						account));

		Dialog dialog =
				DialogUtils.newSingleButtonDialog(this, message, getString(R.string.know),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CrashTrail.getInstance().onClickEventEnter(v,
										NubiaLoginActivity.class);
								dismissProgress();
							}
						});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Maps "wechat", "sina_weibo" and "qq" to display strings; any other type gives null, which
	 * then goes into the formatted message.
	 */
	private String getPlatformLabel(String platformType) {
		Resources resources = getResources();
		return "wechat".equals(platformType) ? resources
				.getString(R.string.weixin_friends)
				: "sina_weibo".equals(platformType) ? resources
						.getString(R.string.user_info_weibo)
						: "qq".equals(platformType) ? resources
								.getString(R.string.qq_account1) : null;
	}
	/**
	 * Sends an analytics register event for the platform in the access info; a null account, null
	 * access info or unknown type sends nothing.
	 */
	private void reportLoginPlatform(AccountInfo accountInfo) {
		if (accountInfo != null && accountInfo.getAccessInfo() != null) {
			String type = accountInfo.getAccessInfo()
					.getType();
			if ("qq".equals(type)) {
				UmengEventTracker.RegisterEvents.qqRegister();
			} else if ("sina_weibo".equals(type)) {
				UmengEventTracker.RegisterEvents.weiboRegister();
			} else if ("wechat".equals(type)) {
				UmengEventTracker.RegisterEvents.wechatRegister();
			}
		}
	}

	@Override
	public void onAccountSaved(AccountInfo accountInfo) {
		dismissProgress();
		Intent intent =
				new Intent(this,
						ComperhensiveAccountActivity.class);
		intent.putExtra("account_info", accountInfo);
		startActivityForResult(intent,
				REQUEST_COMPLETE_ACCOUNT_CODE);
	}

	/**
	 * Finishes the other login-flow activities in the stack after a successful login.
	 */
	private void clearUserSession() {
		ActivityStack.getInstance().finishLoginActivities();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; any other result is only logged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_BIND_CODE :
					// A missing extra reads as -1. Status 5 makes the presenter continue with
					// onViewReady; any other status stores the returned unique code as the
					// remembered account. The overlay is then shown again while the presenter
					// works.
					int bindStatus =
							data.getIntExtra("neoshare_bind", -1);
					if (bindStatus == 5) {
						presenter.onViewReady();
					} else {
						presenter.setRememberAccount(data.getStringExtra("unique_code"),
								true);
					}
					if (isAttached()) {
						showProgress2();
					}
					break;
				case REQUEST_COMPLETE_ACCOUNT_CODE :
					AccountInfo accountInfo =
							(AccountInfo) data.getParcelableExtra("account_info");
					reportLoginPlatform(accountInfo);
					((LoginPresenter) presenter).onAccountInfo(accountInfo);
					break;
				// Results with request code 11101 go to onQqActivityResult; all other codes go to
				// LoginManager's general handler.
				case 11101 :
					LoginManager.getInstance().onQqActivityResult(requestCode, resultCode,
							data);
					break;
				default :
					LoginManager.getInstance()
							.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
		NeoLog.e(TAG, "onActivity requestCode " + requestCode);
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
		if (!TextUtils.isEmpty(userNameEdit.getText().toString().trim()) &&
				!TextUtils.isEmpty(passwordEdit.getText().toString().toString())) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}

	}

	@Override
	public void showAccountInfo(AccountInfo accountInfo) {
		dismissProgress();
		clearUserSession();
		Intent intent = new Intent("LOGIN_STATUS_CHANGED");
		XApplication.getContext().sendBroadcast(intent);
		PushCommands.setAlias(XApplication.getContext(), accountInfo
				.getUser().getUserId());
		// A launch intent means login was started from another flow, and that intent is reused to
		// continue it.
		if (presenter.getLaunchIntent() != null) {
			NeoLog.i(TAG, "loginSuccess 1");
			Intent intent1 = presenter.getLaunchIntent();

			if (intent1.getBooleanExtra("fromGallery", false)) {
				NeoLog.i(TAG, "loginSuccess 2");
				ArrayList<String> paths = intent1.getExtras()
						.getStringArrayList("paths");
				// With an empty path list the intent is started with the class it already had. For
				// a non-empty list the first path decides: a mono video goes to the share feed
				// with built sender info, another video goes to trimming with its path as "Url",
				// and a non-video goes to the share feed marked FROM_THIRDPARTY.
				if (paths.size() > 0) {
					if (AlbumHelper.INSTANCE.isSuppotedVideo(paths.get(0))) {
						if (VrImageChecker.isMonoVideo(paths.get(0))) {
							intent1.putExtra("feed_id", ShareManager.buildVideoSenderInfo(
									paths.get(0)));
							intent1.setClass(this,
									ShareFeedNewActivity.class);
						} else {
							intent1.setClass(this,
									TrimVideoActivity.class);
							intent1.putExtra("Url", paths
									.get(0));
						}
					} else {
						intent1.setClass(this,
								ShareFeedNewActivity.class);
						intent1.putExtra("FROM_THIRDPARTY", true);
					}
				}
				startActivity(intent1);
			} else if (intent1.getBooleanExtra("from_jump_activity", false)) {
				NeoLog.i(TAG, "loginSuccess 3");
				intent1.setClass(this, JumpActivity.class);
				startActivity(intent1);
			}
		} else {
			NeoLog.i(TAG, "loginSuccess 4");
			Intent fragIntent =
					new Intent(this, FragmentTabsActivity.class);
			// The whole stack is cleared only when the tabs activity resolves, and then the tabs
			// screen is started as the new root.
			if (XApplication.getContext().getPackageManager()
					.resolveActivity(fragIntent, 0) != null) {
				ActivityStack.getInstance().finishAllActivities();
			}
			startActivity(fragIntent);
		}
		finish();
	}

	@Override
	public void showAccountList() {
		Intent intent = new Intent(this, ProfileInitActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void showErrorCode(String errorMsg, int errorCode) {
		int errorId = errorCode;
		// Only code 2001 counts toward the ban. The 3rd failure shows the warning dialog; the 6th
		// and any later one store the current time, which starts the three-hour block checked by
		// the login button.
		if (2001 == errorId) {
			loginFailCount++;
			if (loginFailCount == 3) {
				showLoginBanDialog();
			} else if (loginFailCount >= 6) {
				SecurePrefs.putPrivateLong(getContext(), "key_login_ban_timestamp",
						System.currentTimeMillis());
			}
		}
		dismissProgress();
		// Message choice: "2011" shows the blocked-account text; any other numeric text shows the
		// generic failure with the code; non-numeric text is shown as it is; an empty or null
		// message shows the generic failure. Example: "500" parses, so the user sees the code
		// joined with the failure string.
		if ("2011".equals(errorMsg)) {
			ToastUtil.showToast(StringUtils
					.joinWithResource(String.valueOf(errorCode), R.string.account_set_block));
		} else if (!TextUtils.isEmpty(errorMsg)) {
			try {
				Integer.parseInt(errorMsg);
				ToastUtil.showToast(StringUtils
						.joinWithResource(String.valueOf(errorCode), R.string.login_fail));
			} catch (Exception e) {
				ToastUtil.showToast(errorMsg);
			}
		} else {
			ToastUtil.showToast(StringUtils
					.joinWithResource(String.valueOf(errorCode), R.string.login_fail));
		}
	}

	@Override
	public void showProgress() {
		// This callback only removes the overlay.
		dismissProgress();
	}

	@Override
	public void showTip(String account) {
		showRebindDialog(account);
	}

	@Override
	public void showWarning(String account) {
		showUncancelDialog(account);
	}

	@Override
	public void showMessage(String errorCode, String errorMsg) {
		ToastUtil
				.showToast(StringUtils.joinWithColon(errorCode, errorMsg));
		dismissProgress();
	}

	@Override
	public void showPair(String errcode, String errMsg) {
		ToastUtil.showToast(StringUtils
				.joinWithResource(errcode, R.string.rebind_account_failed));
		dismissProgress();
	}

	/**
	 * Built once and reused. The listeners capture the type from the first call, so later calls
	 * show the dialog with that first value. OK calls registerAccount with the current field
	 * texts; cancel only closes the dialog and the overlay.
	 */
	private void showRebindDialog(final String type) {
		if (rebindDialog == null) {
			View mView =
					LayoutInflater.from(getContext())
							.inflate(
									R.layout.dialog_account_cancelation_layout,
									null);
			TextView msgTextView =
					(TextView) mView.findViewById(R.id.tv_content);
			TextView cancelBtn =
					(TextView) mView.findViewById(R.id.cancel);
			TextView okTextView = (TextView) mView.findViewById(R.id.ok);
			msgTextView.setText(R.string.rebind_account_dialog_msg);
			cancelBtn.setText(R.string.dialog_revocation_delete_account_cancel);
			okTextView.setText(R.string.dialog_revocation_rebind_account_ok);
			rebindDialog =
					new ExpansionDialogFragment.ExpansionDialogFragmentBuilder(getContext()).setCustomView(mView)
							.setCancelable(false)
							.setWindowFeature(Window.FEATURE_NO_TITLE)
							.setCanceledOnTouchOutside(false).build();
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v,
							NubiaLoginActivity.class);
					if (rebindDialog != null &&
							rebindDialog.getDialog() != null &&
							rebindDialog.getDialog().isShowing()) {
						rebindDialog.dismiss();
					}
					dismissProgress();
				}

			});
			okTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v,
							NubiaLoginActivity.class);
					if (rebindDialog != null &&
							rebindDialog.getDialog() != null &&
							rebindDialog.getDialog().isShowing()) {
						rebindDialog.dismiss();
					}
					presenter.registerAccount(type,
							userNameEdit.getText().toString(),
							passwordEdit.getText().toString(), false);
				}
			});

		}
		// Shown on each call, including when the dialog already exists.
		rebindDialog.showWithDefaultTag(getSupportFragmentManager());

	}

	/**
	 * Built once like the rebind dialog, so the captured account is the one from the first call.
	 * OK retries the login through loginWithPhone with the current field texts; cancel closes the
	 * dialog and the overlay.
	 */
	private void showUncancelDialog(final String account) {
		if (uncancelDialog == null) {
			View mView =
					LayoutInflater.from(getContext())
							.inflate(
									R.layout.dialog_account_cancelation_layout,
									null);
			TextView msgTextView =
					(TextView) mView.findViewById(R.id.tv_content);
			TextView cancelBtn =
					(TextView) mView.findViewById(R.id.cancel);
			TextView okTextView = (TextView) mView.findViewById(R.id.ok);
			msgTextView.setText(R.string.uncancel_account_dialog_msg);
			cancelBtn.setText(R.string.dialog_revocation_delete_account_cancel);
			okTextView.setText(R.string.dialog_revocation_delete_account_ok);
			uncancelDialog =
					new ExpansionDialogFragment.ExpansionDialogFragmentBuilder(getContext())
							.setCustomView(mView)
							.setCancelable(false)
							.setWindowFeature(Window.FEATURE_NO_TITLE)
							.setCanceledOnTouchOutside(false).build();
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v,
							NubiaLoginActivity.class);
					if (uncancelDialog != null &&
							uncancelDialog.getDialog() != null &&
							uncancelDialog.getDialog().isShowing()) {
						uncancelDialog.dismiss();
					}
					dismissProgress();
				}

			});
			okTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v,
							NubiaLoginActivity.class);
					if (uncancelDialog != null &&
							uncancelDialog.getDialog() != null &&
							uncancelDialog.getDialog().isShowing()) {
						uncancelDialog.dismiss();
					}
					presenter.loginWithPhone(account, userNameEdit
							.getText().toString(), passwordEdit.getText()
							.toString(), false);
				}
			});
		}
		uncancelDialog.showWithDefaultTag(getSupportFragmentManager());
	}

	@Override
	public void hideProgress() {
		if (isAttached()) {
			showProgress2();
		}
	}

	@Override
	public boolean isAttached() {
		return !isFinishing();
	}

	@Override
	public void setPresenter(AccountLoginContract.AccountLoginPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onThirdPartyLogin(String platform) {
		presenter.sendVerifyCode(platform);
	}

	/** Builds the agreement/privacy statement text with clickable, colored links. */
	private void setPrivacyStatement() {
		privacyText = (TextView) findViewById(R.id.private_statement);
		final String entire =
				String.format(getString(R.string.private_statement),
						getString(R.string.private_statement_1), getString(R.string.private_statement_2));
		final String serviceContract = getString(R.string.private_statement_1);
		final String privacyProtocol = getString(R.string.private_statement_2);

		int serviceContractStart = entire.indexOf(serviceContract);
		int serviceContractEnd = serviceContractStart + serviceContract.length();
		final String serviceContractUrl = "https://legal.example/policy/agreement.html";
		PrivacyStatementSpan serviceContractDetail =
				new PrivacyStatementSpan(this, serviceContractUrl);

		SpannableString ssg = new SpannableString(entire);
		// The click span includes its start, so text typed at the start of the phrase would also
		// be a link; the colour span excludes both ends.
		ssg.setSpan(serviceContractDetail, serviceContractStart, serviceContractEnd,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ssg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.ff4e4e)),
				serviceContractStart, serviceContractEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int privacyProtocolStart = entire.indexOf(privacyProtocol);
		int privacyProtocolEnd = privacyProtocolStart + privacyProtocol.length();
		final String privacyProtocolUrl = "https://legal.example/policy/privacy.html";
		PrivacyStatementSpan privacyProtocolDetail =
				new PrivacyStatementSpan(this, privacyProtocolUrl);
		ssg.setSpan(privacyProtocolDetail, privacyProtocolStart, privacyProtocolEnd,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ssg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.ff4e4e)),
				privacyProtocolStart, privacyProtocolEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		privacyText.setText(ssg);
		// LinkMovementMethod is needed for the click spans to receive taps; the transparent
		// highlight color hides the press highlight.
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		privacyText.setHighlightColor(getResources().getColor(android.R.color.transparent));

	}

	@Override
	public void finish() {
		super.finish();
		// Reports the finish to the tracing agent after the platform finish call.
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
		// The tracing hooks wrap each lifecycle call, recording it before and, for resume and
		// start, after the platform call.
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

}
