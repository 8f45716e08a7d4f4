/*
 * Hosts a ProfileFragment built from the intent extras "profile_identity_type",
 * "profile_identity_value" and "from_sys_notification". onCreate detaches any fragment already in
 * frame_main, adds the new one and makes the status and navigation bars translucent and
 * transparent. Results from SSO authorization are passed to LoginManager and, when one is present,
 * to ShareHelper's auth handler.
 */
package cn.dradaria.neoshare.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.profile.center.ProfileFragment;
import cn.dradaria.neoshare.utils.ShareHelper;

public class ProfileInfoFragmentActivity extends AbstractActivity {
    private ProfileFragment profileFragment;
    int profileIdentityType;
    String profileIdentityValue;
    boolean fromSysNotification;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        // The base onCreate may have finished the activity already. Returning here skips the
        // layout and the fragment setup.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.root_framelayout);
        Intent intent = getIntent();
        // Missing extras default to type 0, a null value and false.
        profileIdentityType = intent.getIntExtra("profile_identity_type", 0);
        profileIdentityValue = intent.getStringExtra("profile_identity_value");
        fromSysNotification = intent.getBooleanExtra("from_sys_notification", false);

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        profileFragment = ProfileFragment.newInstance(profileIdentityType, profileIdentityValue, fromSysNotification);
        // A fragment may already sit in frame_main. It is detached so that only the new
        // ProfileFragment stays attached there.
        Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (f != null) {
            AppLog.d("profile", "------------------->detach");
            ft.detach(f);
        }
        ft.add(R.id.frame_main, profileFragment);
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        ft.commitAllowingStateLoss();

        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Because super is not called, the support fragment manager's state is not written to
     * outState.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Instance state is deliberately not saved.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. Canceled or failed results are not passed on.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // request code of the SSO authorization
                case 32973:
                    LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    // ShareHelper.getInstance() and its auth handler are both checked for null
                    // before the result is forwarded.
                    if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getAuthHandler() != null) {
                        ShareHelper.getInstance().getAuthHandler().authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
