/*
 * Shows the logged-out entry screen with login, register and browse-without-account buttons. In
 * onCreate it reads the launching intent's action to tell whether it came from the photo screen or
 * after a logout, discards any existing account session, and wires the three buttons. The login
 * button forwards those two flags, plus the photo paths when coming from the photo screen, to the
 * next login activity.
 */
package cn.dradaria.neoshare.login;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.account.session.AccountSession;
import cn.dradaria.neoshare.feed.LookAroundActivity;

public class LoginActivity extends AbstractActivity implements View.OnClickListener {
    TextView loginButton;
    TextView registerButton;
    TextView lookAroundButton;
    private boolean fromGallery = false;
    private boolean logoutRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        AppLog.print("logindebug","loginActivity onCreate");
        // The title feature has to be requested before setContentView, which follows; the window
        // is also made fullscreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_activity_new);

        Intent intent = this.getIntent();
        if (intent != null) {
           String action =  intent.getAction();
            if ("cn.dradaria.neoshare.login.from.photo.activity".equals(action)) {
                fromGallery = true;
            } else if ("action_been_logout".equals(action)) {
                logoutRequested = true;
            }
        }

        // Reaching this screen discards any session that exists.
        if (AccountSession.INSTANCE.hasSession()) {
            AccountSession.INSTANCE.clearSession();
        }

        loginButton = (TextView) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        registerButton = (TextView) findViewById(R.id.register_btn);
        registerButton.setOnClickListener(this);
        lookAroundButton = (TextView) findViewById(R.id.look_around_btn);
        lookAroundButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                UmengEventTracker.LoginEvents.clickLogin();
                Intent intent = new Intent();
                intent.putExtra("fromGallery", fromGallery);
                intent.putExtra("needRestore", logoutRequested);
                if (fromGallery) {
                    Bundle bundle = new Bundle();
                    // Copies the "paths" list from the launching intent's extras into the outgoing
                    // intent so the selected photos follow the login flow.
                    bundle.putStringArrayList("paths", getIntent().getExtras().getStringArrayList("paths"));
                    intent.putExtras(bundle);
                }
                intent.setClass(this, NubiaLoginActivity.class);
                startActivity(intent);
                break;
            case R.id.register_btn:
                UmengEventTracker.RegisterEvents.clickRegister();
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.look_around_btn:
                UmengEventTracker.HaveALookEvents.haveALookClick();
                // Only this branch finishes the activity; after login or register is started, Back
                // returns here.
                startActivity(new Intent(this, LookAroundActivity.class));
                finish();
                break;
        }
    }
}
