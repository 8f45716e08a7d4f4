/*
 * Hosts the two recommendation feed tabs in a ViewPager and keeps a TabView in step with it in
 * both directions. start opens it with the page index passed in the "tag" extra. An
 * "UPDATE_FOLLOWERS" broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * pushes a user's new follow state into whichever of the two fragments the FragmentManager already
 * holds. Activity results with the request code 32973 go to login handling and, when available, to
 * the share API's authorization callback.
 */
package cn.dradaria.neoshare.credit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.XLog;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.view.TabView;

public class RecommendActivity extends AbstractActivity {

    ViewPager viewPager;
    TabView tabView;
    private RecommendFeedPagerAdapter pagerAdapter;
    /**
     * The fragments are found through the pager's fragment tags on each broadcast, because the
     * pager adapter keeps no references to the pages it creates.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            XLog.debug("RecommendActivity", "onReceive " + intent.getAction());
            if ("UPDATE_FOLLOWERS".equals(intent.getAction())) {
                String userId = intent.getStringExtra("userId");
                // A missing "followed" extra defaults to false and is handled as an unfollow.
                boolean followed = intent.getBooleanExtra("followed", false);
                XLog.debug("RecommendActivity", "onReceive userId:" + userId + " followed:" + followed);

                // getFragmentAt returns null for a page that was never created; the casts depend
                // on getItem putting NewFeedFragment at 0 and PrettyFeedFragment at 1.
                NewFeedFragment newFragment = (NewFeedFragment) pagerAdapter.getFragmentAt(0);
                PrettyFeedFragment prettyFragment = (PrettyFeedFragment) pagerAdapter.getFragmentAt(1);
                if (newFragment != null) {
                    newFragment.updateUserFollow(userId, followed);
                }
                if (prettyFragment != null) {
                    prettyFragment.updateFollowState(userId, followed);
                }
            }
        }
    };
    /**
     * The tag is the page index to open first; onCreate reads it with a default of 0.
     */
    public static void start(Context context, int tag) {
        Intent intent = new Intent(context, RecommendActivity.class);
        intent.putExtra("tag", tag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean exception) {
        // The content view must be set before the findViewById lookups below.
        super.onCreate(savedInstanceState, exception);
        setTitleText(R.string.recommend);
        setContentView(R.layout.activity_recommend);
        showBackView();
        tabView = (TabView) findViewById(R.id.tab_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new RecommendFeedPagerAdapter(getContext(), getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swiping a page moves the tab highlight, and tapping a tab (listener below) moves the
        // pager, so the two stay in step whichever is used.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                super.onPageSelected(position);
                tabView.selectTab(position);
            }
        });

        String[] titles = new String[] {
                XApplication.getXResource().getString(R.string.recommend_tab_new),
                XApplication.getXResource().getString(R.string.recommend_tab_pretty)
        };
        TabView.TabConfig config = new TabView.TabConfig(getContext());
        // Two tabs, matching the pager adapter's fixed page count.
        config.tabCount = 2;
        config.defaultIndex = 0;
        config.textColorRes = R.drawable.tab_text_color1;
        config.textSize = getResources().getDimensionPixelSize(R.dimen.medium_text_size);
        config.titles = titles;
        tabView.setConfig(config);
        tabView.setOnTabSelectListener(new TabView.OnTabSelectListener() {
            @Override
            public final void onTabSelected(int index) {
                viewPager.setCurrentItem(index);
            }
        });
        tabView.build();
        int tag = getIntent().getIntExtra("tag", 0);
        // A tag of 1 opens the second page, and the page change listener then selects its tab.
        viewPager.setCurrentItem(tag);

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_FOLLOWERS");
        // Registered only after pagerAdapter exists, since onReceive dereferences it.
        registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are forwarded; cancelled or failed ones are handled by the
        // superclass alone.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case 32973:
                    LoginManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                    // Either the helper or its share API may be absent, so both are checked before
                    // the callback.
                    if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getShareApi() != null) {
                        ShareHelper.getInstance().getShareApi().authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
