/*
 * Builds the settings screen: onCreate makes this activity the click listener of every row, and
 * onClick sends each row id to another screen, a share menu, the cache-clearing dialog, a version
 * check or the exit dialog. Version checks report back through upgradeListener. Its error and
 * no-new-version callbacks post to handler, so their toasts appear on the main thread. The
 * checkingVersion and userCheckingVersion flags are shared between the click path and those
 * callbacks. Cache size is measured and the cache is cleared on AsyncTasks, and each clear ends by
 * measuring again so the shown size stays current.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.feed.ForwardEditActivity;
import cn.dradaria.neoshare.feed.ShareMenuAdapter;
import cn.dradaria.neoshare.friend.AddFriendsActivity;
import cn.dradaria.neoshare.support.LaunchNavigator;
import cn.dradaria.neoshare.support.Statistics;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.PswModifyActivity;
import cn.dradaria.neoshare.message.MessageManager;
import cn.dradaria.neoshare.profile.settings.FeedbackActivity;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.push.PushStatus;
import cn.dradaria.neoshare.sharesdk.ShareActivity;
import cn.dradaria.neoshare.sharesdk.ShareSender;
import cn.dradaria.neoshare.utils.CacheManager;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.utils.SsoAuth;
import cn.dradaria.neoshare.config.StoragePaths;
import cn.dradaria.neoshare.config.BuildInfo;
import cn.dradaria.neoshare.wxapi.WxApiHelper;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.app.session.AccountSession;
import cn.dradaria.neopush.sdk.PushSdk;
import cn.dradaria.upgrade.http.UpgradeCheckListener;
import cn.dradaria.upgrade.model.VersionData;

public class SettingActivity extends AbstractActivity implements
		View.OnClickListener {
	Context context;
	private RelativeLayout personInfoLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout cacheLayout;
	private RelativeLayout shareAppLayout;
	private RelativeLayout remindLayout;
	private RelativeLayout favLayout;
	private TextView cacheSizeText;
	private TextView localVersionText;
	private RelativeLayout checkVersionLayout;
	private RelativeLayout bindAccountLayout;
	private RelativeLayout addFriendLayout;
	private RelativeLayout modifyPswLayout;
	private RelativeLayout userPreferenceLayout;

	private FrameLayout updateLayout;
	private ShareMenuAdapter shareMenuAdapter;
	private Button exitButton;
	private RelativeLayout blackListLayout;
	/**
	 * Request code for SSO authorization results; onActivityResult only handles the matching
	 * literal 0x80CD.
	 */
	private final int requestCode = 0x80CD;
	/**
	 * Gates the check-version row: a click starts a check only while this is false, and handler
	 * message 3 resets it.
	 */
	private boolean checkingVersion = false;
	/**
	 * Read by upgradeListener to decide whether results are shown to the user. onCreate clears it
	 * right after starting the automatic check, and a check-version click sets it again.
	 */
	private boolean userCheckingVersion = true;
	private static final int ON_CLEAN_CANCELLED = 0x01;
	private static final int ON_CLEAN_FINISHED = 0x02;
	/**
	 * Turns messages from upgradeListener into UI changes on the main thread. Message 0 carries an
	 * upgrade error code in arg1 and shows a matching toast, 3 reveals the update indicator and
	 * clears checkingVersion, and 4 shows the no-upgrade toast.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Codes 1000, 1001 and 2004 each get their own message; any other code shows the
				// generic unknown-error toast.
				switch (msg.arg1) {
				case 1000:
					ToastUtil.show(R.string.network_not_connected);
					break;
				case 1001:
					ToastUtil.show(R.string.network_error);
					break;
				case 2004:
					ToastUtil.show(R.string.upgrade_server_busy);
					break;
				default:
					ToastUtil.show(R.string.unknow_error);
					break;
				}
				break;
			case 3:
				if (updateLayout != null) {
					updateLayout.setVisibility(View.VISIBLE);
				}
				SettingActivity.this.checkingVersion = false;
				break;
			case 4:
				ToastUtil.show(R.string.no_need_upgrade);
			default:
				break;
			}
		}

	};
    /**
     * Callbacks for AccountSession.checkVersion. onError and onNoNewVersion go through handler,
     * while onCheckOk changes updateLayout directly.
     */
    UpgradeCheckListener upgradeListener = new UpgradeCheckListener() {

        @Override
        public void onCheckOk(VersionData versionData) {
			// The version data is stored and the update indicator shown before the finishing and
			// userCheckingVersion checks, so a silent automatic check still records a new version;
			// only the dialog is held back.
			AccountSession.INSTANCE.saveVersionData(versionData);
			updateLayout.setVisibility(View.VISIBLE);
			if (isFinishing()) {
				return;
			}
			if (!userCheckingVersion) {
				return;
			}

			// A forced upgrade gets the separate force dialog; otherwise the ordinary upgrade
			// dialog is shown.
			if (!versionData.isForceUpgrade()) {
				AccountSession.INSTANCE.showUpgradeDialog(versionData);
			} else {
				AccountSession.INSTANCE.showForceUpgradeDialog(versionData);
			}

        }

        @Override
        public void onError(int errorCode) {
			// Errors are posted whatever userCheckingVersion holds, so a failed automatic check
			// also shows a toast.
			Message msg = handler.obtainMessage(0);
			msg.arg1 = errorCode;
			msg.sendToTarget();
        }

        @Override
        public void onNoNewVersion() {
			// The no-upgrade toast appears only for a check the user started, not for the
			// automatic one on open.
			if (userCheckingVersion) {
				handler.obtainMessage(4).sendToTarget();
			}
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		showBackView();
		setTitleText(R.string.str_setting);
		// Application context, used later for login, DAO, inflater and cache calls.
		context = getApplicationContext();
		personInfoLayout = (RelativeLayout) findViewById(R.id.setting_personinfo);
		personInfoLayout.setOnClickListener(this);

		favLayout = (RelativeLayout) findViewById(R.id.setting_has_fav);
		favLayout.setOnClickListener(this);

		bindAccountLayout = (RelativeLayout) findViewById(R.id.bind_account);
		bindAccountLayout.setOnClickListener(this);

		addFriendLayout = (RelativeLayout) findViewById(R.id.add_friend);
		addFriendLayout.setOnClickListener(this);

		remindLayout = (RelativeLayout) findViewById(R.id.setting_remind);
		remindLayout.setOnClickListener(this);

		userPreferenceLayout = (RelativeLayout) findViewById(R.id.user_preference_root);
		userPreferenceLayout.setOnClickListener(this);

		modifyPswLayout = (RelativeLayout) findViewById(R.id.modify_psw_root);
		modifyPswLayout.setOnClickListener(this);

        aboutLayout = (RelativeLayout) findViewById(R.id.setting_about);
        aboutLayout.setOnClickListener(this);

        shareAppLayout = (RelativeLayout) findViewById(R.id.share_app);
        shareAppLayout.setOnClickListener(this);

        cacheLayout = (RelativeLayout) findViewById(R.id.setting_cache);
        cacheLayout.setOnClickListener(this);

        cacheSizeText = (TextView) findViewById(R.id.cache_size);

        feedbackLayout = (RelativeLayout) findViewById(R.id.setting_feedback);
        feedbackLayout.setOnClickListener(this);

        exitButton = (Button) findViewById(R.id.exit_btn);
        exitButton.setOnClickListener(this);

        localVersionText = (TextView)findViewById(R.id.local_version);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.setting_checkversion);
        checkVersionLayout.setOnClickListener(this);

        updateLayout = (FrameLayout) findViewById(R.id.settting_updatelayout);

		addFriendLayout = (RelativeLayout) findViewById(R.id.add_friend);
		addFriendLayout.setOnClickListener(this);

		modifyPswLayout = (RelativeLayout) findViewById(R.id.modify_psw_root);
		modifyPswLayout.setOnClickListener(this);

		blackListLayout = (RelativeLayout) findViewById(R.id.black_list_users);
		blackListLayout.setOnClickListener(this);
		// Measures the cache size off the main thread; CacheSizeTask shows a calculating label
		// until the result arrives.
		new CacheSizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		localVersionText.setText(getString(R.string.local_version,BuildInfo.VERSION_NAME));
		// Starts the automatic check while userCheckingVersion still holds true from its
		// initializer, then clears it. Callbacks delivered after onCreate returns therefore read
		// false.
		AccountSession.INSTANCE.checkVersion(upgradeListener);
		userCheckingVersion = false;
	}

	@Override
	protected void onDestroy() {
		// Drops any pending messages with what 1 and 2 before the activity goes away.
		if (handler != null) {
			handler.removeMessages(ON_CLEAN_CANCELLED);
			handler.removeMessages(ON_CLEAN_FINISHED);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_personinfo:
				Statistics.setting.onPersonInfoClick();
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, ProfileSettingActivity.class);
				// The profile and favorites screens both receive the logged-in user's id as the
				// userId extra; favorites also gets type 9.
				intent.putExtra("userId", LoginHelper.getUserId(this));
                startActivity(intent);
                break;
            case R.id.setting_has_fav:
				Statistics.setting.onFavClick();
				Intent intent2fav = new Intent(this,
						FavorAndStoreActivity.class);
				intent2fav.putExtra("userId", LoginHelper.getUserId(this));
				intent2fav.putExtra("type", 9);
				startActivity(intent2fav);
				break;
            case R.id.bind_account:
                startActivity(new Intent(this, AccountBindActivity.class));
                break;
			case R.id.black_list_users:
				// 进入黑名单列表
				startActivity(new Intent(this, ProfileBlackListActivity.class));
				break;
            case R.id.add_friend:
				UmengEventTracker.FollowEvents.addFriend();
				intent = new Intent();
                intent.setClass(SettingActivity.this, AddFriendsActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_remind:
                startActivity(new Intent(this, MessageRemindSettingActivity.class));
                break;
            case R.id.user_preference_root:
                startActivity(new Intent(this, UserPreferenceSettingActivity.class));
                break;
            case R.id.modify_psw_root:
                startActivity(new Intent(this, PswModifyActivity.class));
                break;
            case R.id.setting_about:
                Intent intent1 = new Intent();
                intent1.setClass(SettingActivity.this, AboutDetailActivity.class);
                startActivity(intent1);
                break;
            case R.id.share_app:
				UmengEventTracker.SettingEvents.recommendToFriend();
				// Guests get the login prompt instead of the share menu.
				if (LoginHelper.isGuest(this)) {
					CommonUtils.promptLogin(this);
					return;
				}

				ListView list = (ListView) LayoutInflater.from(this).inflate(
						R.layout.share_menu, null);
				// Kept in shareMenuAdapter because ShareItemClickListener reads the tapped item
				// from it by position.
				shareMenuAdapter = new ShareMenuAdapter(this, 1);
				list.setAdapter(shareMenuAdapter);
				DialogUtils.showListDialog(this, this.getString(R.string.feed_share), list,
						new ShareItemClickListener());
				break;
            case R.id.setting_cache:
				UmengEventTracker.SettingEvents.cleanCache();
				showClearCacheDialog();
				break;
            case R.id.setting_checkversion:
				UmengEventTracker.SettingEvents.checkVersion();
				// A click while checkingVersion is true only logs. Otherwise the check starts and
				// its results are shown to the user.
				if (!checkingVersion) {

					AccountSession.INSTANCE.checkVersion(upgradeListener);
					userCheckingVersion = true;


				} else {
					AppLog.log("SettingActivity", "checking new version!!");
				}
				break;
            case R.id.setting_feedback:
				UmengEventTracker.SettingEvents.feedback();
				Intent intent3 = new Intent(getContext(),FeedbackActivity.class);
                startActivity(intent3);
                break;
            case R.id.exit_btn:

    			// Nothing is shown during a monkey test run or when isActivityCommittable returns
    			// false, so no fragment transaction is begun then.
    			if (ActivityManager.isUserAMonkey() || !isActivityCommittable())
    				break;
    			LayoutInflater inflater = (LayoutInflater) this
    					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			View v = inflater.inflate(R.layout.exit_pop, null);

    			// Guests see only the close option; the logout option is hidden.
    			if (LoginHelper.isGuest(context)) {
    				v.findViewById(R.id.exit).setVisibility(View.GONE);
    			}
    			v.findViewById(R.id.close).setOnClickListener(
    					new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
								// Close quits the app but keeps the login: temporary feeds are
								// deleted, the message manager is told of the app exit, then
								// AppManager exits.
								UmengEventTracker.SettingEvents.quitApp();
    							AppLog.log("SettingActivity", "ct-->clearTempFeed deleted row = "
    									+ FeedDao.deleteTempFeeds(context));
								MessageManager.INSTANCE.onAppExit();
    							AppManager.getInstance().exit();
    						}
    					});
    			v.findViewById(R.id.exit).setOnClickListener(
    					new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
								// Logout first sets the push alias to an empty string when
								// PushStatus.getPushState() returns 0, and deletes temporary
								// feeds. logout() then clears login info and opens the login
								// screen. Last, all notifications are cancelled and the message
								// manager is told of the logout.
								UmengEventTracker.SettingEvents.quitApp();
								if (PushStatus.getPushState() == 0) {
    								PushSdk.setAlias(XApplication.getContext(), "");
    							}
    							AppLog.log("SettingActivity", "ct-->clearTempFeed deleted row = "
									+ FeedDao.deleteTempFeeds(context));
    							logout();
    							// 去掉消息通知
    							NotificationManager notificationManager = (NotificationManager) XApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancelAll();
								MessageManager.INSTANCE.onLogout();
    						}
    					});

    			// Any fragment already tagged "dialog" is detached in the same transaction that
    			// shows the new one, so repeated taps don't stack exit dialogs.
    			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
    			Fragment prev = this.getFragmentManager().findFragmentByTag("dialog");
    			if (prev != null) {
    				ft.detach(prev);
    			}
    			MyDialogFragment.newInstance(v, new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							// do nothing
						}

					}).show(ft, "dialog");
            default:
                break;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result with the SSO request code is handled. It goes to LoginManager
		// and, when ShareHelper and its SSO handler both exist, to that handler's
		// authorizeCallBack.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0x80CD:
					LoginManager.getInstance().handleActivityResult(requestCode, resultCode, data);
					if (ShareHelper.getInstance() != null &&  ShareHelper.getInstance().getSsoHandler() != null){
						ShareHelper.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
					}
			}
		}
	}

	/**
	 * Handles a tap in the recommend-app share menu. item.shareWay picks the channel, and ways not
	 * listed in the switch do nothing.
	 */
	private final class ShareItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ShareMenuAdapter.ShareMenuItem item = (ShareMenuAdapter.ShareMenuItem) shareMenuAdapter.getItem(position);
			ForwardInfo info = new ForwardInfo();

			info.setText(XApplication.getContext().getString(R.string.recommend_you_app));
			// The send_sms_message format takes the download URL as its first argument and the
			// user's nickname as its second; the result becomes the extra text for ways 4, 7, 6
			// and 12.
			String sendFormat = XApplication.getContext().getString(R.string.send_sms_message);
			String url = "http://app.example/download/download_app/5?m=4";
			String userName = LoginHelper.getNickName(context);
			String shareSummary = String.format(sendFormat, url, userName);
			String shareUrl = "http://app.example/app/5";
			switch (item.shareWay) {

				case 5:
					// Way 5 needs SSO authorization first. ForwardEditActivity opens with forward
					// set to "app" only on success; cancel and failure do nothing.
					ShareHelper.getInstance().authorize(SettingActivity.this, new SsoAuth.SsoAuthListener() {

						@Override
						public void onCancel() {
						}

						@Override
						public void onFailure() {
						}

						@Override
						public void onSuccess(Oauth2AccessToken accessToken) {
							Intent intent = new Intent(SettingActivity.this, ForwardEditActivity.class);
							intent.putExtra("forward", "app");
							startActivity(intent);
						}

					});
					break;
				// Ways 4 and 7 fill info with the same fields and send it through ShareSender,
				// using mode 0 and mode 1 respectively, after checking that the Wx app is
				// installed.
				case 4:

					//分享到微信好友
					info.setImageUrl("app");
					// shareSummary is already formatted, so it is used as the extra text as is.
					info.setExtra(shareSummary);
					info.setName(shareUrl);
					if (!WxApiHelper.INSTANCE.isWxInstalled()) {
						ToastUtil.showText(getResources().getString(R.string.wxapp_not_installed));
					} else {
						ShareSender shareSender = new ShareSender(SettingActivity.this, 0);
						shareSender.share(info);
					}

					break;
				case 7:
					info.setImageUrl("app");
					info.setExtra(shareSummary);
					info.setName(shareUrl);
					// Way 7 also requires getWxSupportApi to return at least 553779201; lower
					// values show the not-supported toast.
					int apiVersion = WxApiHelper.INSTANCE.getWxSupportApi();

					if (!WxApiHelper.INSTANCE.isWxInstalled()) {
						ToastUtil.showText(getResources().getString(R.string.wxapp_not_installed));
					} else {
						// 微信版本过低时不支持此分享方式
						if (apiVersion < 553779201) {
							ToastUtil.showText(getResources().getString(R.string.share_wx_friends_not_support));
						} else {
							ShareSender shareSender = new ShareSender(SettingActivity.this, 1);
							shareSender.share(info);
						}
					}

					break;
				// Ways 6 and 12 fill info the same way; 6 goes through ShareActivity.share and 12
				// through shareAsLink.
				case 6:
					info.setImageUrl("http://app.example/app/5");
					info.setName(shareUrl);
					info.setExtra(shareSummary);
					ShareActivity.share(info);

					break;
				case 9:
					// Way 9 shares only the download URL as plain text, not the formatted summary.
					CommonUtils.shareText(SettingActivity.this, url);
					break;

				case 12:
					info.setImageUrl("http://app.example/app/5");
					info.setName(shareUrl);
					info.setExtra(shareSummary);
					ShareActivity.shareAsLink(info);
					break;
			}


		}
	}

	/**
	 * Builds a confirm dialog whose checkbox shows the cache size. OK starts ClearCacheTask with
	 * the checkbox state, and cancel does nothing.
	 */
	private void showClearCacheDialog() {
		String msTitle = getString(R.string.dialog_title_message);
		String msOk = getString(android.R.string.ok);
		String msCancel = getString(R.string.cancel);
		View cacheView = LayoutInflater.from(context).inflate(R.layout.cache_dialog_view,
			null);
		final CheckBox checkBox = (CheckBox) cacheView.findViewById(R.id.check);
		// Creates the cache directory first, so measuring its size has a directory to read even on
		// first use.
		CommonUtils.makeDirs(StoragePaths.CACHE_DIR);
		String cacheSize = CropIntents.getSizeText(StoragePaths.CACHE_DIR);
		checkBox.setText(context.getString(R.string.dialog_content_message, cacheSize));
		DialogUtils.showConfirmDialog(SettingActivity.this, msTitle, null, cacheView,
				msOk, msCancel, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The checkbox state becomes params[0] of ClearCacheTask and so the
						// isDeleteFeed argument of clearCache.
						new ClearCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,checkBox.isChecked());
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// do nothing
					}
				});
	}

	/**
	 * Shows a calculating label, reads the size string from CacheManager on a pool thread, then
	 * writes it to cacheSizeText on the main thread.
	 */
	final class CacheSizeTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return CacheManager.INSTANCE.getCacheSize();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cacheSizeText.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cacheSizeText.setText(R.string.str_calc);
		}

	}

	/**
	 * Shows a progress dialog, clears caches on a pool thread and always returns true.
	 * onPostExecute dismisses the dialog and starts a new CacheSizeTask, so the shown size matches
	 * the cleared state.
	 */
	final class ClearCacheTask extends AsyncTask<Boolean, Void, Boolean> {
		Dialog progressDialog;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			clearCache(params[0]);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// progressDialog is assigned in onPreExecute, which runs before onPostExecute, so it
			// is set by this point.
			progressDialog.dismiss();
			new CacheSizeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CommonUtils.showProgressDialog(SettingActivity.this,
					getString(R.string.loading_clean_error));
		}

	}

	/**
	 * Clears stored login info, finishes this screen, then opens login with the type returned by
	 * LoginHelper.getLoginType(), which is read after the clear.
	 */
	public final void logout() {
		LoginHelper.clearLoginInfo(context);
		finish();
		LaunchNavigator.INSTANCE.startLogin(SettingActivity.this,LoginHelper.getLoginType());
	}

	/**
	 * Called on ClearCacheTask's pool thread. Clears the app cache, CacheManager's cache with
	 * isDeleteFeed passed through, and the image loader cache, then deletes the save, camera and
	 * upload folders under ROOT_DIR.
	 */
	public final void clearCache(boolean isDeleteFeed) {
		CommonUtils.clearAppCache(context);
		CacheManager.INSTANCE.clearCache(isDeleteFeed);
		ImageLoaderHolder.getInstance().clearCache();
		CommonUtils.deletePath(StoragePaths.ROOT_DIR + "/save");
		CommonUtils.deletePath(StoragePaths.ROOT_DIR + "/camera");
		CommonUtils.deletePath(StoragePaths.ROOT_DIR + "/upload");
	}

}
