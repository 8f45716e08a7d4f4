package cn.dradaria.neoshare.sell.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;

@RunWith(RobolectricTestRunner.class)
public class WithdrawDepositRecordAdapterTest {

    private static WithdrawDepositRecord record(int id, int status) {
        WithdrawDepositRecord record = new WithdrawDepositRecord();
        record.setId(id);
        record.setApplyDate("1700000000000");
        record.setWithdrawDepositMoney(150);
        record.setStatus(status);
        record.setReason("account name differs");
        return record;
    }

    private static TextView bindStatus(WithdrawDepositRecordAdapter adapter, RecyclerView.ViewHolder row, int position) {
        adapter.onBindViewHolder(row, position, new ArrayList<Object>());
        return (TextView) row.itemView.findViewById(R.id.tv_status);
    }

    @Test
    public void onlyARefusedWithdrawalOffersItsReason() {
        Context context = RuntimeEnvironment.getApplication();
        WithdrawDepositRecordAdapter adapter = new WithdrawDepositRecordAdapter(context, new View(context));
        adapter.setData(Arrays.asList(record(11, -1), record(12, 3)));

        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(1));
        TextView refused = bindStatus(adapter, row, 1);
        assertEquals(context.getString(R.string.verify_failed), refused.getText().toString());
        assertTrue(refused.isClickable());

        // the same row recycled for a paid withdrawal
        TextView paid = bindStatus(adapter, row, 2);
        assertEquals(context.getString(R.string.pay_success), paid.getText().toString());
        assertFalse(paid.isClickable());
        assertEquals(12, adapter.getLastId());
    }
}
