/*
 * Shows the profile settings screen for either the signed-in user or another user, chosen by the
 * "isMe" intent extra that start and startForCurrentUser set. onCreate adds the matching fragment
 * before building the title bar, because setupTitleBar reads the isMe value that
 * addSettingFragment stores. The save button, the back-key popup handling and avatar display all
 * work through the own-profile fragment. The lifecycle overrides report each stage to ActivityInfo
 * tracing.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProfileSettingActivity extends AbstractActivity {
    private boolean isMe;
    private MineSettingFragment mineFragment;
    /**
     * Read from the "init" extra, which neither start method sets; when true, back sends the task
     * to the background instead of closing the screen.
     */
    private boolean isInitLaunch;

    /**
     * Uses the stored account uid and always marks the profile as the user's own.
     */
    public static void startForCurrentUser(Context context) {
        start(context, AccountPrefs.getAppUid(XApplication.getContext()), true);
    }

    public static void start(Context context, String userId, boolean isMe) {
        Intent intent = new Intent();
        intent.setClass(context, ProfileSettingActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("isMe", isMe);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);
        addSettingFragment(getIntent());
        setupTitleBar();
        ActivityInfo.endTraceActivity(this.getClass().getName());

    }

    /**
     * After recreation the fragment manager already holds a fragment, so that one is reused
     * instead of adding a duplicate; mineFragment is recovered only if it is the own-profile type.
     * A missing "isMe" extra counts as true.
     */
    private void addSettingFragment(final Intent intent) {
        String userId = intent.getStringExtra("userId");
        isMe = intent.getBooleanExtra("isMe", true);
        isInitLaunch = intent.getBooleanExtra("init", false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existing = fragmentManager.findFragmentById(R.id.profile_group);
        if (existing != null) {
            if (existing instanceof MineSettingFragment) {
                mineFragment = (MineSettingFragment) existing;
            }
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment;
        if (isMe) {
            fragment = MineSettingFragment.newInstance();
            mineFragment = (MineSettingFragment) fragment;
            transaction.add(R.id.profile_group, fragment);

        } else {
            fragment = OthersSettingFragment.newInstance(userId);
            transaction.add(R.id.profile_group, fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    private void setupTitleBar() {
        showBackView();
        if (isMe) {
            setTitleText(R.string.personal_info);
            // Only the own profile gets the save button, so onNextClick is reached only when
            // mineFragment has been set.
            showNext3View(R.string.save);
        } else {
            setTitleText(R.string.ta_personal_info);
        }
    }

    @Override
    protected void onNextClick() {
        UmengEventTracker.SettingEvents.saveUserProfile();
        mineFragment.saveProfile();
    }

    /**
     * Opens a full-screen dialog with the avatar loaded without cache, and a tap anywhere on its
     * content cancels it. A null user does nothing.
     */
    public void showAvatar(final User user) {
        if (user != null) {
            LayoutInflater inflater = (LayoutInflater) XApplication.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View parent = inflater.inflate(R.layout.avatar_entry, null);

            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
            dialog.setContentView(parent);
            ImageView largeImage = (ImageView) parent.findViewById(R.id.large_image);
            ImageLoader.INSTANCE.displayImage(this, largeImage, user.getAvatarUrl(),
                    ImageOptions.noCacheOptions(), null);
            dialog.show();
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ProfileSettingActivity.class);
                    dialog.cancel();
                }
            });
        }
    }
    /**
     * A back press while the own-profile popup is open only closes the popup and is consumed, so
     * the screen stays.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(null != mineFragment && mineFragment.isPopupShowing()) {
                mineFragment.closePopup();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (isInitLaunch) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    /**
     * The resume trace is started before and ended after super.onResume so that the tracing covers
     * the whole resume step.
     */
    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }
    
    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
