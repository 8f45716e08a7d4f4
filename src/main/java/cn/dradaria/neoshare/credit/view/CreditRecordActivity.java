/*
 * Lists the user's credit records one month at a time in a paging list. Buttons step between
 * months inside a window running from the current month back to the same month a year earlier. It
 * acts as the RecordView for a CreditRecordPresenter: loadPage asks for the next page of the shown
 * month, and the reply comes back through showRecords or showLoadFailure. Changing month empties
 * the adapter first, so the next load starts from an empty list and shows the full-screen loader.
 */
package cn.dradaria.neoshare.credit.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.CreditRecordAdapter;
import cn.dradaria.neoshare.credit.model.CreditRecord;
import cn.dradaria.neoshare.credit.presenter.CreditRecordPresenter;
import cn.dradaria.neoshare.credit.presenter.RecordContract;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Calendar;
import java.util.List;

@Instrumented
public class CreditRecordActivity extends AbstractActivity
        implements View.OnClickListener, RecordContract.RecordView {

    /**
     * Sent with each request. A reply shorter than this marks the end of the month's records.
     */
    private static final int PAGE_SIZE = 18;

    private RecordContract.RecordPresenter presenter;

    private NeoMoreRecyclerView recordList;
    private CreditRecordAdapter adapter;

    private LoadingView loadingView;

    private TextView previousMonthView;
    private TextView nextMonthView;
    private TextView timeText;
    private View bottomLayout;

    /**
     * Month currently shown, 1-based, always kept between the min and max pairs below.
     */
    private int year;
    private int month;
    /**
     * Set in onCreate: the max pair is the current month and the min pair the same month a year
     * earlier, which allows at most 13 months.
     */
    private int maxYear;
    private int maxMonth;
    private int minYear;
    private int minMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_record);
        setPresenter(new CreditRecordPresenter(this));

        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding one gives a 1-based month.
        month = cal.get(Calendar.MONTH) + 1;
        // Example: opening in month 3 of year Y gives max (Y, 3) and min (Y-1, 3). The screen
        // starts at its max, so next does nothing until previous has been pressed.
        maxYear = year;
        minYear = maxYear - 1;
        maxMonth = month;
        minMonth = maxMonth;
        initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        showBackView();
        setTitleText(R.string.credit_record);
        recordList = (NeoMoreRecyclerView) findViewById(R.id.record_list);
        timeText = (TextView) findViewById(R.id.current_time);
        timeText.setText(String.format(getString(R.string.record_time), year, month));
        loadingView = (LoadingView) findViewById(R.id.loading);
        bottomLayout = findViewById(R.id.bottom_layout);
        previousMonthView = (TextView) findViewById(R.id.previous_month);
        previousMonthView.setOnClickListener(this);
        nextMonthView = (TextView) findViewById(R.id.next_month);
        nextMonthView.setOnClickListener(this);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recordList.setLayoutManager(layoutManager);
        // Each load-more event shows the footer spinner and requests the page after the records
        // the adapter already holds.
        recordList.setOnLoadMoreListener(new NeoMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                recordList.setFooterLoading();
                loadPage();
            }
        });

        adapter = new CreditRecordAdapter(this);
        recordList.setAdapter(adapter);
        loadPage();
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.previous_month:
                showPreviousMonth();
                break;
            case R.id.next_month:
                showNextMonth();
                break;
            default:
                break;
        }
    }

    private void loadPage() {
        // The full-screen loader appears only while nothing is shown; later pages rely on the list
        // footer instead.
        if (adapter.getDataCount() == 0) {
            loadingView.showLoading();
        }
        // The offset is derived by CommonUtils.calcPageCount from the records already held and
        // PAGE_SIZE, so it grows as pages arrive and falls back when the list is cleared.
        int offset = CommonUtils.calcPageCount(adapter.getDataCount(), PAGE_SIZE);
        presenter.loadRecords(year, month, offset, PAGE_SIZE);
    }

    @Override
    public void showRecords(List<CreditRecord> recordList) {
        // size stays 0 for a null list, which is then handled like an empty page.
        int size = 0;
        if (recordList != null) {
            if (recordList.size() > 0) {
                adapter.addData(recordList);
                adapter.notifyDataSetChanged();
            }
            size = recordList.size();
        }
        loadingView.hideLoading();

        // The no-record text shows only when this page is empty and nothing was loaded before, as
        // for a month with no records.
        if (size == 0 && adapter.getDataCount() == 0) {
            loadingView.showFailedTextRes(R.string.no_record);
        }
        // Example: 18 records reset the footer so another page can load, while 7, 0 or a null list
        // mark the end.
        if (size < PAGE_SIZE) {
            this.recordList.setFooterTheEnd();
        } else {
            this.recordList.resetFooter();
        }
    }

    @Override
    public void showLoadFailure() {
        recordList.setFooterNetWorkError();
        // When records are already shown, only the footer reports the error and the list stays
        // visible.
        if (adapter.getDataCount() == 0) {
            loadingView.showFailed();
        }
    }

    private void showPreviousMonth() {
        // Stepping stops at the lower bound, whose button was greyed when that month was reached.
        if (year == minYear && month == minMonth) {
            return;
        }

        // Going back from month 1 wraps to month 12 of the previous year, so month 1 of Y becomes
        // month 12 of Y-1.
        if (month == 1) {
            month = 12;
            year -= 1;
        } else {
            month -= 1;
        }
        timeText.setText(String.format(getString(R.string.record_time), year, month));
        // The old month's records are removed before loading, so the new offset starts from an
        // empty list and the loader shows.
        if (adapter.getDataList() != null) {
            adapter.getDataList().clear();
            adapter.notifyDataSetChanged();
        }
        loadPage();
        if (year == minYear && month == minMonth) {
            previousMonthView.setTextColor(getResources().getColor(R.color.b0b0b0));
        }
        // After any step back, the next button regains its active colour.
        nextMonthView.setTextColor(getResources().getColor(R.color.ff4e4e));
    }

    private void showNextMonth() {
        if (year == maxYear && month == maxMonth) {
            return;
        }

        // Going forward from month 12 wraps to month 1 of the next year.
        if (month == 12) {
            month = 1;
            year += 1;
        } else {
            month += 1;
        }
        timeText.setText(String.format(getString(R.string.record_time), year, month));
        if (adapter.getDataList() != null) {
            adapter.getDataList().clear();
            adapter.notifyDataSetChanged();
        }
        loadPage();
        if (year == maxYear && month == maxMonth) {
            nextMonthView.setTextColor(getResources().getColor(R.color.b0b0b0));
        }
        // After any step forward, the previous button regains its active colour.
        previousMonthView.setTextColor(getResources().getColor(R.color.ff4e4e));
    }

    @Override
    public boolean isAttached() {
        // The view counts as attached until the activity starts finishing, which lets the
        // presenter drop late replies.
        return !isFinishing();
    }

    @Override
    public void setPresenter(RecordContract.RecordPresenter presenter) {
        this.presenter = presenter;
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
