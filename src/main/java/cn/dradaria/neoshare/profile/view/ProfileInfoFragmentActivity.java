/*
 * Shows a ProfileFragment full-screen, built from the intent that launched the activity. The
 * static start methods pack the identity value, with the type fixed at 0. startWithTrack also
 * packs the album, feed and user ids that describe where the profile was opened from. onCreate and
 * onNewIntent both go through initFromIntent, which reads these extras, clears the system message
 * count when the source is a notification, and swaps whatever sits in frame_main for a new
 * ProfileFragment. Back navigation reopens FragmentTabsActivity when the profile came from a
 * system notification.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.utils.WeiboAuthManager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProfileInfoFragmentActivity extends AbstractActivity {

	private ProfileFragment mProfileFragment;
	private int mIdentityType;
	private String mIdentityValue;
	private boolean mIsFromSysNotification;
	public int fromSource;
	public String trackAlbumId;
	public String trackAlbumName;
	public String trackFeedId;
	public String trackUserId;

	/**
	 * 打开个人主页并携带跟踪信息
	 */
	public static void startWithTrack(Context context, String identityValue,
			String albumId, String albumName, String feedId) {
		// An identity value equal to the literal "75101" opens nothing and returns before any
		// intent is built; start applies the same check.
		if ("75101".equals(identityValue)) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("profile_identity_type", 0);
		intent.putExtra("profile_identity_value",
				identityValue);
		// A from value other than -1 tells initFromIntent to read the four track extras; start
		// leaves it unset, so they are skipped.
		intent.putExtra("from", 1);
		intent.putExtra("track_album_id", albumId);
		intent.putExtra("track_album_name", albumName);
		intent.putExtra("track_feed_id", feedId);
		intent.putExtra("track_user_id", identityValue);
		intent.setClass(XApplication.getContext(),
				ProfileInfoFragmentActivity.class);
		context.startActivity(intent);
	}

	public static void start(Context context, String identityType) {
		if ("75101".equals(identityType)) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("profile_identity_type", 0);
		// The identityType argument is stored as the profile identity value, while the identity
		// type extra is always 0 here.
		intent.putExtra("profile_identity_value",
				identityType);
		intent.setClass(XApplication.getContext(),
				ProfileInfoFragmentActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
		// application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState,false);
		// If the superclass already finished the activity during creation, the trace opened above
		// is closed before returning, so start and end stay paired.
		if (isFinishing()) {
			ActivityInfo.endTraceActivity(getClass().getName());
			return;
		}

		addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setStatusBarColor(Color.TRANSPARENT);
		setContentView(R.layout.root_framelayout);

		initFromIntent();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	private void initFromIntent() {
		Intent intent = getIntent();
		mIdentityType = intent.getIntExtra(
				"profile_identity_type", -1);

		fromSource = intent.getIntExtra("from", -1);
		if (fromSource != -1) {
			trackAlbumId = intent.getStringExtra("track_album_id");
			trackAlbumName = intent.getStringExtra("track_album_name");
			trackFeedId = intent.getStringExtra("track_feed_id");
			trackUserId = intent.getStringExtra("track_user_id");
		}

		// A missing identity type, for example from an intent not built by the start methods,
		// closes the activity without adding a fragment.
		if (mIdentityType == -1) {
			finish();
		} else {
			mIdentityValue = intent
					.getStringExtra("profile_identity_value");
			mIsFromSysNotification = intent.getBooleanExtra(
					"from_sys_notification", false);
			if("notification".equals(intent.getStringExtra("source"))){
				MessageManager.INSTANCE.clearMessageCount(
        				"key_system_message_count");
        		MessageManager.INSTANCE.cancelNotify(121);

			}
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			mProfileFragment = ProfileFragment.newInstance(mIdentityType,
					mIdentityValue, mIsFromSysNotification);
			// Removing any fragment already in frame_main means a repeat call from onNewIntent
			// replaces the profile instead of stacking a second one. commitAllowingStateLoss lets
			// that swap go through even after state has been saved.
			Fragment fragment = fm.findFragmentById(R.id.frame_main);
			if (fragment != null) {
				transaction.remove(fragment);
			}
			transaction.add(R.id.frame_main, mProfileFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		initFromIntent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Only this request code with RESULT_OK is handled: the result goes to LoginManager
			// and also to the Weibo SSO handler's authorizeCallBack when one exists.
			case 32973:
				LoginManager.getInstance().onActivityResult(requestCode,
						resultCode, data);
				if (WeiboAuthManager.getInstance() != null
						&& WeiboAuthManager.getInstance().getSsoHandler() != null) {
					WeiboAuthManager.getInstance()
							.getSsoHandler()
							.authorizeCallBack(requestCode, resultCode, data);
				}
				break;
			}
		}
	}

	/**
	 * The body is empty, so the superclass state saving is skipped; a recreated activity builds
	 * its fragment from the intent again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不保存实例状态
	}


    @Override
    public void onBackPressed() {
        // For a profile opened from a system notification, FragmentTabsActivity is started before
        // the default back handling runs; onBackClick below does the same.
        if (getIntent().getBooleanExtra("from_sys_notification", false)) {
            Intent intent = new Intent(this, FragmentTabsActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onBackClick() {
        if (getIntent().getBooleanExtra("from_sys_notification", false)) {
            Intent intent = new Intent(this, FragmentTabsActivity.class);
            startActivity(intent);
        }
        super.onBackClick();
    }

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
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

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}

}
