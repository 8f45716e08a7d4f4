/*
 * Shows a user's photo posts in a paged list inside the profile page, using a FeedAdapter built in
 * mode 1. refresh stores the user id and requests the first page; onLoadMore either restarts from
 * the first page or asks for the page after the last item's id. Each response either replaces or
 * extends the adapter's items and then enables or ends further paging. The onScroll logic has the
 * same direction tracking as the timeline page and drives the ProfileFragment parent's header. The
 * pager adapter reaches this page only through addPhoto, refresh and scrollToTop.
 */
package cn.dradaria.neoshare.profile.center;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.photo.PhotoListRequest;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ProfilePostWaterfallFragment extends BaseScrollableFragment
        implements AbsListView.OnScrollListener, PullToRefreshListView.RefreshListener {
    private static final String TAG = "ProfilePostWaterfallFragment";
    private PullToRefreshListView listView;
    /**
     * Passed to the adapter at creation; onLoadMore reads it to decide whether anything has loaded
     * and to find the paging cursor.
     */
    private ArrayList<ContestPost> items = new ArrayList<>();
    private FeedAdapter<ContestPost> adapter;
    /**
     * Top offset of the first visible child seen at the previous onScroll call.
     */
    private int scrollTop;
    /**
     * Adapter position of the first visible row seen at the previous onScroll call.
     */
    private int firstVisible;
    private String userId;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view =
                inflater.inflate(R.layout.fragment_profile_waterfall_list, container, false);

        listView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_list);
        // Paging stays off until a reply of at least 18 posts enables PULL_FROM_END.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The application context is used here instead of the fragment's own context.
        adapter = new FeedAdapter<ContestPost>(XApplication.getContext(), items, 1);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Despite its name, this removes the post with the given id; Integer.valueOf throws
     * NumberFormatException when the id is not a decimal number.
     */
    public final void addPhoto(String feedId) {
        // A ContestPost is built from the parsed id only to be matched by adapter.removeItem.
        ContestPost item = new ContestPost(Integer.valueOf(feedId));
        // Before the view is created there is no adapter, and the call does nothing.
        if (adapter != null) {
            adapter.removeItem(item);
            adapter.notifyDataSetChanged();
        }
    }

    public final void scrollToTop() {
        // Unlike the timeline page, this guards against the list not being created yet.
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    public final void refresh(String userId) {
        // Stored first because requestPhotos reads the field when it sends the request.
        this.userId = userId;
        if (adapter != null) {
            adapter.setUserId(userId);
        }
        // A null cursor with REFRESH_GRID_FEED loads the first page and replaces the current
        // items.
        requestPhotos(null, "REFRESH_GRID_FEED");
    }

    /**
     * Sends the login token with the user id, the cursor and a page size of 18; requestType comes
     * back unchanged in onPostExecute.
     */
    private void requestPhotos(String feedId, String requestType) {
        String tokenId = LoginHelper.getToken(XApplication.getContext());
        AppLog.debug(TAG, "requestPhotos feedId = " + feedId + " mUserId:" + userId);
        CircleService service = CircleService.INSTANCE;
        XApplication.getContext();
        service.fetchPhotos(tokenId, userId, feedId, 18,
                requestType, new AsyncLoadTask() {
                    @Override
                    protected final Object doInBackground(String response) {
                        // Parses the response off the main thread; onPostExecute casts the result
                        // back to a list of posts.
                        PhotoListRequest req = new PhotoListRequest();
                        req.setResponse(response);
                        return req.execute();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected final void onPostExecute(Object object, String requestType) {
                        List<ContestPost> posts = (List<ContestPost>) object;
                        // No list view means the content view was never created, so the result is
                        // dropped.
                        if (listView == null) {
                            return;
                        }
                        // Called before the result is checked, so the loading indicator stops even
                        // when parsing fails.
                        listView.onRefreshComplete();
                        if (posts != null) {
                            final int length = posts.size();
                            if (length > 0) {
                                if ("REFRESH_GRID_FEED".equals(requestType)) {
                                    // Replaces the adapter's items with the new first page.
                                    adapter.setItems(posts);
                                } else if ("LOAD_MORE_GRID_FEED"
                                        .equals(requestType)) {
                                    // Appends a following page after the current items.
                                    adapter.appendItems(posts);
                                }
                                adapter.notifyDataSetChanged();
                                // With page size 18, a reply of 18 enables loading more, while a
                                // reply of 12 marks the end of data.
                                if (length >= 18) {
                                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                                } else {
                                    listView.setNoMoreData();
                                }
                            } else {
                                // An empty first page still replaces the items, so stale posts
                                // from an earlier user or refresh disappear.
                                if ("REFRESH_GRID_FEED".equals(requestType)) {
                                    adapter.setItems(posts);
                                    adapter.notifyDataSetChanged();
                                }

                                // An empty load-more reply leaves the items unchanged and only
                                // ends paging.
                                listView.setNoMoreData();
                            }
                        } else {
                            // A null parse result is handled as the end of data, not as an error.
                            listView.setNoMoreData();
                        }
                    }

                    @Override
                    protected final void onError() {
                        // Here the toast is not followed by finishLoadMore, unlike the timeline
                        // page.
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                        ToastUtil.showToast(R.string.network_error);
                    }
                });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Tells the parent profile page which way the list is being scrolled
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        View firstChild = view.getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        // Same first row with a larger top offset, such as -20 becoming -6, means scrolling toward
        // the top, so the header expands; an unchanged top only records the position.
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

        // Reached when the first index increases, or the index is the same and the top offset
        // fell: the list is moving down, so the header collapses.
        Fragment parentFrag = getParentFragment();
        if (parentFrag != null && parentFrag instanceof ProfileFragment) {
            ((ProfileFragment) parentFrag).collapseHeader();
        }
        // The position is saved on every path so each call compares with the one before it.
        this.scrollTop = top;
        this.firstVisible = firstVisibleItem;
    }

    /**
     * Expands the header only when the parent is a ProfileFragment; otherwise it does nothing.
     */
    private void updateParentScroll() {
        Fragment parentFrag = getParentFragment();
        if (parentFrag != null && parentFrag instanceof ProfileFragment) {
            ((ProfileFragment) parentFrag).expandHeader();
        }
    }

    @Override
    public final void onRefresh() {
    }

    @Override
    public final void onLoadMore() {
        AppLog.debug(TAG, "onLoadMore");
        // With nothing loaded yet, a load-more gesture starts over with a full refresh.
        if (items.isEmpty()) {
            requestPhotos(null, "REFRESH_GRID_FEED");
        } else {
            int position = items.size() - 1;
            // The last item's numeric feed id becomes the string cursor for the following page.
            requestPhotos("" + items.get(position).getFeedId(), "LOAD_MORE_GRID_FEED");
        }
    }

    @Override
    public final View getScrollableView() {
        return listView;
    }
}
