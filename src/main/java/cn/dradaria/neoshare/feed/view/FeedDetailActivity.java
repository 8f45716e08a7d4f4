package cn.dradaria.neoshare.feed.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.data.FeedDetailSlideDataController;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed detail screen: a pager of {@link FeedDetailFragment}s. The launch intent names the feed
 * ("feed_id"); a list screen may add its source ("type"), the ids it shows ("swipe", a
 * {@link FeedBundles} bundle) and the start position ("feed_detail_swap_index"), and the next page
 * of ids is then fetched by {@link FeedDetailSlideDataController} as the user nears the end.
 */
public class FeedDetailActivity extends NeoBaseActivity {

    private static final String TAG = FeedDetailActivity.class.getSimpleName();

    private int initIndex = 0;

    private boolean paginated = false;

    private Bundle swipeBundle;

    private FeedDetailSlideDataController dataController;

    private final List<String> feedIds = new ArrayList<String>();

    private boolean noMorePages = false;

    private boolean fromSplash;

    private String action;

    private DetailPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        if (createInterrupt) {
            return;
        }
        setContentView(R.layout.feed_detail_activity);
        Intent intent = getIntent();
        action = intent.getAction();
        int feedType = intent.getIntExtra("type", 0);
        swipeBundle = intent.getBundleExtra("swipe");
        initIndex = intent.getIntExtra("feed_detail_swap_index", 0);
        fromSplash = intent.getBooleanExtra("from_splash", false);
        List<String> ids = FeedBundles.getFeedIds(swipeBundle);
        if (ids != null && ids.size() > 1) {
            feedIds.addAll(ids);
            paginated = true;
            dataController = new FeedDetailSlideDataController(feedType);
        } else {
            feedIds.add(intent.getStringExtra("feed_id"));
            initIndex = 0;
        }

        NeoViewPager viewPager = (NeoViewPager) findViewById(R.id.feed_detail_viewpager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (paginated && !noMorePages && feedIds.size() >= dataController.getPageSize()
                        && position >= feedIds.size() - 3) {
                    noMorePages = true;
                    loadNextPage();
                }
            }
        });
        adapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initIndex);
    }

    private void loadNextPage() {
        dataController.requestNextPage(swipeBundle, new FeedDetailSlideDataController.PageLoadCallback() {
            @Override
            public void onIdsLoaded(List<String> ids, int sourceType, Object... paramOfNextPageRequest) {
                if (isFinishing() || ids == null) {
                    return;
                }
                NeoLog.debug(TAG, "next page: " + ids.size());
                noMorePages = ids.size() < dataController.getPageSize();
                feedIds.addAll(ids);
                swipeBundle.putStringArrayList("feedIds", new ArrayList<String>(feedIds));
                if (paramOfNextPageRequest.length > 0 && paramOfNextPageRequest[0] instanceof Integer
                        && (Integer) paramOfNextPageRequest[0] != -1) {
                    swipeBundle.putInt("sinceId", (Integer) paramOfNextPageRequest[0]);
                } else if (paramOfNextPageRequest.length > 0 && paramOfNextPageRequest[0] instanceof String) {
                    swipeBundle.putString("sort_key", (String) paramOfNextPageRequest[0]);
                } else if (paramOfNextPageRequest.length > 0 && paramOfNextPageRequest[0] instanceof Long) {
                    swipeBundle.putLong("sinceIdLong", (Long) paramOfNextPageRequest[0]);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPageLoaded(List feeds, int sourceType) {
            }

            @Override
            public void onFailed() {
                if (isFinishing()) {
                    return;
                }
                noMorePages = false;
                ToastUtil.show(R.string.network_error);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if ("cn.dradaria.neoshare.start_FROM_THIRD".equals(action) || fromSplash) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
        }
        super.onBackPressed();
    }

    final class DetailPagerAdapter extends FragmentStatePagerAdapter {
        FeedDetailFragment currentFragment;

        DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FeedDetailFragment.newInstance(position, feedIds.get(position), getIntent());
        }

        @Override
        public int getCount() {
            return feedIds.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentFragment = (FeedDetailFragment) object;
            super.setPrimaryItem(container, position, object);
        }
    }
}
