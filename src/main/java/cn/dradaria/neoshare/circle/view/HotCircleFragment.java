/*
 * Shows popular circles in a two-column staggered grid, with pull-to-refresh, a retry button on
 * failure and paged loading in pages of 18. createContentView connects the loading view's retry
 * button, the pull-to-refresh gesture and the load-more listener to refresh and loadMore, which
 * ask CircleListPresenter for a page. The presenter answers through showCircles, which either
 * replaces or appends the items, or through showError. Loading starts only when the fragment first
 * becomes visible. The creation time is kept so that onDestroy can report how long the page was
 * browsed.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.circle.adpater.HotCircleAdapter;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.presenter.CircleListContract2;
import cn.dradaria.neoshare.circle.presenter.CircleListPresenter;
import cn.dradaria.neoshare.contest.WaterfallItemDecoration;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;
import cn.dradaria.neoshare.view.scrolllayout.helper.ScrollableChild;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class HotCircleFragment extends NeoBaseFragment
                        implements CircleListContract2.View2,ScrollableChild {
	
	private final static String TAG = HotCircleFragment.class.getSimpleName();
	private LoadingView loadingView;
	private PullRefreshLayout refreshLayout;
	private NeoMoreRecyclerView recyclerView;
	private HotCircleAdapter adapter;
	private CircleListContract2.Presenter presenter;
	/**
	 * Wall-clock time set in onCreate and paired with the current time in onDestroy to give the
	 * browse duration.
	 */
	private long startTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startTime = System.currentTimeMillis();
		CircleListPresenter presenter = new CircleListPresenter(this);
		setPresenter(presenter);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_hot_circle, container, false);
		loadingView = (LoadingView) view.findViewById(R.id.loading_view);
		loadingView.setFailedClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, HotCircleFragment.class);
				refresh();
			}
		});
		
		refreshLayout = (PullRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		
		recyclerView = (NeoMoreRecyclerView) view.findViewById(R.id.recyclerview);
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		recyclerView.resetFooter();
		recyclerView.addItemDecoration(new WaterfallItemDecoration(
				getResources().getDimensionPixelSize(R.dimen.dimen_18)));
		adapter = new HotCircleAdapter(getContext());
		recyclerView.setAdapter(adapter);
		
		recyclerView.setOnLoadMoreListener(new NeoMoreRecyclerView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
		presenter.onReset();
		return view;
	}
	
	@Override
	protected void onFirstVisible() {
		super.onFirstVisible();
		// Data is requested only on first visibility, not when the view is built.
		refresh();
	}
	
	private void loadMore() {
		recyclerView.setFooterLoading();
		int pageSize = 18;
		// The next page number comes from how many items the adapter already holds and the page
		// size of 18, as computed by CommonUtils.calcPageCount.
		int page = CommonUtils.calcPageCount(adapter.getDataCount(), pageSize);
		presenter.loadCircles(page, pageSize);
	}
	
	public void refresh() {
		refreshLayout.setRefreshing(true);
		// A refresh always asks for page 1; the presenter's refresh flag in showCircles decides
		// between replacing and appending the data.
		presenter.loadCircles(1, 18);
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		presenter.onUpdate();
	}
	
	@Override
	public void onDestroy() {
		// Passes the creation time and the current time as the start and end of the browse period.
		EventTracker.FeedListEvents.trackBrowseSquarePage(getActivity(), startTime, System.currentTimeMillis());
		super.onDestroy();
	}

	@Override
	public void setPresenter(CircleListContract2.Presenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void showError() {
		refreshLayout.setRefreshing(false);
		// With no items shown, the full-screen failure view with its retry button appears;
		// otherwise the items stay visible and only the footer shows the error.
		if (adapter.getDataCount() == 0) {
			loadingView.showFailed();
		} else {
			recyclerView.setFooterNetWorkError();
		}
	}

	@Override
	public void showCircles(boolean refresh, List<CircleItem> list) {
		loadingView.hideLoading();
		refreshLayout.setRefreshing(false);
		if (refresh) {
			adapter.setData(list);
		} else {
			adapter.addData(list);
		}
		
		// A null list counts as 0, which marks the end below.
		int listSize = list == null ? 0 : list.size();
		// A short page means there are no more pages: 7 items gives the end footer, while a full
		// 18 resets the footer so load-more can fire again.
		if (listSize < 18) {
			recyclerView.setFooterTheEnd();
		} else {
			recyclerView.resetFooter();
		}
		
		NeoLog.info(TAG, "showHotCircles:" + (list != null ? list.size() : 0));
	}

	@Override
	public boolean isAttached() {
		return isActivityAlive();
	}

	@Override
	public View getScrollableView() {
		// Exposes the grid as the scrollable child that the enclosing scroll layout uses.
		return recyclerView;
	}
}
