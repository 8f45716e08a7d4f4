/*
 * Lists withdrawal records beneath one header view supplied by the caller. Each row shows the
 * apply date, the amount with a fullwidth yen sign and a status label. bindItemViewHolder hands
 * each record to bindRecord, which maps the numeric status to text; for status -1 it makes the
 * status tappable so a dialog shows the record's reason. Other statuses reset the status view's
 * clickability and color because row holders are reused, and isEmpty and getLastId let callers
 * inspect the loaded list.
 */
package cn.dradaria.neoshare.sell.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.DecimalUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class WithdrawDepositRecordAdapter
    extends BaseRecyclerAdapter<WithdrawDepositRecord> {
  private final static String TAG =
          WithdrawDepositRecordAdapter.class.getSimpleName();
  private View headerView;

  public WithdrawDepositRecordAdapter(Context context, View headerView) {
    super(context);
    this.headerView = headerView;
    // One header slot is reserved, and it is filled by the view given to this constructor.
    setHeaderCount(1);
    initData();
  }

  @Override
  public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
    return new HeaderViewHolder(headerView);
  }

  @Override
  public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(context)
        .inflate(R.layout.withdraw_deposit_item, parent,
            false);
    return new ItemViewHolder(itemView);
  }

  @Override public void bindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int
          position) {
    super.bindItemViewHolder(holder, viewType, position);
    // The base binding runs before this row's own fields are set. position indexes dataList
    // directly.
    WithdrawDepositRecord record = dataList.get(position);
    final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
    bindRecord(itemViewHolder, record, position);
  }

  private void bindRecord(ItemViewHolder itemViewHolder, WithdrawDepositRecord withdrawDepositRecord,
                         int position) {
    // A null record is only logged, so the reused row keeps whatever text it showed last.
    if (withdrawDepositRecord == null) {
      NeoLog.debug(TAG, "withdrawDepositRecord is null");
    } else {
      NeoLog.debug(TAG, "withdrawDepositRecord==" + withdrawDepositRecord.toString());
      String applyDate = withdrawDepositRecord.getApplyDate();
      // applyDate must hold a decimal long, since Long.parseLong throws NumberFormatException on
      // null or non-numeric text. The parsed value is then formatted as year-month-day.
      itemViewHolder.dateView.setText(DateUtils2.formatWithPattern(Long.parseLong(applyDate),
              "yyyy-MM-dd"));
      itemViewHolder.moneyView.setText("\uFFE5" + DecimalUtils.formatTwoDecimals(
              withdrawDepositRecord.getWithdrawDepositMoney()));
      int status = withdrawDepositRecord.getStatus();
      setStatusText(itemViewHolder, status);
      // Failed verification: the status becomes tappable to show the reason
      if (status == -1) {
        showFailReason(itemViewHolder, withdrawDepositRecord.getReason());
      } else {
        // A recycled holder may still carry the listener and grey color that showFailReason set
        // for an earlier record, so clickability and the red color are reset here.
        itemViewHolder.statusView.setClickable(false);
        itemViewHolder.statusView.setTextColor(context.getResources().getColor(R.color.ff4e4e));
      }
    }
  }

  /**
   * Statuses -2 to 3 map to string resources. Any other value, including the -100 a
   * WithdrawDepositRecord starts with, leaves the status blank.
   */
  private void setStatusText(ItemViewHolder itemViewHolder, int status) {
    String text;
    switch (status) {
      case -2:
        text = context.getResources().getString(R.string.pay_failed);
        break;
      case -1:
        text = context.getResources().getString(R.string.verify_failed);
        break;
      case 0:
        text = context.getResources().getString(R.string.wait_verify);
        break;
      case 1:
        text = context.getResources().getString(R.string.wait_pay);
        break;
      case 2:
        text = context.getResources().getString(R.string.paying);
        break;
      case 3:
        text = context.getResources().getString(R.string.pay_success);
        break;
      default:
        text = "";
        break;
    }
    itemViewHolder.statusView.setText(text);
  }

  /**
   * The reason is captured by the click listener, so each tap shows the reason of the record that
   * was bound when the listener was set.
   */
  private void showFailReason(ItemViewHolder itemViewHolder, final String reason) {
    itemViewHolder.statusView.setTextColor(context.getResources().getColor(R.color.b0b0b0));
    itemViewHolder.statusView.setClickable(true);
    itemViewHolder.statusView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, WithdrawDepositRecordAdapter.class);
        // The adapter's context is cast to Activity on every tap, so the adapter must be built
        // with an Activity context or the tap throws ClassCastException.
        DialogUtils.newTitledSingleButtonDialog((Activity) context,
                XApplication.getXResource().getString(R.string.verify_failed_reason),
                reason,
                XApplication.getXResource().getString(R.string.know),
                new View.OnClickListener() {
                  // The dialog button's listener does nothing beyond recording the click with the
                  // crash-trail hook.
                  @Override
                  public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, WithdrawDepositRecordAdapter.class);
                  }
                });
      }
    });
  }

  public boolean isEmpty() {
    return dataList == null || dataList.size() == 0;
  }

  public int getLastId() {
    // Returns -1 for a null or empty list instead of indexing past the end, unlike
    // IncomeAdapter.getLastBillId.
    return isEmpty() ? -1
            : dataList.get(dataList.size() - 1).getId();
  }

  class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(View itemView) {
      super(itemView);
    }
  }

  class ItemViewHolder extends RecyclerView.ViewHolder {
    public TextView dateView;
    public TextView moneyView;
    public TextView statusView;
    public ItemViewHolder(View itemView) {
      super(itemView);
      dateView = (TextView) itemView.findViewById(R.id.tv_apply_date);
      moneyView = (TextView) itemView.findViewById(R.id.tv_withdraw_deposit_money);
      statusView = (TextView) itemView.findViewById(R.id.tv_status);
    }
  }

}
