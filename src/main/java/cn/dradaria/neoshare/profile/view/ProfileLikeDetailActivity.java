/*
 * Shows a user's liked content as three swipeable pages under a tab strip. readIntent takes the
 * user id and the starting page from the intent and compares the id with the signed-in account to
 * pick the title. setupViews then builds the pages, each given the same user id, and links the
 * ViewPager to the tab strip. The lifecycle overrides wrap the superclass calls in ActivityInfo
 * trace hooks.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.adapter.ProfileLikeCategoryPagerAdapter;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.view.tabs.PagerSlidingTabStrip;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProfileLikeDetailActivity extends NeoBaseActivity {
    private PagerSlidingTabStrip tabStrip;
    private ProfileLikeCategoryPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private String userId;
    private boolean isSelf;
    private int initialIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_like_detail);
        // readIntent must run first: setupTitle needs isSelf, and setupViews needs userId and
        // initialIndex.
        readIntent();
        setupTitle();
        setupViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void readIntent(){
        Intent intent = getIntent();
        userId= intent.getStringExtra("userId");
        initialIndex = intent.getIntExtra("index", 0);
        // The comparison decides only the title: the signed-in user sees the me_like string, and
        // anyone else sees ta_like.
        if(AccountPrefs.getAppUid(getContext()).equals(userId)){
            isSelf = true;
        }else{
            isSelf = false;
        }
    }

    private void setupTitle(){
        showBackView();
        if(isSelf){
            setTitleText(R.string.me_like);
        }else{
            setTitleText(R.string.ta_like);
        }
    }

    private void setupViews(){
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

		pagerAdapter = new ProfileLikeCategoryPagerAdapter(getSupportFragmentManager());
		// Page order matters: the first two pages are the favor/store fragment with types 0 and 1,
		// and the third is the subscribe page, which onPageSelected checks as position 2.
		pagerAdapter.addFragment(ProfileLikeFavorAndStoreFragment.newInstance(0,userId));
		pagerAdapter.addFragment(ProfileLikeFavorAndStoreFragment.newInstance(1,userId));
		pagerAdapter.addFragment(ProfileLikeSubscribeFragment.newInstance(userId));

        viewPager.setAdapter(pagerAdapter);
        // initialIndex comes from the index extra and defaults to 0, the first page.
        viewPager.setCurrentItem(initialIndex);
        // An offscreen limit of 2 keeps all three pages alive whichever one is shown, so switching
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setTabBackground(0);

        tabStrip.setDividerColorResource(R.color.transparent);
        tabStrip.setAutoExpand(true);
        tabStrip.setFullDivide(true);
        tabStrip.setTabTextColorResource(R.color.black);

        tabStrip.setIndicatorColor(getResources().getColor(
                R.color.ff4e4e));
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each selection is logged to CrashTrail with its position; selecting the third
                // page, the subscribe tab, also sends a tracking event.
                CrashTrail.getInstance().onPageSelectedEnter(position, ProfileLikeDetailActivity.class);
                if(position==2){
                    ReYunTracker.trackFirstPageSubscribeTabView(XApplication.getContext());
                }
            }
        });
        tabStrip.setViewPager(viewPager);
    }

	@Override
	public void finish() {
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
		// The resume trace starts before super.onResume and ends after it, so the measured span
		// covers the superclass work; onStart follows the same pattern.
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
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
