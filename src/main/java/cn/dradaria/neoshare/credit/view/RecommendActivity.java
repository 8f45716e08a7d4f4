/*
 * Hosts two feed tabs in a ViewPager, NewFeedFragment at page 0 and PrettyFeedFragment at page 1,
 * with a TabView kept in step with the pager. start passes the first tab index as the "tag" extra,
 * which onCreate reads after the tabs are set up. An "UPDATE_FOLLOWERS" broadcast, registered in
 * onCreate and unregistered in onDestroy, forwards a user's follow state to both tab fragments.
 * The remaining overrides pass SSO results to the login managers, release the shared video player
 * on pause, and wrap lifecycle calls in ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.credit.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.RecommendFeedPagerAdapter;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.TabView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class RecommendActivity extends AbstractActivity {

    private TabView tabView;
    private ViewPager viewPager;
    private RecommendFeedPagerAdapter pagerAdapter;

    /**
     * The index rides in the "tag" extra and is read back in onCreate, falling back to 0 when
     * absent.
     */
    public static void start(Context context, int defaultTabIndex) {
        Intent intent = new Intent(context, RecommendActivity.class);
        intent.putExtra("tag", defaultTabIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean bundleIsEmpty) {
        super.onCreate(savedInstanceState, bundleIsEmpty);
        setTitleText(R.string.recommend);
        setContentView(R.layout.activity_recommend);
        showBackView();
        tabView = (TabView) findViewById(R.id.tab_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new RecommendFeedPagerAdapter(getContext(), getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Tabs are set up before the current item changes, so the page listener already exists and
        // a non-zero tag moves the tab highlight too.
        setupTabs();
        int tag = getIntent().getIntExtra("tag", 0);
        viewPager.setCurrentItem(tag);
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_FOLLOWERS");
        // Paired with unregisterReceiver in onDestroy; the receiver lives only while this activity
        // does.
        registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil2.logDebugTag("RecommendActivity","onReceive "+ intent.getAction());
            if ("UPDATE_FOLLOWERS".equals(intent.getAction())) {
                String userId = intent.getStringExtra("userId");
                // A missing "followed" extra is read as not followed.
                boolean followed = intent.getBooleanExtra("followed", false);
                LogUtil2.logDebugTag("RecommendActivity","onReceive userId:"+userId+" followed:"+followed);
                // The casts rely on page 0 and page 1 holding these two fragment types; a page
                // whose fragment is not available yet is skipped by the null checks below.
                NewFeedFragment newFeedFragment = (NewFeedFragment) pagerAdapter.getPageFragment(0);
                PrettyFeedFragment prettyFeedFragment = (PrettyFeedFragment) pagerAdapter
                        .getPageFragment(1);
                if(newFeedFragment != null){
                    newFeedFragment.updateUserFollow(userId, followed);
                }
                if(prettyFeedFragment != null){
                    prettyFeedFragment.updateUserFollow(userId, followed);
                }
            }
        }
    };

    private void setupTabs() {
        // Keeps tab and pager in sync both ways: swiping updates the tab here, and clicking a tab
        // moves the pager below.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabView.setCurrentTab(position);
            }
        });
        String[] textArray = new String[] {
                XApplication.getXResource().getString(R.string.recommend_tab_new),
                XApplication.getXResource().getString(R.string.recommend_tab_pretty)
        };
        // The count of 2 matches the two titles in textArray and the two pages the receiver reads.
        TabView.TabConfig config = new TabView.TabConfig(getContext()).setCount(2)
                .setSelectedIndex(0).setTextColor(R.drawable.tab_text_color1)
                .setTextSize((float) getResources().getDimensionPixelSize(R.dimen.medium_text_size))
                .setTexts(textArray);
        tabView.setConfig(config);
        tabView.setOnTabClickListener(new TabView.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });
        tabView.hideIndicator();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, whatever the request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // SSO authorization result
                case 32973:
                    LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    // Either the auth manager or its SSO handler may be absent, so each is checked
                    // before the callback.
                    if (WeiboAuthManager.getInstance() != null) {
                        if (WeiboAuthManager.getInstance().getSsoHandler() != null) {
                            WeiboAuthManager.getInstance().getSsoHandler()
                                    .authorizeCallBack(requestCode, resultCode, data);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
        // Releasing the shared player on pause stops video playback once this screen leaves the
        // foreground.
        VideoPlayer.INSTANCE.release();
    }

    @Override public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    /**
     * The framework onCreate is wrapped in start and end trace calls around the super call.
     */
    @Override public void onCreate(Bundle arg) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(arg);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    /**
     * The stop trace runs after super, unlike the other traces, which start before their super
     * call.
     */
    @Override public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
