/*
 * Hosts the feed list fragment and rebuilds it once a visitor logs in. onCreate registers a
 * receiver for the visitor_login_succ broadcast and onDestroy unregisters it, so the receiver
 * lives as long as the activity. On that broadcast a fresh fragment replaces the current one.
 * While the user is a visitor, the title bar shows a login button whose click opens LoginActivity.
 */
package cn.dradaria.neoshare.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.LoginActivity;
import cn.dradaria.neoshare.login.LoginHelper;

public class FeedListFragmentActivity extends AbstractActivity {

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("visitor_login_succ".equals(intent.getAction())) {
                FeedListFragment feedList = FeedListFragment.newInstance();
                // commitAllowingStateLoss lets the replace go through even when the broadcast
                // arrives after the state has been saved, where a plain commit throws.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.feed_list_container, feedList)
                        .commitAllowingStateLoss();
            }
        }

    };

    /**
     *
     * Initialize and add feed list fragment
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("visitor_login_succ");
        registerReceiver(loginReceiver, filter);
        setContentView(R.layout.feed_list_layout);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            FeedListFragment feedList = FeedListFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.feed_list_container, feedList).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("zpyzpy", "feedlist onResume");
        super.onResume();
        setTitleText(R.string.justlook);
        if (LoginHelper.isVisitor(this)) {
            showNext3View(R.string.login_text);
        }
    }

    @Override
    protected void onNextClick() {
        if (LoginHelper.isVisitor(this)) {
            startActivity(new Intent(FeedListFragmentActivity.this, LoginActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

}
