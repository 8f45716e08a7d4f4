/*
 * Shows a user's own posts as a paged, timeline-style list inside the profile page. The owner
 * calls refresh with a user id to load the first page, and onLoadMore then asks for further pages
 * keyed on the id of the last loaded feed. Both kinds of response arrive in the same callback,
 * which either replaces or extends the shared feeds list and then enables or ends further paging.
 * The scroll listener compares each scroll position with the previous one and tells a
 * ProfileFragment parent to expand or collapse its header.
 */
package cn.dradaria.neoshare.profile.center;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.profile.TimelineFeedAdapter;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.feed.FeedListRequest;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ProfilePostTimelineFragment extends BaseScrollableFragment
        implements AbsListView.OnScrollListener, PullToRefreshListView.RefreshListener {
    /**
     * The cast in createContentView requires the layout's pull_to_refresh_list view to be a
     * TimeLinePullToRefreshListView, which draws the vertical timeline line.
     */
    private TimeLinePullToRefreshListView listView;
    /**
     * Given to the adapter when it is created; the code changes this list in place and then calls
     * notifyDataSetChanged so the rows follow.
     */
    private ArrayList<Feed> feeds = new ArrayList<Feed>();
    private TimelineFeedAdapter adapter;
    /**
     * Top offset of the first visible child at the last onScroll call, used to detect the scroll
     * direction.
     */
    private int scrollTop;
    /**
     * Adapter position of the first visible row at the last onScroll call.
     */
    private int firstVisible;
    private String userId;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_timeline_list, container, false);
        listView = (TimeLinePullToRefreshListView) view.findViewById(R.id.pull_to_refresh_list);
        adapter = new TimelineFeedAdapter(getContext(), feeds);
        listView.setAdapter(adapter);

        // Both pull gestures stay off until a first full page arrives and switches the list to
        // PULL_FROM_END.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return view;
    }

    /**
     * Removes the first element equal to a Feed built from the id, so a match depends on how Feed
     * defines equality; if nothing matches, the list is unchanged.
     */
    public final void removeFeed(String feedId) {
        Feed feed = new Feed(feedId);
        feeds.remove(feed);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void scrollToTop() {
        // Called before the view exists, listView is still null and this throws.
        listView.setSelection(0);
    }

    /**
     * The id is stored before the request because requestFeeds reads the field, not a parameter.
     */
    public final void refresh(String userId) {
        this.userId = userId;
        if (adapter != null) {
            adapter.setUserId(userId);
        }
        // A null feed id asks for the first page; the "new" type makes the callback replace the
        // current list.
        requestFeeds(null, "request_timeline_feed_new");
    }

    /**
     * Requests up to 8 feeds after feedId for userId; requestType is passed back unchanged to
     * onPostExecute, which uses it to choose between replacing and appending.
     */
    private void requestFeeds(String feedId, String requestType) {
        CircleService service = CircleService.INSTANCE;
        XApplication.getContext();
        service.fetchFeeds(userId, feedId, 8, requestType,
                new AsyncLoadTask() {

                    @Override
                    protected final Object doInBackground(String response) {
                        // Parses the raw response on the background side; the result reaches
                        // onPostExecute as an untyped Object.
                        FeedListRequest req = new FeedListRequest(Feed.Category.USER.name());
                        req.setResponse(response);
                        return req.execute();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected final void onPostExecute(Object object, String requestType) {
                        // This local shadows the field, so the field is reached through
                        // ProfilePostTimelineFragment.this below.
                        List<Feed> feeds = (List<Feed>) object;
                        // A null listView means the content view was never created, so there is
                        // nothing to update.
                        if (listView == null) {
                            return;
                        }
                        // Ends any running pull or load-more animation before the result is
                        // checked, so it also stops when parsing gave null.
                        listView.onRefreshComplete();
                        if (null == feeds) {
                            return;
                        }

                        if ("request_timeline_feed_new".equals(requestType)) {
                            ProfilePostTimelineFragment.this.feeds.clear();
                            ProfilePostTimelineFragment.this.feeds.addAll(feeds);
                            // With a page size of 8, a reply of 5 feeds marks the end of data,
                            // while a reply of 8 turns on PULL_FROM_END so onLoadMore can fetch
                            // more.
                            if (feeds.size() < 8) {
                                listView.setNoMoreData();
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            }
                        } else if ("request_timeline_feed_loadmore"
                                .equals(requestType)) {
                            // Appends after the existing rows; the end-of-data check follows the
                            // same 8-item rule as a fresh load.
                            ProfilePostTimelineFragment.this.feeds.addAll(feeds);
                            if (feeds.size() < 8) {
                                listView.setNoMoreData();
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            }
                        }
                        // Runs for any request type; an unknown type only redraws the unchanged
                        // list.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    protected final void onError() {
                        if (listView == null) {
                            return;
                        }
                        listView.onRefreshComplete();
                        // The toast is still shown when listView is null.
                        ToastUtil.showToast(R.string.detail_network_error);
                        // Resets the load-more state so the user can try loading again.
                        listView.finishLoadMore();
                    }
                });
    }

    @Override
    public final void onRefresh() {
    }

    @Override
    public final void onLoadMore() {
        // The last index is -1 when the list is empty, so no request is sent until a first page
        // has loaded.
        int lastId = feeds.size() - 1;
        if (lastId != -1) {
            // The last feed's id is the paging cursor; the service is expected to return the feeds
            // that follow it.
            requestFeeds(feeds.get(lastId).getFeedId(),
                    "request_timeline_feed_loadmore");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Tells the parent profile page which way the list is being scrolled
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // The first child's top is 0 or negative as it scrolls off; with no children, 0 is used.
        View firstChild = view.getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        // Same first row with a larger top, such as -10 becoming -4, means moving toward the list
        // start, so the header expands; an equal top only records the state.
        if (firstVisibleItem == firstVisible) {
            if (top > scrollTop) {
                updateParentScroll();
                scrollTop = top;
                firstVisible = firstVisibleItem;
                return;
            }
            if (top >= scrollTop) {
                scrollTop = top;
                firstVisible = firstVisibleItem;
                return;
            }
        } else if (firstVisibleItem < firstVisible) {
            updateParentScroll();
            this.scrollTop = top;
            this.firstVisible = firstVisibleItem;
            return;
        }

        // Reached when the first index grows, or the index is the same and top shrank, for example
        // -4 to -10: the list is scrolling down, so the header collapses.
        Fragment parentFrag = getParentFragment();
        if (parentFrag != null && parentFrag instanceof ProfileFragment) {
            ((ProfileFragment) parentFrag).collapseHeader();
        }
        // Both values must be saved on every path, or the next comparison would use a stale
        // position.
        this.scrollTop = top;
        this.firstVisible = firstVisibleItem;
    }

    /**
     * Expands the parent's header only when the fragment is nested in a ProfileFragment; otherwise
     * it does nothing.
     */
    private void updateParentScroll() {
        Fragment parentFrag = getParentFragment();
        if (parentFrag != null && parentFrag instanceof ProfileFragment) {
            ((ProfileFragment) parentFrag).expandHeader();
        }
    }

    /**
     * Returns null before createContentView has run.
     */
    @Override
    public final View getScrollableView() {
        return listView;
    }
}
