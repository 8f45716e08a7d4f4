/*
 * Shows a paged, pull-to-refresh list of the users tied to a feed id taken from the launching
 * intent, and opens a user's profile when a row is tapped. onCreate wires up the list, adapter and
 * loading view, then loads page 1. The refresh listener either reloads page 1 or derives the next
 * page from the adapter count. requestFavorites replaces any earlier request, and its callback
 * merges results into the shared users list, sets the list's pull mode and notifies the adapter.
 * The lifecycle overrides report to ActivityInfo tracing.
 */
package cn.dradaria.neoshare.feed.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.adapter.FollowUserAdapter;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.photo.PhotoUserListRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class FavoritesListActivity extends AbstractActivity {
    private PullToRefreshListView listView;
    private FollowUserAdapter adapter;
    /**
     * The request callbacks add to and clear this list in place, then call notifyDataSetChanged on
     * the adapter built from it.
     */
    private List<User> users = new ArrayList<User>();
    private LoadingView loadingView;
    private String feedId;
    /**
     * Keeps the latest request so the next call to requestFavorites can cancel it before replacing
     * it.
     */
    private PhotoUserListRequest request;
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner appears only when there are no rows, so a refresh over loaded rows
            // leaves them visible.
            if (adapter.getCount() == 0) {
                loadingView.showLoading();
            }
            loadFirstPage();
        }

        @Override
        public void onLoadMore() {
            // The next page index is derived from the number of rows already in the adapter, with
            // the fixed page size of 18.
            int pageIndex = CommonUtils
                    .calcPageCount(adapter.getCount(), 18);
            requestFavorites(feedId, pageIndex,
                    18);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This trace call and the matching end call at the bottom bracket all of onCreate's setup.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_list);
        showBackView();
        setTitleText(R.string.all_favorite);
        this.listView = (PullToRefreshListView) findViewById(R.id.list_like);
        this.listView.setOnRefreshListener(refreshListener);
        adapter = new FollowUserAdapter(FavoritesListActivity.this, users);
        listView.setAdapter(adapter);

        // get feed id from intent
        Intent intent = getIntent();
        feedId = intent.getStringExtra("feed_id");
        loadingView = (LoadingView) findViewById(R.id.favor_loading);
        this.listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        CrashTrail
                                .getInstance().onItemClickEnter(view, position,
                                FavoritesListActivity.class);
                        // The click position counts header views, so they are subtracted first.
                        // For example, with one header, position 1 maps to users index 0. A header
                        // or out-of-range tap then returns early.
                        int index = position
                                - listView
                                .getHeaderViewsCount();
                        if (index < 0 || users == null
                                || index > users.size() - 1)
                            return;

                        String feedOwnerId = users.get(index).getUserId();
                        if (feedOwnerId != null) {
                            Intent intent = new Intent();
                            // The profile screen receives identity type 0 and the tapped user's id
                            // as the identity value.
                            intent.putExtra(
                                    "profile_identity_type",
                                    0);
                            intent.putExtra(
                                    "profile_identity_value",
                                    feedOwnerId);
                            intent.setClass(FavoritesListActivity.this,
                                    ProfileInfoFragmentActivity.class);
                            startActivity(intent);
                        }
                    }
                });
        loadingView.showLoading();
        // Pulling stays disabled until the first response arrives, and the callbacks then pick the
        // mode.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        loadFirstPage();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void addUsers(List<User> result) {
        // A user already in the list, by equals, is skipped, so overlapping pages don't add
        // duplicate rows.
        for (User user : result) {
            if (!users.contains(user))
                users.add(user);
        }
    }

    private void loadFirstPage() {
        requestFavorites(feedId, 1,
                18);
    }

    @Override
    protected void onTitleDoubleClick() {
        listView.setRefreshing();
    }

    private void requestFavorites(String feedId, final int page,
            final int pageSize) {
        if (request != null) {
            request.cancel();
        }
        request = new PhotoUserListRequest(feedId, page,
                pageSize, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                onUsersLoaded((List) data);
            }

            public void onUsersLoaded(List<User> result) {
                listView.postRefreshComplete();
                loadingView.hideLoading();
                // A null result changes nothing beyond ending the refresh and hiding the spinner.
                if (result != null) {
                    // Page 1 replaces the list instead of appending to it, so a refresh drops the
                    // old rows.
                    if (page == 1) {
                        users.clear();
                    }
                    addUsers(result);
                    // A short page means there is no more data. For example, 7 users on page 1
                    // allow only pull-from-start, while a full 18 enable BOTH so more can load.
                    if (result.size() < 18) {
                        listView.postNoMoreData();
                        if (page == 1) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(NetworkException e) {
                ToastUtil.showToast(R.string.network_error);
                listView.postRefreshComplete();
                // With no rows, the failure view replaces the list. With rows present, a failed
                // later page puts the footer into its no-more state.
                if (adapter.getCount() == 0) {
                    loadingView.showFailed();
                } else {
                    if (page != 1) {
                        listView.postFooterNoMoreState();
                    }
                }
                // Fewer than 18 rows limits the list to pull-from-start. This also moves a failed
                // first load out of DISABLED, so the user can pull to retry.
                if (adapter.getCount() < 18) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        });
        request.execute();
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
