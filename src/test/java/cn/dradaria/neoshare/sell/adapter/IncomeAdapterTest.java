package cn.dradaria.neoshare.sell.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import cn.dradaria.neoshare.sell.model.BillModel;

@RunWith(RobolectricTestRunner.class)
public class IncomeAdapterTest {

    private static BillModel bill(String id, int year, int month, double income) {
        BillModel bill = new BillModel();
        bill.setId(id);
        bill.setYear(year);
        bill.setMonth(month);
        bill.setIncome(income);
        return bill;
    }

    @Test
    public void theHeaderComesFirstAndEachBillIsBoundBelowIt() {
        Context context = RuntimeEnvironment.getApplication();
        View header = new View(context);
        IncomeAdapter adapter = new IncomeAdapter(context, header);
        adapter.setData(Arrays.asList(bill("7", 2024, 5, 12.5), bill("8", 2024, 4, 3)));
        FrameLayout parent = new FrameLayout(context);

        // header, two bills, loading footer
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.isFooterPosition(3));
        RecyclerView.ViewHolder head = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        assertSame(header, head.itemView);

        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2));
        adapter.onBindViewHolder(row, 2, new ArrayList<Object>());
        assertEquals("2024-4", ((TextView) row.itemView.findViewById(R.id.tv_income_item_time)).getText().toString());
        assertEquals("+ \uFFE53.00", ((TextView) row.itemView.findViewById(R.id.tv_income_item_income)).getText().toString());
        assertEquals("8", adapter.getLastBillId());
    }
}
