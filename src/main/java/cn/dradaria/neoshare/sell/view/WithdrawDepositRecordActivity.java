/*
 * Lists the user's past withdrawals, pulled in pages through a WithdrawRecordContract presenter.
 * onCreate binds a recycler view with a header row, then loadFirstPage requests the first page and
 * turns on both loading indicators. Pull-to-refresh requests a page with a null cursor and
 * replaces the rows. Reaching the end requests the page after the adapter's last id and appends
 * it. showWithdrawRecords and showRecordsError clear the indicators, and the size of each page
 * decides whether the footer offers more. The title-bar button asks the presenter for a customer
 * service user and opens a message list with them.
 */
package cn.dradaria.neoshare.sell.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.sell.adapter.WithdrawDepositRecordAdapter;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;
import cn.dradaria.neoshare.sell.presenter.WithdrawRecordContract;
import cn.dradaria.neoshare.sell.presenter.WithdrawRecordPresenter;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

/**
 * 提现记录页面
 */
@Instrumented
public class WithdrawDepositRecordActivity extends NeoBaseActivity
        implements WithdrawRecordContract.View2, PullRefreshLayout.OnRefreshListener,
        NeoRecyclerView.OnEndReachedListener{

    /**
     * Log tag for the error logging below.
     */
    private static final String TAG = WithdrawDepositRecordActivity.class.getSimpleName();

    private PullRefreshLayout refreshLayout;
    private NeoRecyclerView recordRecyclerView;
    private LoadingView loadingView;
    /**
     * Header row passed to the adapter; it is hidden when the first page is empty.
     */
    private View headView;

    /**
     * Current user id, read once in loadFirstPage and reused for refresh and paging.
     */
    private String userId;

    private WithdrawRecordContract.Presenter presenter;
    private WithdrawDepositRecordAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.withdraw_deposit_record_activity);

        initViews();

        setTitleText(R.string.withdraw_deposit_record);
        showBackView();
        showNext3View(R.string.feedback_and_help);

        loadFirstPage();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    //首次加载，获取当前用户id,加载提现记录信息
    private void loadFirstPage() {
        userId = AccountPrefs.getAppUid(XApplication.getContext());
        setPresenter(new WithdrawRecordPresenter(this, this));
        presenter.loadWithdrawRecords(userId,  null, false);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
        recordRecyclerView.setOnLoadMoreListener(this);
        loadingView.showLoading();
    }

    //初始化view
    private void initViews() {
        refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
        recordRecyclerView = (NeoRecyclerView) findViewById(R.id.recycler_view);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The header is inflated without a parent, so its width is set explicitly: device width by
        // wrap content.
        headView = LayoutInflater.from(mContext).inflate(R.layout.withdraw_deposit_head_item, null);
        headView.setLayoutParams(new RecyclerView.LayoutParams(XApplication.getDeviceWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        recordAdapter = new WithdrawDepositRecordAdapter(this, headView);
        recordRecyclerView.setAdapter(recordAdapter);
    }

    //提现相关帮助点击回调
    @Override
    protected void onNextClick() {
        if (presenter != null) {
            presenter.loadCustomerService();
        }
    }

    //刷新回调，重新刷新当前用户提现记录
    @Override
    public void onRefresh() {
        presenter.loadWithdrawRecords(userId, null, false);
    }

    @Override
    public void onLoadMore() {
        recordRecyclerView.setFooterLoading();
        String lastItemId = String.valueOf(recordAdapter.getLastId());
        presenter.loadWithdrawRecords(userId, lastItemId, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onUpdate();
    }

    @Override
    public void showWithdrawRecords(ApiResponse<List<WithdrawDepositRecord>> withdrawDepositRecordNetResponse,
                                boolean isLoadMore) {
        loadingView.hideLoading();
        refreshLayout.setRefreshing(false);
        if (withdrawDepositRecordNetResponse == null) {
            NeoLog.error(TAG, "withdrawDepositRecordNetResponse is null");
            return;
        }

        List<WithdrawDepositRecord> withdrawDepositRecordList = withdrawDepositRecordNetResponse.getData();
        if (!isLoadMore) {
            // An empty first page or refresh shows the no-records message and makes the header
            // invisible; INVISIBLE still keeps its space in the list.
            if (withdrawDepositRecordList == null || withdrawDepositRecordList.isEmpty()) {
                recordRecyclerView.setFooterHide();
                loadingView.showFailedNotClickable(R.string.has_no_withdraw_deposit_record);

                headView.setVisibility(View.INVISIBLE);
            }
            // A first page or a refresh replaces the rows, a further page is appended. Null or
            // empty lists still reach the adapter.
            recordAdapter.setData(withdrawDepositRecordList);
        } else {
            recordAdapter.addData(withdrawDepositRecordList);
        }

        updateLoadMoreState(withdrawDepositRecordList);
    }

    /**
     * Sets the footer from the size of the page just received; a null or empty page hides it.
     */
    private void updateLoadMoreState(List<WithdrawDepositRecord> withdrawDepositRecordList) {
        if (withdrawDepositRecordList == null || withdrawDepositRecordList.isEmpty()) {
            recordRecyclerView.setFooterHide();
        } else {
            NeoLog.debug("withdrawDepositRecordList size ==" + withdrawDepositRecordList.size());
            //不足一页(18条)时说明已加载到底
            if (withdrawDepositRecordList.size() < 18) {
                recordRecyclerView.setFooterTheEnd();
            } else {
                recordRecyclerView.hideFooter();
            }
        }
    }

    //加载异常
    @Override
    public void showRecordsError() {
        loadingView.hideLoading();
        refreshLayout.setRefreshing(false);

        ToastUtil.showToast(R.string.network_error);
        recordRecyclerView.hideFooter();
    }

    @Override
    public void showCustomerService(User user) {
        WorkingMessageListActivity.start(this, user);
    }

    /**
     * Always reports false for this flag.
     */
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public void setPresenter(WithdrawRecordContract.Presenter presenter) {
        this.presenter = presenter;
    }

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
