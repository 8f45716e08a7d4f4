/*
 * Shows one user's posts as a grid of image rows, filtered by a year and month picked from a
 * calendar list beside it. bindUser turns the user's published dates into calendar entries, picks
 * a default date and calls refreshByDate, which clears the grid and has loadPosts fetch page 1 in
 * pages of 18. onLoadMore fetches later pages for the same date. The fields selectedYear and
 * selectedMonth drive paging and the adapter's extras bundle, while scrollOffset decides when the
 * calendar hides and the back-to-top button appears. createContentView must run before bindUser
 * because bindUser uses calendarAdapter, and the listeners registered there are removed in
 * onDestroyView.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.helper.SwipeHelper;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.model.PublishedDate;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.greedolayout.GreedoLayoutManager;
import cn.dradaria.neoshare.view.greedolayout.GreedoRecyclerView;
import cn.dradaria.neoshare.view.greedolayout.adapter.GreedoAdapter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Besides the grid's own pull-to-load, SwipeHelper can push more posts or a scroll position in
 * through loadMore and scrollToPosition; the bottom-chat callback does nothing.
 */
public class ProfilePostWaterfallFragment extends BaseScrollableFragment implements
        SwipeHelper.FeedListener, GreedoRecyclerView.OnPullLoadMoreListener,
        GreedoRecyclerView.OnBottomChatVisibilityListener {

    private GreedoRecyclerView waterfallView;
    private CalendarAdapter calendarAdapter;
    private RecyclerView calendarRecycler;
    private GreedoAdapter<SimplePost> waterfallAdapter;
    /**
     * The date the grid currently shows; load-more pages and the extras bundle both read it, so it
     * must be set before any fetch.
     */
    private int selectedYear = 0;
    private int selectedMonth = 0;
    private List<CalendarEntry> calendarItems;
    private LoadingView loadingView;
    private ViewStub emptyStub;
    private TextView emptyHint;
    private String userId;
    private Bundle queryArgs;
    private TextView emptyPostTip;

    /**
     * Stays 0 when the calendar has fewer than two entries, in which case refreshes ask for year 0
     * and month 0.
     */
    private int defaultYear = 0;
    private int defaultMonth = 0;
    /**
     * Sum of vertical scroll deltas since the calendar was last shown; only showing the calendar
     * resets it.
     */
    private int scrollOffset = 0;
    private ImageView backToTopView;
    private View rootView;
    private SocialRepository repository;
    /**
     * Only deletion is acted on: the selection goes back to entries 0 and 1 and the default date
     * is reloaded, so the removed post leaves the grid.
     */
    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {
        @Override
        public void onFollowingFeedStored(Feed feed) {
        }

        @Override
        public void onCommentCountUpdated(String feedId, int action) {

        }

        @Override
        public void onFollowingFeedDeleted(Feed feed) {
            selectCalendarItems(0, 1);
            refreshByDate(defaultYear, defaultMonth);
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {

        }

        @Override
        public void onFavoriteUpdated(Feed feed) {

        }

        @Override
        public void onFeedCommentUpdated(Feed feed) {

        }

        @Override
        public void onUserFollowUpdated(User user) {

        }
    };

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container) {
        final View contentView = inflater.inflate(R.layout.profile_waterfall, container, false);
        loadingView = (LoadingView) contentView.findViewById(R.id.active_loading);
        emptyStub = (ViewStub) contentView.findViewById(R.id.empty_stub);
        emptyHint = (TextView) contentView.findViewById(R.id.empty_hint);
        waterfallView = (GreedoRecyclerView) contentView.findViewById(R.id.recyclerview);
        waterfallView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        waterfallView.setOnPullLoadMoreListener(this);
        waterfallView.setBottomChatVisibilityListener(this);
        waterfallView.setItemAnimator(null);
        waterfallAdapter = new GreedoAdapter<SimplePost>(
                XApplication.getContext(), 1, waterfallView);
        GreedoLayoutManager layoutManager = new GreedoLayoutManager(waterfallAdapter);
        layoutManager.setHasHeaderFooter(waterfallAdapter instanceof HeaderFooterAdapter ? true : false);
        // Rows are capped at three fifths of the screen width, e.g. 1080 px wide gives a 648 px
        // maximum row height.
        int itemMaxWidth = 3 * getResources().getDisplayMetrics().widthPixels / 5;
        layoutManager.setMaxRowHeight(itemMaxWidth);
        waterfallView.setLayoutManager(layoutManager);
        waterfallView.setAdapter(waterfallAdapter);

        final int touchSlop = ViewConfiguration.get(XApplication.getContext())
                .getScaledTouchSlop();
        waterfallView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Deltas add up across events, so many small moves still pass the slop in total;
                // scrolling up gives negative values, which is why the check uses the absolute
                // value.
                scrollOffset += dy;
                // hide the calendar once the list has moved further than a touch slop
                if (Math.abs(scrollOffset) > touchSlop) {
                    setCalendarVisible(false);
                }
            }
        });
        // The back-to-top button is visible only during a touch scroll while the calendar is
        // hidden; any other report hides it.
        waterfallView.setOnTouchScrollListener(new GreedoRecyclerView.OnTouchScrollListener() {
            @Override
            public void onTouchScroll(boolean isTouchScroll) {
                NeoLog.debug("ldd", "isTouchScroll==" + isTouchScroll);
                if (isTouchScroll && calendarRecycler != null
                        && calendarRecycler.getVisibility() == View.INVISIBLE) {
                    backToTopView.setVisibility(View.VISIBLE);
                } else {
                    backToTopView.setVisibility(View.INVISIBLE);
                }
            }
        });

        calendarRecycler = (RecyclerView) contentView.findViewById(R.id.calendar_recycler);
        calendarAdapter = new CalendarAdapter();
        calendarRecycler.setAdapter(calendarAdapter);
        calendarRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));

        backToTopView = (ImageView) contentView.findViewById(R.id.back_to_top);
        // This does not just scroll: it resets the calendar selection and reloads the default
        // date, and refreshByDate also scrolls to position 0.
        backToTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ProfilePostWaterfallFragment.class);
                selectCalendarItems(0, 1);
                refreshByDate(defaultYear, defaultMonth);
            }
        });

        waterfallView.setItemAnimator(null);
        repository = new SocialRepository();
        rootView = contentView;
        // Key 1 matches the unregister(1) call in onDestroyView.
        SwipeHelper.INSTANCE.register(1, ProfilePostWaterfallFragment.this);
        FeedManager.INSTANCE.registerFeedUpdateListener(feedUpdateListener);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SwipeHelper.INSTANCE.unregister(1);
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedUpdateListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Turns the id into a SimplePost and asks the adapter to remove the item that matches it.
     * Integer.valueOf throws NumberFormatException for an id that is not numeric.
     */
    public void addPost(String postId) {
        SimplePost post = new SimplePost(Integer.valueOf(postId));
        if (waterfallAdapter != null) {
            waterfallAdapter.removeItem(post);
        }
    }

    public void scrollToTop() {
        if (waterfallView != null) {
            waterfallView.scrollToPosition(0);
        }
    }

    /**
     * Needs createContentView to have run, since calendarAdapter is used directly. A user with
     * zero or fewer pictures gets the empty view and no fetch at all.
     */
    public void bindUser(User activeUser) {
        userId = activeUser.getUserId();
        calendarItems = CalendarEntry.buildEntries(activeUser.getCircleList());
        calendarAdapter.notifyDataSetChanged();

        // the first entry is the latest year, the second its latest month
        if (calendarItems != null && calendarItems.size() > 1) {
            defaultYear = calendarItems.get(0).year;
            defaultMonth = calendarItems.get(1).month;
        }

        if (activeUser.getPictures() <= 0) {
            updateEmptyView(activeUser);
        } else {
            selectCalendarItems(0, 1);
            refreshByDate(defaultYear, defaultMonth);
        }
    }

    /**
     * Runs right after the grid is cleared, so the count is 0: it hides both empty messages and
     * shows the loading spinner until the fetch answers.
     */
    private void showEmptyIfNoItems() {
        if (waterfallAdapter.getItemCount() == 0) {
            if (null != emptyPostTip) {
                emptyPostTip.setVisibility(View.INVISIBLE);
            }
            emptyHint.setVisibility(View.GONE);
            loadingView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadingView.isLoading()) {
            loadingView.hideLoading();
        }
    }

    /**
     * Fetches one page of 18 posts for the given date. The action string decides whether the
     * result replaces the grid or is appended, and any other value is ignored.
     */
    private void loadPosts(int year, int month, int page, final String action) {
        repository.fetchPosts(AccountPrefs.getAppTokenId(XApplication.getContext()), userId, year,
                month, page, 18, new DataCallback() {

                    @Override
                    public void onSuccess(Object object) {
                        onPostsLoaded((List<SimplePost>) object);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // On failure the footer offers a network error and a toast is shown; the
                        // items already in the grid are kept.
                        waterfallAdapter.showFooterNetworkError();
                        ToastUtil.showToast(R.string.network_error);
                        hideLoading();
                    }

                    public void onPostsLoaded(List<SimplePost> posts) {
                        hideLoading();

                        if ("REFRESH_GRID_FEED".equals(action)) {
                            updateLoadState(posts);
                            // On a refresh the whole list is replaced. Posts whose share total is
                            // above 0 are then copied into Feed objects, carrying that total as
                            // the top flag plus the comment total, and handed to
                            // CommonUtils.updateToTopStatus. A null list skips that step.
                            waterfallAdapter.setItems(posts, 18);
                            if (null != posts) {
                                List<Feed> items = new ArrayList<Feed>(2);
                                for (SimplePost post : posts) {
                                    if (post.getShareTotal() > 0) {
                                        Feed feed = new Feed();
                                        feed.setId(String.valueOf(post.getPostId()));
                                        feed.setIsTop(post.getShareTotal());
                                        feed.setCommentTotal(post.getCommentTotal());
                                        items.add(feed);
                                    }
                                }
                                CommonUtils.updateToTopStatus(items);
                            }
                            // Runs only after a refresh, so the extras follow the newly selected
                            // date.
                            updateFeedArgs();
                        } else if ("LOAD_MORE_GRID_FEED".equals(action)) {
                            updateLoadState(posts);
                            waterfallAdapter.addItems(posts, 18);
                        }
                    }
                });
    }

    /**
     * A short page means the last page: 12 posts shows the end footer, while exactly 18 hides the
     * footer because another page may follow. A null list also hides it.
     */
    private void updateLoadState(List<SimplePost> posts) {
        if (null != posts) {
            if (posts.size() < 18) {
                waterfallAdapter.showFooterTheEnd();
            } else {
                waterfallAdapter.hideFooter();
            }
        } else {
            waterfallAdapter.hideFooter();
        }
    }

    /**
     * The date is stored first so that later load-more calls and the extras use it. The clear
     * comes before showEmptyIfNoItems so the spinner appears, and page 1 is fetched last.
     */
    private void refreshByDate(final int year, final int month) {
        this.selectedYear = year;
        this.selectedMonth = month;
        scrollToTop();
        waterfallAdapter.clearItems();
        showEmptyIfNoItems();
        loadPosts(selectedYear, selectedMonth, 1, "REFRESH_GRID_FEED");
    }

    /**
     * With an empty grid there is nothing to page from, so it restarts at the default date.
     * Otherwise the next page number comes from the current data size and the page size of 18.
     */
    @Override
    public void onLoadMore() {
        NeoLog.debug("ProfilePostWaterfallFragment", "onLoadMore");
        waterfallAdapter.showFooterLoading();
        if (waterfallAdapter.isEmpty()) {
            // refreshing the whole timeline
            selectCalendarItems(0, 1);
            refreshByDate(defaultYear, defaultMonth);
        } else {
            int page = CommonUtils.calcPageCount(waterfallAdapter.getDataSize(), 18);
            loadPosts(selectedYear, selectedMonth, page, "LOAD_MORE_GRID_FEED");
        }
    }

    @Override
    public void onBottomChatVisibilityChanged(boolean visible) {

    }

    /**
     * Marks exactly the two given indices as selected and clears all others. An index that is out
     * of range, such as -1, simply selects nothing.
     */
    private void selectCalendarItems(int yearIndex, int monthIndex) {
        if (calendarItems != null) {
            for (int i = 0; i < calendarItems.size(); i++) {
                if (i == yearIndex || i == monthIndex) {
                    calendarItems.get(i).selected = true;
                } else {
                    calendarItems.get(i).selected = false;
                }
            }
            if (calendarAdapter != null) {
                calendarAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Walks backward from a month entry to the nearest year header. With entries [Y header, 3, 1,
     * Y-1 header, 12], index 4 checks 4 and then 3 and returns 3. It returns -1 if no header is
     * found.
     */
    private int findYearHeaderIndex(int monthIndex) {
        int yearIndex = -1;
        if (monthIndex >= 0 && monthIndex <= calendarItems.size()) {
            for (int i = monthIndex; i >= 0; i--) {
                if (calendarItems.get(i).type == CalendarEntry.TYPE_YEAR) {
                    yearIndex = i;
                    break;
                }
            }
        }
        return yearIndex;
    }

    /**
     * One flat list in which each year header is followed by that year's month entries. Year rows
     * carry month 0, and the no-argument constructor leaves type at -1.
     */
    private static class CalendarEntry {
        public static final int TYPE_YEAR = 0;
        public static final int TYPE_MONTH = 1;

        public CalendarEntry() {
            super();

        }

        public CalendarEntry(int year, int month, int type) {
            this.year = year;
            this.month = month;
            this.type = type;
        }

        boolean selected;
        int year;
        int month;
        int type = -1;

        /**
         * A null input gives null, which getItemCount treats as 0 rows. For a year Y whose months
         * string is [3,1] the result is Y header, month 3, month 1. If parsing fails, the header
         * and any months already added stay, and the error is only printed.
         */
        static List<CalendarEntry> buildEntries(List<PublishedDate> circles) {
            if (circles == null) {
                return null;
            }
            List<CalendarEntry> entries = new ArrayList<CalendarEntry>();
            for (PublishedDate circle : circles) {
                int year = circle.getYear();
                entries.add(new CalendarEntry(year, 0, TYPE_YEAR));

                try {
                    JSONArray months = new JSONArray(circle.getMonths());
                    for (int i = 0; i < months.length(); i++) {
                        entries.add(new CalendarEntry(year, months.getInt(i), TYPE_MONTH));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return entries;
        }
    }

    /**
     * Year rows are labels, and month rows are clickable and carry their list position as the view
     * tag.
     */
    @Instrumented
    private class CalendarAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        public CalendarItemHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.profile_calendar_recycler_item, null);
            return new CalendarItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCalendarItem((CalendarItemHolder) holder, position);
        }

        public void bindCalendarItem(CalendarItemHolder holder, int position) {
            int type = calendarItems.get(position).type;
            CalendarEntry entry = calendarItems.get(position);
            if (type == CalendarEntry.TYPE_YEAR) {
                if (entry.selected) {
                    holder.title.setTextColor(XApplication.getXResource().getColor(R.color.white));
                } else {
                    holder.title.setTextColor(XApplication.getXResource().getColor(R.color.a5a5a5));
                }

                holder.title.setText(getString(R.string.profile_calendar_year, entry.year));
                holder.title.setTextSize(14.0f);
                // Clearing the listener matters because a recycled holder last bound as a month
                // row would otherwise still react to clicks.
                holder.itemView.setOnClickListener(null);
            } else { // month
                if (entry.selected) {
                    holder.title.setTextColor(XApplication.getXResource().getColor(R.color.white));
                    // A selected month is enlarged to 17 and the others are 14; year rows are
                    // always 14 and only change colour.
                    holder.title.setTextSize(17.0f);
                } else {
                    holder.title.setTextColor(XApplication.getXResource().getColor(R.color.a5a5a5));
                    holder.title.setTextSize(14.0f);
                }

                holder.title.setText(getString(R.string.profile_calendar_month, entry.month));
                holder.itemView.setOnClickListener(this);
                holder.itemView.setTag(Integer.valueOf(position));
            }
        }

        @Override
        public int getItemCount() {
            return calendarItems == null ? 0 : calendarItems.size();
        }

        /**
         * Reads the position back from the tag, selects that month together with its year header,
         * and reloads the grid for that entry's year and month.
         */
        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, ProfilePostWaterfallFragment.class);
            if (v.getTag() != null) {
                int selectedIndex = (Integer) v.getTag();
                int yearPos = findYearHeaderIndex(selectedIndex);
                selectCalendarItems(yearPos, selectedIndex);
                refreshByDate(calendarItems.get(selectedIndex).year, calendarItems.get(selectedIndex).month);
            }
        }
    }

    private static class CalendarItemHolder extends RecyclerView.ViewHolder {
        TextView title;

        public CalendarItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.content);
        }
    }

    /**
     * Calendar and back-to-top button are always set opposite to each other. Showing the calendar
     * resets scrollOffset so the hide threshold counts from zero again, and calls that would not
     * change the state do nothing.
     */
    public void setCalendarVisible(boolean visible) {
        if (visible) {
            if (calendarRecycler.getVisibility() == View.INVISIBLE) {
                calendarRecycler.setVisibility(View.VISIBLE);
                backToTopView.setVisibility(View.INVISIBLE);
                scrollOffset = 0;
            }
        } else {
            if (calendarRecycler.getVisibility() == View.VISIBLE) {
                calendarRecycler.setVisibility(View.INVISIBLE);
                backToTopView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The same switch as setCalendarVisible, but flipping the current state instead of setting a
     * given one.
     */
    public void toggleCalendar() {
        if (calendarRecycler.getVisibility() == View.INVISIBLE) {
            calendarRecycler.setVisibility(View.VISIBLE);
            backToTopView.setVisibility(View.INVISIBLE);
            scrollOffset = 0;
        } else {
            calendarRecycler.setVisibility(View.INVISIBLE);
            backToTopView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bundle is created once with userId and type 1; after that only year and month are
     * overwritten on each refresh before it is handed to the adapter.
     */
    private void updateFeedArgs() {
        if (null == queryArgs) {
            queryArgs = new Bundle();
            queryArgs.putString("userId", userId);
            queryArgs.putInt("type", 1);
        }
        queryArgs.putInt("year", selectedYear);
        queryArgs.putInt("month", selectedMonth);
        if (null != waterfallAdapter) {
            waterfallAdapter.setExtras(queryArgs);
        }
    }

    @Override
    public View getScrollableView() {
        return waterfallView;
    }

    /**
     * Inside a ProfileFragment hosted by FragmentTabsActivity, the stub is inflated to show the
     * signed-in user's empty tip; anywhere else the plain hint is used. bindUser calls this only
     * when pictures is 0 or less.
     */
    private void updateEmptyView(User user) {
        Fragment parentFragment = getParentFragment();
        if (null != parentFragment && parentFragment instanceof ProfileFragment
                && null != parentFragment.getActivity()
                && parentFragment.getActivity() instanceof FragmentTabsActivity) {
            emptyHint.setVisibility(View.GONE);
            if (user.getPictures() <= 0) {
                emptyStub.setVisibility(View.VISIBLE);
                emptyPostTip = (TextView) rootView
                        .findViewById(R.id.login_user_empty_post_tip);
                if (null != emptyPostTip)
                    emptyPostTip.setVisibility(View.VISIBLE);
            } else {
                if (null != emptyPostTip) {
                    emptyPostTip.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (user.getPictures() <= 0)
                emptyHint.setVisibility(View.VISIBLE);
            else {
                emptyHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts supplied through SwipeHelper are appended like a load-more page, with the same
     * end-of-list footer rule.
     */
    @Override
    public void loadMore(List posts) {
        NeoLog.debug("ProfilePostWaterfallFragment", "notifyMoreLoaded");
        updateLoadState(posts);
        waterfallAdapter.addItems(posts, 18);
    }

    @Override
    public void scrollToPosition(int position) {
        NeoLog.debug("ProfilePostWaterfallFragment", "notifyPositionChanged position: " + position);
        waterfallView.scrollToPosition(position);
    }
}
