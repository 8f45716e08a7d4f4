/*
 * Shows a two-column staggered grid of products that are loaded page by page through
 * UserListPresenter, plus four shortcut links that open ThirdMallWebViewActivity on the coupon,
 * works, order and cart URLs. onCreate sets the presenter, wires the views, and then posts an
 * auto-refresh, so the first load starts after the views are set up. A pull-to-refresh requests
 * page 1 and load-more requests a later page, both with a page size of 18. The presenter answers
 * through showUserList or showError, and a page shorter than 18 marks the end of the list.
 */
package cn.dradaria.neoshare.discovery.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.WaterfallItemDecoration;
import cn.dradaria.neoshare.discovery.adapter.ThirdMallProductAdapter;
import cn.dradaria.neoshare.discovery.model.Product;
import cn.dradaria.neoshare.discovery.presenter.UserListContract;
import cn.dradaria.neoshare.discovery.presenter.UserListPresenterImpl;
import cn.dradaria.neoshare.framework.ActivityStates;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.yachang.ThirdMallUrls;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class YaChangMallActivity extends AbstractActivity implements View.OnClickListener, UserListContract.UserListView {
    private final static String LOG_TAG = YaChangMallActivity.class.getSimpleName();

    private TextView myWorksView;
    private TextView myCouponView;
    private TextView myCartView;
    private TextView myOrderView;
    private NeoMoreRecyclerView recyclerView;
    private LoadingView loadingView;
    private PullRefreshLayout refreshLayout;
    private TextView titleView;

    private UserListContract.UserListPresenter presenter;
    private ThirdMallProductAdapter adapter;
    private ScrollableLayout scrollLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yachang_mall);

        // The presenter must be set before initViews, which calls presenter.onReset.
        setPresenter(new UserListPresenterImpl(this));
        initViews();
        // Posting defers autoRefresh to a later message on the UI thread, after onCreate has
        // finished wiring refreshLayout and its listener.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        });
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void initViews() {
        initBackButton();

        // Each shortcut view is clicked through onClick, which picks the URL by view id.
        myWorksView = (TextView)findViewById(R.id.my_works);
        myCouponView = (TextView)findViewById(R.id.my_coupon);
        myCartView = (TextView)findViewById(R.id.my_cart);
        myOrderView = (TextView)findViewById(R.id.my_order);

        myWorksView.setOnClickListener(this);
        myCouponView.setOnClickListener(this);
        myCartView.setOnClickListener(this);
        myOrderView.setOnClickListener(this);

        loadingView = (LoadingView)findViewById(R.id.loading_view);
        titleView = (TextView)findViewById(R.id.content_title);
        titleView.setText(R.string.third_mall);
        scrollLayout = (ScrollableLayout) findViewById(R.id.scroll_view);
        initScrollListener();

        refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
        recyclerView = (NeoMoreRecyclerView)findViewById(R.id.recyclerview);
        // Two columns laid out vertically, with item heights free to differ.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
                2,
                StaggeredGridLayoutManager.VERTICAL)
        );
        // Footer starts in its normal state until the first page answers.
        recyclerView.resetFooterNormal();

        WaterfallItemDecoration decoration = new WaterfallItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.dimen_18));
        recyclerView.addItemDecoration(decoration);
        adapter = new ThirdMallProductAdapter(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new NeoMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
               loadNextPage();
            }
        });

        // Presenter state is reset before the posted first refresh runs.
        presenter.onReset();
    }

    // Shows the title in the bar once the header title has scrolled away
    private void initScrollListener() {
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                NeoLog.debug(LOG_TAG, "currentY==" + currentY);
                float toTopHeight = titleView.getMeasuredHeight() - CommonUtils.dipToPx(getContext(),
                        6.0F);
                NeoLog.debug(LOG_TAG, "toTopHeight==" + toTopHeight);
                if (currentY > toTopHeight) {
                    setTitleText(R.string.third_mall);
                } else {
                    setTitleText("");
                }
            }
        });
    }

    private void initBackButton() {
        showBackView();
    }

    private void loadFirstPage() {
        loadingView.hideLoading();
        // Page 1 with 18 items; the answer comes back with isRefresh set, and showUserList then
        // replaces the data.
        presenter.loadUserList(1, 18);
    }

    private void loadNextPage() {
        loadingView.hideLoading();
        // The footer shows loading until showUserList or showError changes it.
        recyclerView.setFooterLoading();
        // The page number is derived by CommonUtils.calcPageCount from the number of items already
        // shown and the page size of 18.
        int pageCount = CommonUtils.calcPageCount(adapter.getDataCount(), 18);
        presenter.loadUserList(pageCount, 18);
    }

    @Override
    public void showError() {
        // The refresh spinner stops either way; an empty list shows the full-screen failure view,
        // while a list with items only flags a footer network error and keeps them visible.
        refreshLayout.setRefreshing(false);
        if (adapter.getDataCount() == 0) {
            loadingView.showFailed();
        } else {
            recyclerView.setFooterNetWorkError();
        }
    }

    @Override
    public void showUserList(boolean isRefresh, List<Product> list) {
        loadingView.hideLoading();
        refreshLayout.setRefreshing(false);
        // A refresh replaces the shown items, and any other load appends to them.
        if (isRefresh) {
            adapter.setData(list);
        } else {
            adapter.addData(list);
        }
        int count = list != null ? list.size() : 0;
        // A null, empty or short page (for example 17 items) marks the end; exactly 18 keeps the
        // footer normal so load-more can fire again.
        if (count < 18) {
            recyclerView.setFooterTheEnd();
        } else {
            recyclerView.resetFooterNormal();
        }
    }

    @Override
    public boolean isAttached() {
        return !this.isFinishing() && !ActivityStates.isActivityDestroyed(this);
    }

    @Override
    public void setPresenter(UserListContract.UserListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onDestroy() {
        // The presenter is notified before the activity's own teardown runs.
        if (presenter != null) {
            presenter.onUpdate();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Records the click for crash trails before handling it.
        CrashTrail.getInstance().onClickEventEnter(v,this);
        Intent intent = null;
        // Each shortcut opens the web activity with its own URL; clicks on any other view do
        // nothing.
        switch(v.getId()) {
            case R.id.my_coupon:
                intent = new Intent(this, ThirdMallWebViewActivity.class);
                intent.putExtra("url", ThirdMallUrls.buildCouponUrl());
                startActivity(intent);
                break;
            case R.id.my_works:
                intent = new Intent(this, ThirdMallWebViewActivity.class);
                intent.putExtra("url", ThirdMallUrls.buildWorksUrl());
                startActivity(intent);
                break;
            case R.id.my_order:
                intent = new Intent(this, ThirdMallWebViewActivity.class);
                intent.putExtra("url", ThirdMallUrls.buildOrderUrl());
                startActivity(intent);
                break;
            case R.id.my_cart:
                intent = new Intent(this, ThirdMallWebViewActivity.class);
                intent.putExtra("url", ThirdMallUrls.buildCartUrl());
                startActivity(intent);
                break;
        }
    }

    @Override
    public void finish() {
        // Reports the finish to ActivityInfo after the real finish has been requested.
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
        // The ActivityInfo trace calls bracket the super call, as in the other lifecycle methods.
        ActivityInfo.resumeActivity(this.getClass().getName(),this.getClass().getName());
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
        // Stop is reported after the framework's own stop handling.
        super.onStop();
        ActivityInfo.stopActivity();

    }
}
