/*
 * Shows the user's mail site in the shared web view page and turns its top button into a login
 * button. The button logs in with the email and password passed in the intent. On success it
 * replaces the stored user info, marks the login state, refreshes feeds and announces the change
 * by broadcast.
 */
package cn.dradaria.neoshare.login.rebuild;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.FeedManager;
import cn.dradaria.neoshare.feed.view.WebviewActivity;

public class EmailVerifyWebViewActivity extends WebviewActivity {
	
	String email;
	String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOprBtnText(R.string.login_string);
		hideMenuView();
		email = getIntent().getStringExtra("email");
		password = getIntent().getStringExtra("psw");
	}
	
	@Override
	protected void onOprBtnClick() {
		LoginManager.getInstance().loginByEmail(this, email, password, new LoginCallback() {
			@Override
			public void onLoginSuccess(LoginUserInfo loginUserInfo) {
				LoginUtils.clearUserInfo(XApplication.getContext());
				LoginUtils.saveUserInfo(XApplication.getContext(), loginUserInfo);
				LoginUtils.saveLoginState(XApplication.getContext(), "1");
				FeedManager.INSTANCE.refreshFeeds();
				XApplication.getContext().sendBroadcast(
						new Intent("LOGIN_STATUS_CHANGED"));
				// Only a successful login closes this page. A failure (message 1) is shown to the
				// user, who stays on the page and can retry.
				mHandler.sendEmptyMessage(0);
				Logger.debug("loginlog", "login succ  ");
			}

			@Override
			public void onLoginCancelled() {

			}

			@Override
			public void onLoginStarted() {

			}

			@Override
			public void onLoginFailed(String msg) {
				mHandler.obtainMessage(1, msg).sendToTarget();
			}
		});
	}
	
	/**
	 * Created while the activity is constructed, so finish and the failure toast run on that
	 * thread whatever thread the login callbacks use. Message 1 carries the failure text in obj.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				EmailVerifyWebViewActivity.this.finish();
				break;
			case 1:
				Logger.debug("authlog", "login fail");
				Toast.makeText(EmailVerifyWebViewActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Logger.debug("authlog", "login fail2");
				break;
			}
		}
	};
}
