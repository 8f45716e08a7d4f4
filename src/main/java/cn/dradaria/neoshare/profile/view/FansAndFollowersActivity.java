/*
 * Shows either the users a person follows or that person's fans in one fragment slot, chosen by
 * the launching intent's "type" extra. Both onCreate and onNewIntent run initContent, which reads
 * the intent into the fields, sets the title, inflates the layout and swaps in a FollowersFragment
 * for type 1 or a FansFragment otherwise. Double-tapping the title broadcasts
 * "refresh_follow_fans" plus the type, the action FansFragment listens for when type is 0. The
 * lifecycle overrides wrap the super calls in ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FansAndFollowersActivity extends AbstractActivity {
    /**
     * Defaults to -1 when the intent has no "type" extra, which makes initContent finish the
     * activity; setupTitle treats 0 as fans and 1 as followed users.
     */
    private int type;
    private String userId;
    private boolean isSelfProfile;
    private boolean shareToChooseUser;
    /**
     * Read only when the share-to-choose-user flag is set; otherwise it keeps its earlier value,
     * which is null on first launch.
     */
    private Bundle shareBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after super.onCreate, content setup is skipped, but
        // the trace started above is still closed.
        if (isFinishing()) {
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        initContent();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * Returns the bundle read in initContent, which is null unless an intent has carried the
     * share-to-choose-user flag.
     */
    public Bundle getShareBundle() {
        return shareBundle;
    }

    private void initContent() {
        super.showBackView();
        Intent intent = getIntent();
        type = intent
                .getIntExtra("type", -1);
        shareToChooseUser=intent.getBooleanExtra("neoShareToChooseUser",false);
        if(shareToChooseUser){
            shareBundle =intent.getBundleExtra("neoShareToBundle");
        }
        // The share extras are read before this check, so they are stored even when a missing type
        // finishes the activity.
        if (type == -1) {
            finish();
            return;
        }
        userId = intent.getStringExtra("userId");
        // An absent or empty user id falls back to the signed-in uid, which makes isSelfProfile
        // true below.
        if (TextUtils.isEmpty(userId)) {
            userId = AccountPrefs.getAppUid(this);
        }
        int followerCount=intent.getIntExtra("total_follower_count",0);
        isSelfProfile = AccountPrefs.getAppUid(this).equals(userId);
        // setupTitle reads type and isSelfProfile, so it has to run after both are set.
        setupTitle(intent);
        setContentView(R.layout.fans_and_followers_layout);
        Fragment mFragment;
        // type 1 lists followed users, any other type lists fans
        if (type == 1) {
            mFragment = FollowersFragment.newInstance(userId,followerCount);
        } else {
            mFragment = FansFragment.newInstance(userId);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // When onNewIntent runs this again, a fragment is already in main_frame, and it is removed
        // so the new list fully takes its place.
        Fragment backFragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (backFragment != null) {
            ft.remove(backFragment);
        }
        ft.replace(R.id.main_frame, mFragment);
        ft.show(mFragment);
        ft.commit();

    }

    private void setupTitle(Intent intent) {
        if(shareToChooseUser){
            super.setTitleText("分享好友");
        }else {
            String prefix;
            if (isSelfProfile) {
                prefix = XApplication.getXResource().getString(R.string.my);
            } else {
                prefix = XApplication.getXResource().getString(R.string.others, intent.getStringExtra("nickName"));
            }
            if (type == 0) {
                super.setTitleText(prefix + getString(R.string.fans));
            } else if (type == 1) {
                super.setTitleText(prefix + getString(R.string.follow));
            }
        }
    }

    @Override
    protected void onTitleDoubleClick() {
        // For fans (type 0) the action is "refresh_follow_fans0", which is the action
        // FansFragment's receiver reloads on.
        sendBroadcast(new Intent("refresh_follow_fans" + type));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent in initContent has to see the new extras; without setIntent the original
        // launch intent would be read again.
        setIntent(intent);
        initContent();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(),this.getClass().getName());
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
