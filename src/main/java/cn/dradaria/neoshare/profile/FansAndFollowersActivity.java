/*
 * Hosts either the list of a user's fans (type 0) or the users they follow (type 1). It reads the
 * type, user id, nickname and follower count from the launching intent. It builds a title from
 * these values and adds the matching list fragment once. A double-click on the title broadcasts a
 * refresh action named after the type.
 */
package cn.dradaria.neoshare.profile;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.followers.FollowersFragment;

public class FansAndFollowersActivity extends AbstractActivity {
    private String userId;
    private int type;
    private boolean isMine;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped entirely when the activity is already finishing.
        if (!isFinishing()) {
            super.showBackView();

            Intent intent = getIntent();
            // 0 = fans list, 1 = followed list
            type = intent.getIntExtra("type", 1);
            userId = intent.getStringExtra("userId");
            // Without a user id the logged-in user's lists are shown, which also makes isMine
            // true.
            if (TextUtils.isEmpty(userId)) {
                userId = LoginHelper.getUserId(this);
            }
            int total_follower_count = intent.getIntExtra(
            		"total_follower_count", 0);
            isMine = LoginHelper.getUserId(this).equals(userId);
            String title;
            if (isMine) {
            	title = XApplication.getXResource().getString(R.string.my);
            } else {
            	// For another user's lists the "others" string is formatted with the "nickName"
            	// extra.
            	title = XApplication.getXResource().getString(R.string.others, 
            			intent.getStringExtra("nickName"));
            }
            // A type other than 0 or 1 leaves the title text unset.
            if(type == 0) {
                super.setTitleText(title + getString(cn.dradaria.neoshare.R.string.fans));
            } else if(type == 1) {
                super.setTitleText(title + getString(cn.dradaria.neoshare.R.string.follow));
            }
            setContentView(R.layout.fans_and_followers_layout);
            Fragment fragment = getFragmentManager().findFragmentById(R.id.main_frame);
            // After recreation the framework has already restored the fragment in main_frame, so a
            // second one is not added.
            if ( fragment == null) {
            	// Type 1 uses FollowersFragment with the follower count; every other type uses
            	// FansAndFollowersFragment.
            	if(type == 1) {
                    fragment = FollowersFragment.newInstance(userId, total_follower_count);
                } else {
                    fragment = FansAndFollowersFragment.newInstance(userId, type);
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame, fragment);
                transaction.show(fragment);
                transaction.commit();
            }
        }
    }
    
    @Override
    protected void onTitleDoubleClick() {
        // For example, type 0 sends "refresh_follow_fans0", the action that
        // FansAndFollowersFragment registers for its type.
        Intent intent = new Intent("refresh_follow_fans" + type);
        sendBroadcast(intent);
    }
}
