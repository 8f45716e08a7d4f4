/*
 * Shows a pull-to-refresh list of users fetched from UserFollowManager for the logged-in account,
 * 15 per page. onCreate sets up the toolbar, then runs initData before initViews because the
 * adapter wraps the list created in initData, and then schedules a refresh. Pulling from the start
 * reloads page one and replaces the rows. Pulling from the end, enabled only after a full first
 * page, appends the next page. Every load path ends the refresh animation, hides the loading view
 * and notifies the adapter, which shares the blackList instance.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.profile.adapter.BlacklistAdapter;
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
public class ProfileBlackListActivity extends AbstractActivity implements AdapterView.OnItemClickListener {
	private PullToRefreshListView listView;
	private UserFollowManager userRepository;
	private BlacklistAdapter adapter;
	/**
	 * This same list instance is given to the adapter. It is cleared and refilled in place and
	 * never reassigned, so the adapter keeps showing it.
	 */
	private List<User> blackList;
	private LoadingView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		initToolbar();
		setContentView(R.layout.profile_blacklist_activity);
		initData();
		initViews();
		delayAutoRefresh();
		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	private void initToolbar() {
		showBackView();
		setTitleText(R.string.black_list_title);
	}

	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.refresh_list_view);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(refreshListener);

		adapter = new BlacklistAdapter(this, blackList);
		listView.setAdapter(adapter);

		loadingView = (LoadingView) findViewById(R.id.loading_view);
	}

	private void initData() {
		blackList = new ArrayList<>();
		// Bound to the uid stored in AccountPrefs for the current account and to this activity.
		userRepository = new UserFollowManager(AccountPrefs.getAppUid(XApplication.getContext()), this);
	}

	private void loadFirstPage() {
		// The first page is requested with only a page size of 15.
		userRepository.getFollowers(15, new ResultCallback() {
			@Override
			public void onSuccess(Object response) {
				// The response is cast unchecked to List<User>.
				handleFirstPage((List<User>) response);
			}

			public void handleFirstPage(List<User> response) {
				onFirstPageLoaded(response);
			}

			@Override
			public void onFail(NetworkException e) {
				showFirstPageError();
			}
		});
	}

	private void onFirstPageLoaded(List<User> response) {
		listView.postRefreshComplete();
		loadingView.hideLoading();
		blackList.clear();
		if (response != null) {
			blackList.addAll(response);
		}
		// The count decides paging. Below 15, only pull-from-start stays enabled; 0 shows the
		// empty text, and 1 to 14 marks no more data. A full 15 enables both directions so pulling
		// up loads more.
		int count = response == null ? 0 : response.size();
		if (count < 15) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			if (count == 0) {
				loadingView.showFailedTextRes(R.string.black_list_empty);
			} else {
				listView.postNoMoreData();
			}
		} else {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		}
		adapter.notifyDataSetChanged();
	}

	private void showFirstPageError() {
		listView.postRefreshComplete();
		loadingView.hideLoading();
		// With no rows the full failed state is shown. With existing rows only a toast appears,
		// and the old rows stay visible.
		if (blackList.size() == 0) {
			loadingView.showFailed();
		} else {
			ToastUtil.showToast(R.string.network_error);
		}
	}

	private void loadNextPage() {
		// The page number comes from CommonUtils.calcPageCount, given the number of rows already
		// held and the page size of 15.
		int pageCount = CommonUtils.calcPageCount(blackList.size(), 15);
		userRepository.getFollowers(pageCount, 15, new ResultCallback() {
			@Override
			public void onSuccess(Object response) {
				handleNextPage((List<User>) response);
			}

			public void handleNextPage(List<User> response) {
				onNextPageLoaded(response);
			}

			@Override
			public void onFail(NetworkException e) {
				showNextPageError();
			}
		});
	}

	private void onNextPageLoaded(List<User> response) {
		listView.postRefreshComplete();
		loadingView.hideLoading();
		if (response != null) {
			blackList.addAll(response);
		}
		// A null or short page marks the end of paging.
		if (response == null || response.size() < 15) {
			listView.postNoMoreData();
		}
		adapter.notifyDataSetChanged();
	}

	private void showNextPageError() {
		listView.postRefreshComplete();
		loadingView.hideLoading();
		ToastUtil.showToast(R.string.network_error);
	}

	private void delayAutoRefresh() {
		// Created on the UI thread in onCreate, so the runnable runs there 500 ms later and puts
		// the list into its refreshing state after the layout is set up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setRefreshing();
			}
		}, 500L);
	}

	/**
	 * Pull from the start reloads the first page, and pull from the end loads the next page.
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Item clicks are only reported to CrashTrail.
		CrashTrail.getInstance().onItemClickEnter(view, position, ProfileBlackListActivity.this);
	}

	@Override
	public void finish() {
		// Lifecycle overrides from here down only report to ActivityInfo around the superclass
		// calls.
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
