/*
 * Shows ranking pages in a ViewPager with sliding tabs. It takes the ranking type, medal URL and
 * an optional start page from the launching intent, and hands type and URL to
 * LevelRankingPagerAdapter. Each lifecycle override wraps its super call in ActivityInfo trace
 * calls.
 */
package cn.dradaria.neoshare.profile.view.rank;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.view.tab.SlidingTabLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class RankingActivity extends NeoBaseActivity {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private LevelRankingPagerAdapter pagerAdapter;

    private int type;
    private String medalUrl;
    private int pageIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends after the tab setup, bracketing the whole
        // creation.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_ranking);

        // A missing type defaults to -1, which sets no title but still builds the pager.
        type = getIntent().getIntExtra("extra_type", -1);
        medalUrl = getIntent().getStringExtra("extra_medal_url");
        if (type == 1) {
            setTitleText(R.string.title_ranking_credit);
            // Only type 1 reads a start page; other types keep -1 and open on the first page.
            pageIndex = getIntent().getIntExtra("pageIndex", 0);
        } else if (type == 2) {
            setTitleText(R.string.title_ranking_fav);
        }

        showBackView();

        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new LevelRankingPagerAdapter(getContext(), getSupportFragmentManager(), type, medalUrl);
        viewPager.setAdapter(pagerAdapter);
        // 0 is already the default page, and out-of-range values are ignored: with 3 pages, an
        // index of 2 selects the third page and 5 is skipped.
        if (pageIndex > 0 && pageIndex < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(pageIndex);
        }
        tabLayout.setCustomTabView(R.layout.layout_tab_item_album, R.id.tab_text);
        tabLayout.setSelectedIndicatorColors(android.R.color.transparent);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    public void finish(){
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart(){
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
