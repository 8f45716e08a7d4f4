/*
 * Drives the login entry flow. requestSystemAccount asks the account client for the system account
 * through a remote callback, and loginWithToken hands the token pair to LoginManager. Both sources
 * of results post numbered messages to one Handler, so all view updates run on the handler's
 * thread. Message 101 logs in with the stored token only when fromSystemAccount was set. Messages
 * 102 and 103, and any login error, fall back to openLogin(true). On success the account is stored
 * and a broadcast is sent. handleComingIntent retargets the launch intent in place so that the
 * caller can forward it to a share, trim or jump screen.
 */
package cn.dradaria.neoshare.login.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.accountsdk.aidl.SystemAccountInfo;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.apk.update.UpdateManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.ThirdPartyListener;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.share.AlbumHelper;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.umeng.ReYun;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.VrImageChecker;
import cn.dradaria.neoshare.video.TrimVideoActivity;
import cn.dradaria.neoshare.view.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoginPresenterImpl implements LoginFlowContract.LoginFlowPresenter {

	private SystemAccountInfo systemAccountInfo;
	private LoginFlowContract.LoginFlowView view;
	private Activity activity;
	/**
	 * Set by requestSystemAccount, and read when message 101 arrives to choose between a token
	 * login and showLoginError.
	 */
	private boolean fromSystemAccount = false;
	/**
	 * The launch intent: openLogin may clone it, while handleComingIntent changes this same object
	 * and returns it.
	 */
	private Intent intent;
	
	public LoginPresenterImpl(LoginFlowContract.LoginFlowView view, Intent intent) {
		this.view = view;
		// The view must be a LoginActivity, because this cast throws otherwise.
		this.activity = (LoginActivity)view;
		this.intent = intent;
	}
	
	private AccountInfoCallback accountCallback = new AccountInfoCallback(this);
	
	/**
	 * Holds only a weak reference, so a pending remote callback does not keep the presenter alive.
	 * Because callbacks may arrive off the main thread, results go through the presenter's handler
	 * rather than touching the view directly.
	 */
	private static class AccountInfoCallback extends IGetAccountInfoListener.Stub {
		
		WeakReference<LoginPresenterImpl> presenterRef;
		
		public AccountInfoCallback(LoginPresenterImpl presenter) {
			this.presenterRef = new WeakReference<LoginPresenterImpl>(presenter);
		}
		
		@Override
		public void onComplete(SystemAccountInfo systemAccountInfo)
				throws RemoteException {
			NeoLog.info("LoginActivity", "getSystemAccountInfo onComplete " + (systemAccountInfo==null));
			LoginPresenterImpl presenter = presenterRef.get();
			if (presenter == null) return;
			// Stored before the message is posted, so loginWithToken, which runs from message 101,
			// finds it.
			presenter.systemAccountInfo = systemAccountInfo;
			if (systemAccountInfo != null) {
				// system account available
				presenter.handler.sendMessage(presenter.handler.obtainMessage(101));
			} else {
				// no system account
				presenter.handler.sendMessage(presenter.handler.obtainMessage(102));
			}
		}
		@Override
		public void onException(int errorCode, String errorMsg)
				throws RemoteException {
			NeoLog.info("LoginActivity", "getSystemAccountInfo onException errorCode = " + errorCode + ";errorMsg=" + errorMsg);
			LoginPresenterImpl presenter = presenterRef.get();
			if (presenter == null) return;
			
			// The error code travels in arg1, but handler case 103 treats it like 102 and just
			// opens login.
			Message msg = new Message();
			msg.what = 103;
			msg.arg1 = errorCode;
			presenter.handler.sendMessage(msg);
		}
	}
	
	/**
	 * Passed to LoginManager.loginWithToken. Each event becomes a handler message: 1 for success
	 * with the AccountInfo, 2 for an error with the code string, 3 for start and 4 for cancel.
	 */
	ThirdPartyListener loginCallback = new ThirdPartyListener() {

		@Override
		public void onAccountInfo(AccountInfo accountInfo) {
			NeoLog.info("LoginActivity", "loginSuccess");
			if(handler!=null){
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = accountInfo;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onAccessInfo(AccessInfo accessInfo) {
			
		}
		
		@Override
		public void onError(String msg) {
			NeoLog.info("LoginActivity", "loginError:"+msg);
			if(handler!=null){
				Message message = handler.obtainMessage();
				message.what=2;
				message.obj = msg;
				handler.sendMessage(message);
			}
		}

		@Override
		public void onStart() {
			NeoLog.info("LoginActivity", "authorizeSuccess:");
			if(handler!=null){
				handler.sendEmptyMessage(3);
			}
		}

		@Override
		public void onCancel() {
			NeoLog.info("LoginActivity", "login cancel:");
			
			if(handler!=null){
				handler.sendEmptyMessage(4);
			}
		}
	};

	/**
	 * A Handler made without a Looper binds to the looper of the thread that builds the presenter,
	 * so construction must happen on a looper thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1: // login success
				// If the view detached in the meantime, the success is dropped and the account is
				// not saved.
				if (view.isAttached()) {
					onLoginSuccess((AccountInfo)msg.obj);
				}
				break;
			case 2: // login error
				NeoLog.info("LoginActivity", "LOGIN_ERROR_MSG");
				view.showLoading(false);
				String errCode =(String) msg.obj;
				// Error strings map to toasts: "2001" means no such account, "2002" a wrong
				// password, "2003" a banned account. Anything else, including null, shows a
				// connection failure.
				if("2001".equals(errCode)){
					ToastUtil.showToast(R.string.account_not_exist);
				}else if("2002".equals(errCode)){
					ToastUtil.showToast(R.string.psw_error);
				}else if("2003".equals(errCode)){
					ToastUtil.showToast(R.string.ban_account);
				}else{
					ToastUtil.showToast(R.string.server_connect_fail);
				}
				// After any error the full login screen is opened as a fallback.
				openLogin(true);
				break;
			case 3: // authorize success
				NeoLog.info("LoginActivity", "AUTHORIZE_SUCCESS");
				break;
			case 4: // login cancelled
				NeoLog.info("LoginActivity", "LOGIN_CANCEL");
				view.showLoading(false);
				break;
			case 101: // system account available
				if (fromSystemAccount) {
					// Only a request made with fromSplash true logs in straight away; openLogin's
					// own request passes false, so a found account ends in showLoginError.
					loginWithToken();
				} else {
					view.showLoginError();
				}
				break;
			case 103: // system account error
			case 102: // no system account
				openLogin(true);
				break;
			}
		}
	};
	
	@Override
	public void onReset() {

	}

	/**
	 * Dropping every pending message keeps queued results from reaching a view that is going away,
	 * and LoginManager is released as well.
	 */
	@Override
	public void onUpdate() {
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
		LoginManager.getInstance().release();
	}

	@Override
	public void openLogin(boolean fromApp) {
		UmengEventTracker.LoginEvents.clickLogin();
		// The login activity starts when fromApp is true, when isNubiaRom() is false, or when
		// isPP5320Device() is true. For example, with fromApp false on a device where isNubiaRom()
		// is true and isPP5320Device() is false, the system account is queried instead. A missing
		// account or an error then comes back through message 102 or 103 to openLogin(true).
		if (fromApp || !XApplication.getAccountFullClient().isNubiaRom() 
				|| CommonUtils.isPP5320Device()) {
			Intent loginIntent = new Intent(activity, NubiaLoginActivity.class);
			if (this.intent != null) {
				boolean fromGallery = this.intent.getBooleanExtra("fromGallery", false);
				boolean fromJump = this.intent.getBooleanExtra("from_jump_activity", false);
				NeoLog.info("LoginActivity", "fromGallery:"+fromGallery+";fromJumpActivity:"+fromJump);
				// Cloning keeps all extras, such as the gallery paths, for the login activity;
				// only the target class changes, and this.intent itself is left as it was.
				if (fromGallery || fromJump) {
					loginIntent = (Intent) this.intent.clone();
					loginIntent.setClass(activity, NubiaLoginActivity.class);
				}
			}
			activity.startActivity(loginIntent);
		} else {	   
			requestSystemAccount(activity, false);
		}
	}

	@Override
	public void checkUpdate() {
		if (UpdateManager.INSTANCE.shouldCheckNewVersion()) {
			UpdateManager.INSTANCE.getVersion(false);
		}
	}

	@Override
	public void requestSystemAccount(Activity activity, boolean fromSplash) {
		// Set before the remote call so the flag is already in place when the callback's message
		// is handled.
		this.fromSystemAccount = fromSplash;
		try {
			XApplication.getAccountFullClient().getSystemAccountInfo(accountCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
			NeoLog.info("LoginActivity", "getSystemAccountInfo="+e.getMessage());
		}
	}

	public void loginWithToken() {
		if (systemAccountInfo != null) {
			String token = systemAccountInfo.getTokenId();
			String tokenKey = systemAccountInfo.getTokenKey();
			NeoLog.info("LoginActivity", "hasToken="+!TextUtils.isEmpty(token)+";hasTokenKey="+!TextUtils.isEmpty(tokenKey));
			// Both token parts must be non-empty; otherwise nothing happens and no loading
			// indicator appears.
			if(!TextUtils.isEmpty(token)&&!TextUtils.isEmpty(tokenKey)){
				// A cancelable loading indicator shows while LoginManager works, and the outcome
				// comes back through loginCallback.
				view.showLoading(true);
				LoginManager.getInstance().loginWithToken(token, tokenKey, loginCallback);
			}
		}
	}

	protected void saveAccount(AccountInfo accountInfo) {
		AccountPrefs.saveAccountInfo(XApplication.getContext(), accountInfo);
		AccountPrefs.applyLoginState(accountInfo);
	}
	
	private void onLoginSuccess(AccountInfo accountInfo) {
		NeoLog.info("LoginActivity", "loginSuccess");
		view.showLoading(false);
		// Stored account data is cleared first and then rewritten from the new AccountInfo, before
		// the broadcast, so receivers see the new state.
		AccountPrefs.clearAccountInfo(XApplication.getContext());
		saveAccount(accountInfo);
		XApplication.getContext().sendBroadcast(new Intent("LOGIN_STATUS_CHANGED"));
		ReYun.INSTANCE.sendDataAfterLogin(XApplication.getContext(), accountInfo);
		LoginManager.getInstance().release();
		
		view.hideLoading();
	}
	
	@Override
	public void handleAccountChoice(int choice) {
		NeoLog.info("LoginActivity", "handleAccountChoose="+choice);
		// Code 12 depends on systemAccountInfo already being filled by an earlier
		// requestSystemAccount; otherwise loginWithToken does nothing.
		switch (choice) {
			case 10:
			case 11:
			case 13: 
				openLogin(true);
				break;
				
			case 12:
				loginWithToken();
				break;
				
			default:
				break;
		}
	}

	@Override
	public Intent handleComingIntent() {
		if (this.intent != null) {
			NeoLog.info("LoginActivity", "handleComingIntent 1");
			if (this.intent.getBooleanExtra("fromGallery", false)) {
				NeoLog.info("LoginActivity", "handleComingIntent 2");
				// Gallery launches must carry a "paths" string list in their extras.
				ArrayList<String> stringArrayListExtra = 
						this.intent.getExtras().getStringArrayList("paths");
				// Only the first path decides the target. An empty list returns null without
				// checking from_jump_activity.
				if(stringArrayListExtra.size()>0){
					boolean supportedVideo = AlbumHelper.INSTANCE.isSuppotedVideo(stringArrayListExtra.get(0));
					if (supportedVideo) {
						if (VrImageChecker.isMonoVideo(stringArrayListExtra.get(0))) {
							String senderInfo = ShareManager.buildVideoSenderInfo(stringArrayListExtra.get(0));
							this.intent.putExtra("feed_id", senderInfo);
							this.intent.setClass(activity, ShareFeedNewActivity.class);	
						} else {
							this.intent.setClass(activity, TrimVideoActivity.class);
							this.intent.putExtra("Url", stringArrayListExtra.get(0));
						}
					} else {
						this.intent.setClass(activity, ShareFeedNewActivity.class);	
						this.intent.putExtra("FROM_THIRDPARTY", true);
					}
					
					return this.intent;
				}
			} else if (this.intent.getBooleanExtra("from_jump_activity", false)) {
				NeoLog.info("LoginActivity", "handleComingIntent 3");
				this.intent.setClass(activity, cn.dradaria.neoshare.login.JumpActivity.class);
				return this.intent;
			}
		}
		return null;
	}
}
