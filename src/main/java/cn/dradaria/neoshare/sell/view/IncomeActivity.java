/*
 * Shows the seller's income summary as a header above a paged list of bills, with pull-to-refresh
 * and load-more. Loading is chained: onCreate and each refresh call loadIncome, and only a
 * successful showIncome triggers loadBills for the first page. Scrolling to the end calls
 * loadMoreBills with the adapter's last bill id, and the results are appended. The header views
 * live inside the adapter's header row. onNextClick opens the withdrawal screen, and onDestroy has
 * the presenter cancel its pending requests.
 */
package cn.dradaria.neoshare.sell.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.view.PhotoAuthorizationActivity;
import cn.dradaria.neoshare.profile.view.CertificateCheckActivity;
import cn.dradaria.neoshare.sell.adapter.IncomeAdapter;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.sell.model.IncomeModel;
import cn.dradaria.neoshare.sell.presenter.IncomeContract;
import cn.dradaria.neoshare.sell.presenter.IncomePresenter;
import cn.dradaria.neoshare.utils.DecimalUtils;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;
import cn.dradaria.neoshare.view.span.BaseColorSpan;
import cn.dradaria.neoshare.view.span.SpanHelper;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class IncomeActivity extends AbstractActivity
        implements View.OnClickListener, IncomeContract.View2, PullRefreshLayout.OnRefreshListener, NeoMoreRecyclerView.OnLoadMoreListener {
    private static final String TAG = IncomeActivity.class.getSimpleName();
    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView moreRecyclerView;
    private IncomeContract.Presenter presenter;
    private IncomeAdapter adapter;
    private View headerView;
    private TextView balanceText;
    private LinearLayout sellingLayout;
    private LinearLayout noSellingLayout;
    private LinearLayout notSignLayout;
    private TextView sellingText;
    private TextView noSellingText;
    private TextView noSellingDescText;
    private TextView notSignText;
    private TextView accumulatedIncomeText;
    private TextView lastMonthIncomeText;
    private TextView detailNoneText;
    /**
     * Number of bills asked for per page; appendBills treats a shorter page as the end of the
     * list.
     */
    private final int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The work of onCreate sits between ActivityInfo start and end trace calls. The other
        // lifecycle overrides report to ActivityInfo in the same way around their super calls.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);
        initViews();
        // setPresenter has to run before the presenter calls below, because they go through the
        // presenter field.
        setPresenter(new IncomePresenter(this));
        // The spinner shown here is turned off only by showIncomeError, showBills or
        // showBillsError.
        refreshLayout.startRefresh();
        presenter.onReset();
        presenter.loadIncome();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        setTitleText(R.string.title_activity_income);
        showBackView();
        showNext3View(R.string.income_withdraw_cash);
        initHeader();
        refreshLayout = (PullRefreshLayout) findViewById(R.id.prl_income);
        moreRecyclerView = (NeoMoreRecyclerView) findViewById(R.id.nmrv_income);
        refreshLayout.setOnRefreshListener(this);
        moreRecyclerView.setOnLoadMoreListener(this);
        adapter = new IncomeAdapter(this, headerView);
        moreRecyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        moreRecyclerView.setLayoutManager(layoutManager);
    }

    private void initHeader() {
        // The header is inflated without a parent, so its layout params are set by hand: device
        // width so it spans the row, and wrap-content height.
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_income_item_header, null);
        headerView.setLayoutParams(new RecyclerView.LayoutParams(XApplication.getDeviceWidth(), RecyclerView.LayoutParams.WRAP_CONTENT));
        balanceText = (TextView) headerView.findViewById(R.id.tv_income_item_header_balance);
        sellingLayout = (LinearLayout) headerView.findViewById(R.id.ll_income_item_header_selling);
        sellingText = (TextView) headerView.findViewById(R.id.tv_income_item_header_selling);
        noSellingLayout = (LinearLayout) headerView.findViewById(R.id.ll_income_item_header_no_selling);
        noSellingText = (TextView) headerView.findViewById(R.id.tv_income_item_header_no_selling);
        noSellingDescText = (TextView) headerView.findViewById(R.id.tv_income_item_header_no_selling_desc);
        notSignLayout = (LinearLayout) headerView.findViewById(R.id.ll_income_item_header_not_sign);
        notSignText = (TextView) headerView.findViewById(R.id.tv_income_item_header_not_sign);
        accumulatedIncomeText = (TextView) headerView.findViewById(R.id.tv_income_item_header_accumulated_income);
        lastMonthIncomeText = (TextView) headerView.findViewById(R.id.tv_income_item_header_last_month_income);
        detailNoneText = (TextView) headerView.findViewById(R.id.tv_income_item_header_income_detail_none);
        sellingText.setOnClickListener(this);
        noSellingText.setOnClickListener(this);
        // Makes the go-sign part of the not-signed text clickable; tapping it opens
        // CertificateCheckActivity.
        SpanHelper.setClickableSpan(notSignText, getString(R.string.income_not_sign), getString(R.string.income_not_sign_go), new BaseColorSpan(this) {
            @Override
            public void onClick(View view) {
                CertificateCheckActivity.start(IncomeActivity.this, true);
            }
        });
    }

    /**
     * A null model leaves the header unchanged. Exactly one of the three state layouts ends up
     * visible. signState 1 with picNumSelling above 0 shows the selling layout, signState 1 with 0
     * or fewer shows the no-selling layout, and any other signState shows the not-signed layout.
     * Example: signState 1 and picNumSelling 3 shows sellingLayout with the count 3 and hides the
     * other two.
     */
    private void bindIncome(IncomeModel incomeModel) {
        if (incomeModel != null) {
            balanceText.setText("￥" + DecimalUtils.formatTwoDecimals(incomeModel.getBalance()));
            if (incomeModel.getSignState() == 1) {
                if (incomeModel.getPicNumSelling() > 0) {
                    sellingLayout.setVisibility(View.VISIBLE);
                    sellingText.setText(getString(R.string.income_selling_pic_num, incomeModel.getPicNumSelling()));
                    noSellingLayout.setVisibility(View.GONE);
                    notSignLayout.setVisibility(View.GONE);
                } else {
                    noSellingLayout.setVisibility(View.VISIBLE);
                    noSellingText.setText(getString(R.string.income_selling_pic_num, incomeModel.getPicNumSelling()));
                    sellingLayout.setVisibility(View.GONE);
                    notSignLayout.setVisibility(View.GONE);
                }
            } else {
                notSignLayout.setVisibility(View.VISIBLE);
                sellingLayout.setVisibility(View.GONE);
                noSellingLayout.setVisibility(View.GONE);
            }
            accumulatedIncomeText.setText("￥" + DecimalUtils.formatTwoDecimals(incomeModel.getAccumulatedIncome()));
            // -1 marks a last month that is not settled yet
            if (incomeModel.getLastMonthIncome() == -1) {
                lastMonthIncomeText.setText(R.string.income_bill_not_settle);
            } else {
                lastMonthIncomeText.setText("￥" + DecimalUtils.formatTwoDecimals(incomeModel.getLastMonthIncome()));
            }
        }
    }

    @Override
    public void showIncome(IncomeModel incomeModel) {
        // Bills are requested only after income succeeds. A failed income load therefore keeps the
        // old bill list and ends the refresh in showIncomeError.
        presenter.loadBills(pageSize);
        bindIncome(incomeModel);
    }

    @Override
    public void showIncomeError() {
        refreshLayout.setRefreshing(false);
        ToastUtil.showToast(R.string.network_error);
    }

    @Override
    public void showBills(List<BillModel> billModels) {
        refreshLayout.setRefreshing(false);
        adapter.setData(billModels);
        // An empty first page shows the no-details text in the header, and the adapter still gets
        // the empty list.
        if (billModels.size() > 0) {
            detailNoneText.setVisibility(View.GONE);
        } else {
            detailNoneText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showBillsError() {
        refreshLayout.setRefreshing(false);
        ToastUtil.showToast(R.string.network_error);
    }

    @Override
    public void appendBills(List<BillModel> billModels) {
        adapter.addData(billModels);
        // A short page means no more bills. With pageSize 20, a page of 20 resets the footer for
        // another load-more, while a page of 7 marks the end.
        if (billModels.size() < pageSize) {
            moreRecyclerView.setFooterTheEnd();
        } else {
            moreRecyclerView.resetFooter();
        }
    }

    @Override
    public void showMoreError() {
        // The footer switches to its network-error state so the failed page is marked where the
        // user scrolled.
        ToastUtil.showToast(R.string.network_error);
        moreRecyclerView.setFooterNetWorkError();
    }

    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(IncomeContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onRefresh() {
        // Refresh restarts the whole chain from income, so the bills reload from the first page
        // only if income loads.
        presenter.loadIncome();
    }

    @Override
    public void onLoadMore() {
        // The footer shows loading until appendBills or showMoreError replaces it. The cursor is
        // the adapter's last bill id, so the next page follows the last listed bill.
        moreRecyclerView.setFooterLoading();
        presenter.loadMoreBills(adapter.getLastBillId(), pageSize);
    }

    @Override
    protected void onNextClick() {
        startActivity(new Intent(IncomeActivity.this, WithdrawDepositActivity.class));
    }

    @Override
    public void onClick(View v) {
        // The click is reported to CrashTrail before it is handled. Both the selling and
        // no-selling links open PhotoAuthorizationActivity.
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.tv_income_item_header_selling:
            case R.id.tv_income_item_header_no_selling:
                startActivity(new Intent(IncomeActivity.this, PhotoAuthorizationActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending income and bill requests after the activity is torn down.
        presenter.onUpdate();
    }

    @Override
    public void finish(){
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
