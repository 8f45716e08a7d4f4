/*
 * Shows an expert profile inside a pull-to-refresh scroll view that wraps a two-page ViewPager,
 * with a summary fragment and a reviews fragment, plus a tab bar kept in step with the pager.
 * onCreate reads the expert or its id from the intent, builds the pager and tabs, starts the info
 * request and sets the scroll view refreshing after 500 ms. The info callback posts
 * messageBindInfo or messageInfoFailed. The handler then ends refreshing, fills the header and
 * broadcasts the expert as UPDATE_EXPERT_SUMMARY. A pull broadcasts UPDATE_EXPERT_REVIEWS and
 * reloads the info, and whenever info is bound or the page changes, the scroll view's content is
 * set to the current fragment's scrollable view.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.service.callback.ServiceError;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.Expert;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.parser.ExpertInfoParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.BTViewPager;
import cn.dradaria.neoshare.view.TabView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBTScrollView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;

import cn.dradaria.neoshare.utils.ImageLoaderHolder;

public class ExpertHomePageActivity extends AbstractActivity  implements View.OnClickListener{

    private ImageView avatarView;
    private BTViewPager viewPager;
    /**
     * The same value sets the number of tabs and the adapter's page count, so the two always
     * agree.
     */
    private static int pageCount = 2;
    private PullToRefreshBTScrollView scrollView;
    private Expert expert;
    private TabView tabView;
    private ImageView backButton;
    private ExpertPagerAdapter pagerAdapter;
    private TextView nameView;
    private TextView thesisView;
    private final String tag = ExpertHomePageActivity.class.getSimpleName();
    private int expertId;
    private NetworkService expertService;
    /**
     * Handler codes: a delayed start of the refresh display, a successful info load, and a failed
     * one.
     */
    private final int messageScrollRefresh = 0;
    private final int messageBindInfo = 1;
    private final int messageInfoFailed = 2;
    private SummaryFragment summaryFragment;
    private ReviewsFragment reviewsFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,true);
        setContentView(R.layout.expert_homepage);
        expert = getIntent().getParcelableExtra("expert");
        if (expert != null) {
            expertId = expert.getId();
        } else {
            // Holds -1 when neither extra is present; loadExpertInfo then sends no request.
            expertId = getIntent().getIntExtra("expert_id", -1);
        }
        expertService = NetworkService.getInstance();
        // the title bar's back button (the title is the expert's name once loaded)
        showBackView();

        scrollView = (PullToRefreshBTScrollView) findViewById(R.id.scrollView);
        scrollView.setMode(Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(refreshListener);
        summaryFragment = new SummaryFragment();
        // Both fragments are created once and reused; the pager adapter keeps these fields pointed
        // at the instances it actually attaches, including ones restored after recreation.
        reviewsFragment = ReviewsFragment.newInstance(expertId);

        viewPager = (BTViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new ExpertPagerAdapter(getSupportFragmentManager());
        // One page on each side is kept, so both pages stay built.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        backButton = (ImageView) findViewById(R.id.expert_back);
        backButton.setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.name);
        thesisView = (TextView) findViewById(R.id.thesis);
        avatarView = (ImageView) findViewById(R.id.avator);
        tabView = (TabView) findViewById(R.id.tabs);
        TabView.Builder builder = new TabView.Builder(this);
        builder.count = pageCount;
        builder.selectedIndex = 0;
        builder.textSize = getResources().getDimensionPixelSize(R.dimen.text_size_42);
        
        TabView.Builder config = builder.setTitles(new int[] {
            R.string.summary, R.string.reviews
        });
        
        tabView.setup(config);
        tabView.initTabs();
        tabView.setOnTabClickListener(tabListener);
        
        loadExpertInfo();
        // Posts messageScrollRefresh 500 ms later; its handler case only puts the scroll view into
        // the refreshing state.
        handler.sendEmptyMessageDelayed(messageScrollRefresh, 500L);
    }
    /**
     * Requests the expert only when expertId is positive. A reply with result code 1 stores the
     * parsed expert before posting messageBindInfo; any other code, or an error, posts
     * messageInfoFailed.
     */
    private void loadExpertInfo(){
        
      //获取用户信息
        if (expertId > 0) {
            String token = LoginHelper.getToken(this);
            expertService.getExpertInfo(token, expertId, "",new RequestCallback() {

                @Override
                public void onStart(String requestUrl) {
                    
                }
                @Override
                public void onProgress(float progress, String requestUrl) {
                    
                }

                @Override
                public void onError(ServiceError error,String requestUrl) {
                    Message msg = handler.obtainMessage();
                    msg.what = messageInfoFailed;
                    msg.sendToTarget();
                }

                @Override
                public void onSuccess(String ret, String cacheTime) {
                    ExpertInfoParser p = new ExpertInfoParser();
                    p.parse(ret);
                    Message msg = handler.obtainMessage();
                    if (p.getResultCode() == 1) {
                        expert = p.getExpert();
                        msg.what = messageBindInfo;
                    } else {
                        msg.what = messageInfoFailed;
                    }
                    msg.sendToTarget();
                }
            });
        }
    }

    private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

        @Override
        public void onRefresh() {
            // This activity holds no reviews data itself, so the reviews page is asked to reload
            // by broadcast before the info request is sent again.
            sendBroadcast(new Intent("UPDATE_EXPERT_REVIEWS"));
            loadExpertInfo();
        }

    };
    /**
     * Only the header's expert_back button finishes the activity; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.expert_back:
            finish();
            break;
        
        default:
            break;
        }
        
    }

    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case messageScrollRefresh:
                scrollView.setRefreshing();
                break;
            case messageBindInfo:
                scrollView.onRefreshComplete();
                bindExpertInfo();
                
                // After binding, the scroll view is pointed at the scrollable view of the page now
                // shown; any exception is swallowed and the content is left unchanged.
                int i = viewPager.getCurrentItem();
                try {
                    if (i == 0) {
                        scrollView.setContentView(summaryFragment.getScrollableView());
                    }else if(i == 1){
                        scrollView.setContentView(reviewsFragment.getScrollableView());
                    }
                } catch (Exception e) {
                }                 
                
                
                break;
            case messageInfoFailed:
                scrollView.onRefreshComplete();
                break;
            default:
                break;
            }
            
        }
        
    };
    /**
     * Sets the title, name, subtitle and avatar, then broadcasts the expert as the parcelable
     * "expert_summary" inside a Bundle stored under the extra "expert". The reviews tab text
     * changes only when reviewedCount is positive: with 12, it becomes R.string.expert_reviews
     * formatted with 12; with 0, it keeps its original title.
     */
    private void bindExpertInfo(){
        DebugLog.print(tag, "bindExpertInfo ");
        setTitleText(expert.getName());
        nameView.setText(expert.getName());
        thesisView.setText(expert.getTitle());
        ImageLoaderHolder.getInstance().displayImage(expert.getAvatarUrl(), avatarView, AnalyticsHelper.getAvatarOptions());
        Intent intent = new Intent("UPDATE_EXPERT_SUMMARY");
        Bundle bundle = new Bundle();
        bundle.putParcelable("expert_summary", expert);
        intent.putExtra("expert", bundle);
        sendBroadcast(intent);
        int reviewedCount = expert.getReviewedCount();
        DebugLog.print(tag, "bindExpertInfo reviewedCount:"+reviewedCount);
        if (reviewedCount > 0) {
            String tab = getString(R.string.expert_reviews, reviewedCount);
            tabView.updateTabText(tab);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            DebugLog.print(tag, "onPageScrollStateChanged arg0:"+state);
            
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }

        @Override
        public void onPageSelected(int position) {
            // Tab clicks go through setCurrentItem and land here too, so swipes and clicks both
            // highlight the tab and swap the scroll content on this one path.
            tabView.selectTab(position);
            try {
                if (position == 0) {
                    scrollView.setContentView(summaryFragment.getScrollableView());
                }else if(position == 1){
                    scrollView.setContentView(reviewsFragment.getScrollableView());
                }
            } catch (Exception e) {
            }            
        }
    };

    final class ExpertPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        final static int PAGE_SUMMARY = 0;
        final static int PAGE_REVIEWS = 1;

        public ExpertPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns null for any position other than 0 or 1; getCount() reports pageCount pages, so with
         * pageCount at 2 this is never reached.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
            case PAGE_SUMMARY:
                fragment = summaryFragment;
                break;
            case PAGE_REVIEWS:
                fragment = reviewsFragment;
                break;
            default:
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * FragmentPagerAdapter returns the fragment already registered for this position when
         * there is one and calls getItem otherwise; recording the returned item keeps the fields
         * on the fragment actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == PAGE_SUMMARY) {
                summaryFragment = (SummaryFragment) item;
            } else if (position == PAGE_REVIEWS) {
                reviewsFragment = (ReviewsFragment) item;
            }
            return item;
        }
    }

    /**
     * Only moves the pager; highlighting the tab and updating the scroll content follow in
     * onPageSelected.
     */
    private TabView.OnTabClickListener tabListener = new TabView.OnTabClickListener() {
        @Override
        public final void onTabClick(int index) {
            viewPager.setCurrentItem(index);
        }
    };

}
