/*
 * Lists monthly income bills below one fixed header view supplied by the caller. The header holder
 * wraps that single view. Each bill row is inflated from layout_income_item and shows the bill's
 * year and month plus a signed amount with two decimals. Both bind overloads fill a row the same
 * way and ignore any payload, and getLastBillId returns the id of the last loaded bill.
 */
package cn.dradaria.neoshare.sell.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.utils.DecimalUtils;

import java.util.List;

public class IncomeAdapter extends BaseRecyclerAdapter<BillModel> {

  private View headerView;

  public IncomeAdapter(Context context, View headerView) {
    super(context);
    this.headerView = headerView;
    // Exactly one header slot is reserved, and createHeaderViewHolder fills it with the view given
    // here.
    setHeaderCount(1);

    initData();
  }

  @Override public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
    return new HeaderViewHolder(headerView);
  }

  @Override public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(context)
        .inflate(R.layout.layout_income_item, parent, false);
    return new ItemViewHolder(itemView);
  }

  @Override public void bindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
    super.onBindViewHolder(holder, position);

    ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

    // position indexes dataList directly, with no header offset applied in this method.
    BillModel billModel = dataList.get(position);
    itemViewHolder.timeView.setText(context.getString(R.string.income_bill_item_time, billModel.getYear(), billModel.getMonth()));
    itemViewHolder.incomeView.setText(formatAmount(billModel.getIncome()));
  }

  @Override
  public void bindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payload) {
    // The payload list is not read, and the full row is rebound exactly as in the overload above.
    super.onBindViewHolder(holder, position);

    ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

    BillModel billModel = dataList.get(position);
    itemViewHolder.timeView.setText(context.getString(R.string.income_bill_item_time, billModel.getYear(), billModel.getMonth()));
    itemViewHolder.incomeView.setText(formatAmount(billModel.getIncome()));
  }

  private String formatAmount(double amount) {
    // Zero and positive amounts get "+ " before the fullwidth yen sign U+FFE5. Negative amounts
    // get "- ", and the value is still passed to formatTwoDecimals unchanged.
    if (amount >= 0) {
      return "+ \uFFE5" + DecimalUtils.formatTwoDecimals(amount);
    } else {
      return "- \uFFE5" + DecimalUtils.formatTwoDecimals(amount);
    }
  }

  public String getLastBillId() {
    // The list must be non-empty, because with no bills get(-1) throws IndexOutOfBoundsException.
    return dataList.get(dataList.size() - 1).getId();
  }

  class HeaderViewHolder extends RecyclerView.ViewHolder {

    public HeaderViewHolder(View headerView) {
      super(headerView);
    }
  }

  class ItemViewHolder extends RecyclerView.ViewHolder {
    TextView timeView;
    TextView incomeView;

    public ItemViewHolder(View itemView) {
      super(itemView);

      timeView = (TextView) itemView.findViewById(R.id.tv_income_item_time);
      incomeView = (TextView) itemView.findViewById(R.id.tv_income_item_income);
    }
  }
}
