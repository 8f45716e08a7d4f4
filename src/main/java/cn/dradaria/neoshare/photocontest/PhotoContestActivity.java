/*
 * Hosts a single PhotoContestFragment in a full-screen frame with translucent system bars and
 * takes its title from the launching intent. It forwards SSO sign-in results to the login and
 * share helpers. When it was started from the splash screen, the back key first opens the main
 * tabs or the login screen and then closes this activity.
 */
package cn.dradaria.neoshare.photocontest;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.utils.ShareHelper;

@Deprecated
public class PhotoContestActivity extends AbstractActivity {
    private Fragment mContentFragment;
    private boolean fromSplash = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("PhotoContestActivity", "onCreate");
        super.onCreate(savedInstanceState, false);
        // If the activity is already finishing after the base setup, the rest is skipped so no
        // layout or fragment is built for a closing screen.
        if (isFinishing()) {
            return;
        }
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.simple_frame_layout);
        // After a configuration change the fragment manager restores the earlier fragment into
        // main_frame, so a new one is added only when none is found; otherwise a second copy would
        // be stacked.
        mContentFragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (mContentFragment == null) {
            mContentFragment = new PhotoContestFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, mContentFragment);
            ft.show(mContentFragment);
            ft.commit();
        }
        showBackView();
        Intent intent = getIntent();
        // Both extras are optional: without action_name the title is left unchanged, and
        // from_splash defaults to false.
        String name = intent.getStringExtra("action_name");
        fromSplash = intent.getBooleanExtra("from_splash", false);
        if (name != null) {
            setTitleText(name);
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.debug("PhotoContestActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, and request codes other than the SSO one, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // SSO authorization result
                case 32973:
                    LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    // The share helper or its SSO handler may not exist, so the callback is
                    // forwarded only when both are present.
                    if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getSsoHandler() != null) {
                        ShareHelper.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // When opened from the splash screen, back opens the main tabs if a user is logged in, or
        // the login screen if not; super.onBackPressed then closes this activity in either case.
        if (fromSplash) {
            if (LoginHelper.isLoggedIn(PhotoContestActivity.this)) {
                Intent intent = new Intent(PhotoContestActivity.this, FragmentTabsActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(PhotoContestActivity.this, NubiaLoginActivity.class);
                startActivity(intent);
            }
        }
        super.onBackPressed();
    }
}
