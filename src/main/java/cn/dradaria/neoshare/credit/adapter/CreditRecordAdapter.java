/*
 * Lists credit records in a RecyclerView, with the loading footer of BaseRecyclerAdapter switched
 * on. Each item row inflates credit_record_item and shows the record's description, formatted time
 * and signed amount.
 */
package cn.dradaria.neoshare.credit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.model.CreditRecord;
import cn.dradaria.neoshare.utils.NeoLog;

public class CreditRecordAdapter extends BaseRecyclerAdapter<CreditRecord> {

    public CreditRecordAdapter(Context context) {
        super(context);
        // init turns the footer row on, so a footer follows the records from the start.
        init();
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return new CreditViewHolder(LayoutInflater.from(XApplication.getContext()).inflate(R.layout.credit_record_item, parent, false));
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int type, int position) {
        NeoLog.info("zpy","onBindItemViewHolder");
        // Uses position as a direct index into the records list.
        CreditRecord creditRecord = getItems().get(position);
        CreditViewHolder creditViewHolder = (CreditViewHolder) holder;
        creditViewHolder.desc.setText(creditRecord.getDesc());
        creditViewHolder.time.setText(creditRecord.getTime());
        // Only a positive amount gets an explicit plus sign: 5 becomes "+" followed by the
        // formatted credit_num text, while 0 and negative values get no prefix.
        String symbol = "";
        if (creditRecord.getNum() > 0) {
            symbol = "+";
        }
        creditViewHolder.num.setText(symbol + String.format(context.getResources().getString(R.string.credit_num), creditRecord.getNum()));
    }

    /**
     * Caches the three text views of one row so that binding skips the lookups.
     */
    class CreditViewHolder extends RecyclerView.ViewHolder {
        public TextView desc;
        public TextView time;
        public TextView num;

        public CreditViewHolder(View v) {
            super(v);
            desc = (TextView) v.findViewById(R.id.desc);
            time = (TextView) v.findViewById(R.id.time);
            num = (TextView) v.findViewById(R.id.num);
        }
    }

}
