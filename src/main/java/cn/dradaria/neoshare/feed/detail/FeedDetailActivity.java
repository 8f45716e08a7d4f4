/*
 * Shows feed items as a horizontally swipeable pager of FeedDetailFragment pages, one per feed id,
 * starting at the index given in the intent. Guest users get their views only after CircleService
 * reports success through a listener. Other users have them built right away in onCreate. When the
 * feed type supports paging and the swipe bundle carries more than one id, the activity asks
 * FeedPageLoader for more ids as the user nears the end. The new ids are appended and written back
 * into the swipe bundle. The adapter remembers the primary fragment, and touch-down, "more", back
 * and title double-click events are forwarded to that fragment.
 */
package cn.dradaria.neoshare.feed.detail;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.contest.ContestServiceListener;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.view.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedDetailActivity extends NeoBaseActivity {

    private int initIndex = 0;

    /**
     * True only when the feed type allows paging and the swipe bundle held more than one id. It
     * gates whether FeedPageLoader exists at all.
     */
    private boolean paginated = false;

    private String feedId;

    private NeoViewPager viewPager;

    DetailPagerAdapter adapter;

    private int feedType = 0;

    Bundle swipeBundle;

    FeedPageLoader feedPageLoader;

    List<String> feedIds;

    /**
     * Doubles as an in-flight guard. It is set to true before a load starts, stays true when the
     * last page came back short, and is reset to false on failure so a later swipe can retry.
     */
    boolean noMorePages = false;

    private String action;

    private boolean fromSplash;

    /**
     * Set in onDestroy and read by the guest listener, which may call back after the activity is
     * gone.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        // Guests must wait for CircleService before the layout is built. Until onSuccess arrives,
        // the screen has no content view.
        if (LoginHelper.isGuest(this)) {
            CircleService.INSTANCE.addServiceListener(createGuestListener(this));
        } else {
            initViews();
        }
    }

    /**
     * The listener holds the activity only weakly, so the service keeping the listener does not
     * keep a closed activity alive. It builds the views only while the activity is still alive and
     * not finishing.
     */
    private static ContestServiceListener createGuestListener(FeedDetailActivity activity) {
        final WeakReference<FeedDetailActivity> ref = new WeakReference<FeedDetailActivity>(activity);
        return new ContestServiceListener() {

            @Override
            public void onSuccess() {
                FeedDetailActivity a = ref.get();
                if (a != null && !a.isFinishing() && !a.destroyed) {
                    a.initViews();
                }
            }

            @Override
            public void onError() {
            }
        };
    }

    final void initViews() {
        setContentView(R.layout.feed_detail_activity);
        Intent intent = getIntent();
        action = intent.getAction();
        feedType = intent.getIntExtra("type", 0);
        // The "type" extra decides paging. Missing extras leave type 0, index 0 and no feed id.
        paginated = FeedTypeHelper.supportsPaging(feedType);
        swipeBundle = intent.getBundleExtra("swipe");
        initIndex = intent.getIntExtra("feed_detail_swap_index", 0);
        feedId = intent.getStringExtra("feed_id");
        fromSplash = intent.getBooleanExtra("from_splash",false);
        AppLog.e("", "debug FeedDetailActivity  mInitIndex = " + initIndex);
        feedIds = new ArrayList<String>();
        if (paginated) {
            List<String> strings = FeedBundleFactory.getFeedIds(swipeBundle);
            // With fewer than two ids in the bundle, paging is dropped and the single feedId is
            // shown at index 0. For example, a bundle of five ids with swap index 3 opens on the
            // fourth id, while a bundle of one id always shows feedId alone.
            if (strings != null && strings.size() > 1) {
                feedIds.addAll(strings);
            } else {
                feedIds.add(feedId);
                paginated = false;
                initIndex = 0;
            }
        } else {
            feedIds.add(feedId);
            initIndex = 0;
        }
        if (paginated) {
            feedPageLoader = new FeedPageLoader(feedType);
        }
        showBackView();
        setTitleText(R.string.str_photo_detail);
        showMoreView();
        viewPager = (NeoViewPager) findViewById(R.id.feed_detail_viewpager);
        // Keeps one page on each side alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {
                AppLog.e("", "debug onPageScrollStateChanged  i = " + i);
                // State 1 is the ViewPager dragging state. The current page's comment editor is
                // hidden as soon as a swipe begins.
                if (i == 1 && adapter != null && adapter.currentFragment != null) {
                    adapter.currentFragment.hideCommentEditor();
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                AppLog.e("", "debug onPageSelected  i = " + i);

                // Fetches more only when the list is at least one full page and has more than two
                // ids, the user has landed within the last three positions, and no load is pending
                // or finished. For example, with 20 ids and a page size of 20, selecting index 17
                // triggers a load.
                if (feedPageLoader != null && feedIds.size() >= feedPageLoader.getPageSize()
                        && feedIds.size() > 2 && i >= feedIds.size() - 3 && !noMorePages) {
                    noMorePages = true;
                    loadNextPage();
                }

            }
        });
        adapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initIndex);
    }

    @Override
    protected void onMoreClick() {
        UmengEventTracker.DetailMoreEvents.detailMore();
        // Guests are prompted to log in instead of getting the fragment's "more" menu.
        if (LoginHelper.isGuest(this)) {
            CommonUtils.promptLogin(this);
        } else if (adapter != null && adapter.currentFragment != null) {
            adapter.currentFragment.onMoreClick(findViewById(R.id.more1_layout));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (!createInterrupt) {
            AppLog.verbose("jdoe", "feeddetail ondestroy");//$NON-NLS-1$
        }
        super.onDestroy();
    }

    // 判断是子View需处理touch down消息
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down may be claimed by the current fragment, which checks it against the raw
        // screen Y. If the fragment declines, ACTION_DOWN falls through to the normal dispatch
        // like every other action.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (adapter != null && adapter.currentFragment != null) {
                    float y = ev.getRawY();
                    if (adapter.currentFragment.onTouchDown(y)) {
                        return true;
                    }
                }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * called when double click title
     */
    @Override
    protected void onTitleDoubleClick() {
        // A double-click on the title only goes to the current fragment's finishRefresh.
        if (adapter != null && adapter.currentFragment != null) {
            adapter.currentFragment.finishRefresh();

        }
    }

    @Override
    public void onBackPressed() {
        // The current fragment gets its back handling first. Then entry points with nothing
        // underneath them open a home screen: third-party launches always go to the main tabs, and
        // splash launches go to the main tabs or the login screen depending on login state.
        if (adapter != null && adapter.currentFragment != null) {
            adapter.currentFragment.handleBackPressed();
        }
        if ("cn.dradaria.neoshare.start_FROM_THIRD".equals(action)) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
        } else if (fromSplash) {
            if (LoginHelper.isLoggedIn(this)) {
                startActivity(new Intent(this, FragmentTabsActivity.class));
            } else {
                startActivity(new Intent(this, NubiaLoginActivity.class));
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 32973 are handled. They go to LoginManager,
        // and also to the share helper's SSO handler when one exists.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 32973:
                    LoginManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                    if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getSsoHandler() != null) {
                        ShareHelper.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void loadNextPage() {
        // Does nothing unless paging is active; the loader is passed the swipe bundle that earlier
        // successes updated.
        if (paginated && feedPageLoader != null) {
            feedPageLoader.loadNextPage(swipeBundle, new FeedPageLoader.PageLoadCallback() {

                @Override
                public void onSuccess(List<String> data, int sinceId) {
                    // Results that arrive after the activity finishes or was interrupted, or that
                    // carry no data, are dropped without changing state.
                    if (isFinishing()
                            || FeedDetailActivity.this.createInterrupt
                            || data == null
                            || adapter == null || feedPageLoader == null) {
                        return;
                    }
                    AppLog.e("", "debug loadNextPage  onSuccess  i = " + data.size());
                    // A short page means the end was reached. For example, 12 ids against a page
                    // size of 20 keeps noMorePages true and stops further loads, while a full 20
                    // re-enables them.
                    if (data.size() < feedPageLoader.getPageSize()) {
                        noMorePages = true;
                    } else {
                        noMorePages = false;
                    }
                    feedIds.addAll(data);
                    // The cast holds because feedIds is always created as an ArrayList in
                    // initViews. A sinceId of -1 leaves the stored value unchanged.
                    swipeBundle.putStringArrayList("feedIds", (ArrayList<String>) feedIds);
                    if (sinceId != -1) {
                        swipeBundle.putInt("sinceId", sinceId);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed() {
                    if (isFinishing()) {
                        return;
                    }
                    AppLog.e("", "debug loadNextPage  onFailed");
                    noMorePages = false;
                    ToastUtil.show(R.string.network_error);
                }
            });
        }
    }

    /**
     * Pages are built on demand from feedIds. Each fragment gets its position, its id and the
     * activity's launching intent.
     */
    final class DetailPagerAdapter extends FragmentStatePagerAdapter {
        public FeedDetailFragment currentFragment;

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            AppLog.e("", "debug FeedDetailActivity  getItem  i = " + i);
            return FeedDetailFragment.newInstance(i, feedIds.get(i),
                    getIntent());
        }

        @Override
        public int getCount() {
            // Reports zero pages until initViews has created the id list, which matters while a
            // guest is still waiting.
            return feedIds == null ? 0 : feedIds.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged, such as after a page of ids is
            // appended, discard and rebuild the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the primary page as the target for the activity's forwarded events; it
            // changes as the user swipes.
            currentFragment = (FeedDetailFragment) object;
            super.setPrimaryItem(container, position, object);
        }
    }

}
