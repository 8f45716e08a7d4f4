/*
 * Shows a paged, pull-to-refresh list of photo contests and opens a contest's detail screen when a
 * row is tapped. Loads go through loadContests, which builds a ContestListRequest and, in its
 * callback, appends each page to the shared contests list that ContestAdapter reads. Each response
 * also sets the list's pull mode: load-more is allowed only while full pages keep arriving. The
 * title text follows how far the ScrollableLayout has scrolled. onDestroy cancels the latest
 * request and reports how long the list was browsed, together with the "source" extra it was
 * opened with.
 */
package cn.dradaria.neoshare.contest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.discovery.ContestListRequest;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ShapeImageView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ContestListActivity extends AbstractActivity {

    private PullToRefreshListView listView;

    private ContestAdapter adapter;
    private LoadingView loadingView;
    private LayoutInflater layoutInflater;
    /**
     * Replaced on every load; onDestroy cancels only the request created last.
     */
    private ContestListRequest request;
    /**
     * Used both as the requested page size and as the threshold: a response shorter than this
     * means there is nothing more to load.
     */
    private int pageSize = 12;
    /**
     * 1-based; loadFirstPage resets it, while loadNextPage recomputes it from the item count
     * rather than incrementing it.
     */
    private int page = 1;
    /**
     * Backing list shared with ContestAdapter; a successful refresh clears it and every non-empty
     * page is appended to it.
     */
    private List<Contest> contests;
    private TextView titleView;
    private ScrollableLayout scrollLayout;

    /**
     * startTime and source are kept only for the browse statistics sent from onDestroy.
     */
    private long startTime;
    private String source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace hooks wrap the whole body of onCreate, and each later lifecycle method is
        // wrapped the same way.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offical_activity);
        NeoLog.debug("OfficalCompetitionsFragment", "onCreate");
        startTime = System.currentTimeMillis();
        Intent i = getIntent();
        if (i != null) {
            source = i.getStringExtra("source");
        }
        // Must be created before initViews, because the adapter set there reads this list.
        contests = new ArrayList<Contest>();
        layoutInflater = LayoutInflater.from(this);
        initViews();
        loadFirstPage();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        NeoLog.debug("OfficalCompetitionsFragment", "onDestroy");

        // Cancelling first keeps a late callback from touching views after the activity is torn
        // down.
        if (request != null) {
            request.cancel();
        }

        // stats
        EventTracker.DiscoverEvents.trackBrowseContestList(
            getApplicationContext(),
            startTime,
            System.currentTimeMillis(),
            source);
        super.onDestroy();
    }

    @Override
    protected void onTitleDoubleClick() {
        super.onTitleDoubleClick();
        // Puts the list into its refreshing state as a shortcut back to the first page.
        listView.setRefreshing();
    }

    /**
     * Pull-down reloads page 1, and scrolling to the end asks for the next page.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadFirstPage();
        }

        @Override
        public void onLoadMore() {
            loadNextPage();
        }
    };

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips its findViewById
     * lookups.
     */
    private static class ContestViewHolder {
        LinearLayout container;
        ImageView cover;
        TextView timeText;
        TextView awardText;
        TextView nameText;
    }

    private void initViews() {
        showBackView();
        listView = (PullToRefreshListView) findViewById(R.id.offical_list);
        // Both pull gestures stay off until the first response decides which modes are allowed.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new ContestAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);

        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // The loading view stays up until a page arrives or a failure message replaces it.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();

        titleView = (TextView) findViewById(R.id.content_title);
        titleView.setText(R.string.photo_contest);
        scrollLayout = (ScrollableLayout) findViewById(R.id.scroll_view);
        setupScrollListener();
    }

    private void setupScrollListener() {
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // Threshold is the title view's height minus 6dp. For example, a 50px title on a
                // 3x screen (6dp = 18px) gives 32, so a scroll of 40 shows the title in the bar
                // and a scroll of 20 clears it.
                float toTopHeight = titleView.getMeasuredHeight() - CommonUtils.dipToPx(getContext(), 6.0F);
                NeoLog.debug("OfficalCompetitionsFragment", "toTopHeight==" + toTopHeight);
                NeoLog.debug("OfficalCompetitionsFragment", "currentY==" + currentY);
                if (currentY >= toTopHeight) {
                    setTitleText(R.string.photo_contest);
                } else {
                    setTitleText("");
                }
            }
        });
    }

    private class ContestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contests == null ? 0 : contests.size();
        }

        @Override
        public Object getItem(int position) {
            return contests == null ? null : contests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ContestViewHolder holder = null;
            final Contest contest = contests.get(position);
            // A new row is inflated only when there is no view to recycle; otherwise the holder is
            // read back from the tag.
            if (convertView == null) {
                holder = new ContestViewHolder();
                // Inflated without a parent, so the item layout's root layout params are not
                // applied.
                convertView = layoutInflater.inflate(R.layout.official_list_item, null);
                holder.container = (LinearLayout) convertView.findViewById(R.id.ll_item_parent);

                holder.cover = (ShapeImageView) convertView.findViewById(R.id.competitionCover);
                holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);

                holder.timeText = (TextView) convertView.findViewById(R.id.contest_time);
                holder.awardText = (TextView) convertView.findViewById(R.id.short_award_desc);
                holder.nameText = (TextView) convertView.findViewById(R.id.contest_name);

                convertView.setTag(holder);
            } else {
                holder = (ContestViewHolder) convertView.getTag();
            }
            // Binding runs for both new and recycled rows, so bindItem must overwrite every field
            // it uses.
            bindItem(contest, holder);
            return convertView;
        }
    }

    private void loadFirstPage() {
        page = 1;
        loadContests(page, pageSize, true);
    }

    private void loadNextPage() {
        // Derives the page from what is already loaded: 24 items with a page size of 12 gives
        // ceil(2.0) + 1 = 3, and 30 items gives ceil(2.5) + 1 = 4.
        page = (int)Math.ceil((double)contests.size() / pageSize) + 1;

        loadContests(page, pageSize, false);
    }

    /**
     * refresh decides whether the old rows are dropped when the answer arrives; the callback
     * handles both first-page and next-page responses.
     */
    private void loadContests(int pageIndex, int pageSize, final boolean refresh) {
        request = new ContestListRequest(pageIndex, pageSize, new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                onContestsLoaded((List<Contest>) result);
            }

            private void onContestsLoaded(List<Contest> contests) {
                // The old rows are cleared only on success, so they stay visible while a refresh
                // is pending and survive a failed one.
                if (refresh) {
                    ContestListActivity.this.contests.clear();
                    adapter.notifyDataSetChanged();
                }

                NeoLog.debug("OfficalCompetitionsFragment", "REFRESH_SUCCESS");
                listView.postRefreshComplete();
                // An empty or null page ends paging. The "no contests" message appears only if
                // nothing at all is loaded.
                if (contests == null || contests.size() == 0) {
                    // all data are loaded
                    NeoLog.debug("OfficalCompetitionsFragment", "no activity");
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (ContestListActivity.this.contests != null && ContestListActivity.this.contests.size() <= 0) {
                        loadingView
                            .showFailedMessage(getString(R.string.no_activities_on_server));
                    }
                } else {
                    // A short page, for example 5 of 12, means the last page: load-more is turned
                    // off and the footer shows there is no more data.
                    if (contests.size() < ContestListActivity.this.pageSize) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        listView.postNoMoreData();
                        loadingView.hideLoading();
                    } else {
                        // set refresh mode
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                        loadingView.hideLoading();
                    }
                    // New items are appended after the mode is chosen, and notifyDataSetChanged
                    // makes the adapter re-read the shared list.
                    ContestListActivity.this.contests.addAll(contests);
                    adapter.notifyDataSetChanged();
                    NeoLog.debug("OfficalCompetitionsFragment",
                        "mCompetitionList size=" + ContestListActivity.this.contests.size());
                }
            }

            @Override
            public void onFail(NetworkException e) {
                // handle error
                listView.postRefreshComplete();
                // After a failure only pull-down stays enabled, so load-more is off until a later
                // full page restores BOTH.
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // A failure message replaces the list only when nothing is loaded yet. The text
                // depends on whether the device reports a network connection.
                if (ContestListActivity.this.contests.size() == 0) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        loadingView
                            .showFailedMessageRes(R.string.network_error);
                    } else {
                        loadingView
                            .showFailedMessageRes(R.string.detail_network_error);
                    }
                }
            }
        });
        request.execute();
    }

    private void bindItem(final Contest contest, final ContestViewHolder holder) {
        // Cleared first because a recycled row still shows the previous contest's time until the
        // cover callback runs.
        holder.timeText.setText("");
        // The listener captures this row's contest. The detail screen gets the name and id, with
        // "contest_list" as its source.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ContestListActivity.class);
                Intent i = new Intent();
                i.setClass(ContestListActivity.this, ContestActivity.class);
                i.putExtra("source", "contest_list");
                i.putExtra("action_name", contest.getName());
                i.putExtra("action_id", contest.getId());
                NeoLog.debug("OfficalCompetitionsFragment", "contest id=" + contest.getId());
                startActivity(i);
                NeoLog.debug("OfficalCompetitionsFragment",
                    "item total post=" + contest.getTotalPostCount());
            }
        });

        String cover = contest.getCover();
        NeoLog.debug("OfficalCompetitionsFragment", "cover url=" + cover);
        LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {

            @Override
            public void onStart2() {

            }

            // The remaining-time text is filled in only after the cover bitmap is ready. If there
            // is no cover, or the load fails, the time field stays blank.
            @Override
            public void onResourceReady(Bitmap resource) {
                // time format
                CharSequence timeText = getExpireText(contest);
                if (!TextUtils.isEmpty(timeText)) {
                    holder.timeText.setText(timeText);
                } else {
                    holder.timeText.setText(getString(R.string.has_ended));
                }

            }

            @Override
            public void onFailure(Exception e) {
            }

        };
        // With an empty cover URL no image is requested, so the callback above never runs for this
        // row.
        if (!TextUtils.isEmpty(cover)) {
            ImageLoader.INSTANCE.displayImage(this, holder.cover, cover, ImageOptions.defaultOptions2(),callback);
        }

        // If there is no short award description, the app-wide default text is shown instead.
        if (!TextUtils.isEmpty(contest.getAwardShortDesc())) {
            holder.awardText.setText(contest.getAwardShortDesc());
        } else {
            holder.awardText.setText(
                XApplication
                    .getXResource()
                    .getString(R.string.default_active_topic_short_desc));
        }

        if (!TextUtils.isEmpty(contest.getName())) {
            holder.nameText.setText(contest.getName());
        }
    }

    /**
     * State 2 and state 3 map to fixed texts. Any other state shows the time left until
     * getEndTime(), or an empty string once it has passed; the caller then shows "has ended".
     */
    private CharSequence getExpireText(Contest contest) {
        String expireStr = "";
        if (contest.getState() == 2) {
            // 主题选择中
            expireStr = getString(R.string.selecting);
        } else if (contest.getState() == 3) {
            expireStr = getString(R.string.has_ended);
        } else {
            long now = System.currentTimeMillis();
            long expire = contest.getEndTime() - now;
            if (expire > 0) {
                // Days are rounded up by adding one: 30 hours left gives 30 / 24 + 1 = 2 days.
                long day = expire / (24 * 60 * 60 * 1000) + 1;
                expireStr = getString(R.string.contest_expire_time2, day);
                // Below two days the text switches to hours, also rounded up: 5 hours 20 minutes
                // left gives day = 1 and then 5 + 1 = 6 hours.
                if (day < 2) { // 小于两天用小时显示
                    long hour = (contest.getEndTime() - now) / (60 * 60 * 1000) + 1;
                    expireStr = getString(R.string.contest_expire_time_hour, hour);
                }
            }
        }

        return expireStr;
    }

    /**
     * finish and the remaining lifecycle overrides only wrap the superclass call with the matching
     * trace hooks.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
