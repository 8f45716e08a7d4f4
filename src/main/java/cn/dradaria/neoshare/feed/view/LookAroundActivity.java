/*
 * Hosts LookAroundFragment in feed_list_container and sets the title. While the account uid is
 * still the default, it also shows a login button that opens LoginActivity. A receiver registered
 * in onCreate and unregistered in onDestroy listens for the "visitor_login_succ" broadcast. On
 * that broadcast it swaps in a fresh fragment so the list loads again after login. The shared
 * VideoPlayer is released whenever the screen pauses.
 */
package cn.dradaria.neoshare.feed.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.video.VideoPlayer;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class LookAroundActivity extends AbstractActivity {

    private BroadcastReceiver visitorLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("visitor_login_succ".equals(intent.getAction())) {
                LookAroundFragment fragment = LookAroundFragment.newInstance();
                // commitAllowingStateLoss lets the swap proceed even if the broadcast arrives
                // after the activity's state was saved.
                getSupportFragmentManager().beginTransaction().replace(R.id.feed_list_container, fragment)
                        .commitAllowingStateLoss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("visitor_login_succ");
        registerReceiver(visitorLoginReceiver, filter);
        setContentView(R.layout.feed_list_layout);
        // On recreation the fragment manager restores the existing fragment, and adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            loadFeedFragment();
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        // Called on every resume so the login button is checked again after returning from
        // LoginActivity.
        refreshTitle();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    private void loadFeedFragment() {
        LookAroundFragment fragment = LookAroundFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.feed_list_container, fragment)
                .commitAllowingStateLoss();
    }

    private void refreshTitle() {
        final int lookAround = R.string.justlook;
        setTitleText(lookAround);

        if (AccountPrefs.isAppUidDefault(this)) {
            showNext3View(R.string.login_text);
        }
    }

    @Override
    protected void onNextClick() {
        // Acts only while the uid is still the default, matching when refreshTitle shows the
        // button.
        if (AccountPrefs.isAppUidDefault(this)) {
            startActivity(new Intent(this, LoginActivity.class));
        }

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(visitorLoginReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        // Released after super.onPause so that playback stops whenever this screen leaves the
        // foreground.
        VideoPlayer.INSTANCE.release();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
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
