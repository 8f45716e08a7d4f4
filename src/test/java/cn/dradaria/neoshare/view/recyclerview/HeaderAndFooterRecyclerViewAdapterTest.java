package cn.dradaria.neoshare.view.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.neoshare.view.recyclerview.footer.FooterStateManager;
import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

@RunWith(RobolectricTestRunner.class)
public class HeaderAndFooterRecyclerViewAdapterTest {

    private static class Names extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> names = new ArrayList<String>();

        @Override
        public int getItemCount() {
            return names.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(names.get(position));
        }
    }

    @Test
    public void theListShowsHeaderItemsAndTheLoadMoreFooterInThatOrder() {
        Names names = new Names();
        names.names.add("a");
        names.names.add("b");
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        HeaderAndFooterRecyclerViewAdapter wrapper = new HeaderAndFooterRecyclerViewAdapter();
        wrapper.setAdapter(names);
        list.setAdapter(wrapper);
        TextView header = new TextView(RuntimeEnvironment.getApplication());
        wrapper.addHeaderView(header);

        assertEquals(LoadingFooter.State.Normal, FooterStateManager.getFooterState(list));
        FooterStateManager.setFooterState(RuntimeEnvironment.getApplication(), list, LoadingFooter.State.TheEnd, null);
        names.names.add("c");
        names.notifyItemInserted(2);
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 2000);

        assertEquals(5, list.getChildCount());
        assertSame(header, list.getChildAt(0));
        assertEquals("c", ((TextView) list.getChildAt(3)).getText().toString());
        assertTrue(list.getChildAt(4) instanceof LoadingFooter);
        assertEquals(LoadingFooter.State.TheEnd, FooterStateManager.getFooterState(list));
        assertTrue(wrapper.isHeader(0));
        assertFalse(wrapper.isFooter(3));
        assertTrue(wrapper.isFooter(4));
    }

    @Test
    public void aTapOnTheFooterRetriesOnlyAfterANetworkError() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        HeaderAndFooterRecyclerViewAdapter wrapper = new HeaderAndFooterRecyclerViewAdapter();
        wrapper.setAdapter(new Names());
        list.setAdapter(wrapper);
        final List<String> retries = new ArrayList<String>();
        View.OnClickListener retry = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retries.add("retry");
            }
        };

        FooterStateManager.setFooterState(RuntimeEnvironment.getApplication(), list, LoadingFooter.State.NetWorkError, retry);
        wrapper.getFooterView().performClick();
        FooterStateManager.setFooterState(RuntimeEnvironment.getApplication(), list, LoadingFooter.State.Loading, retry);
        wrapper.getFooterView().performClick();

        assertEquals(1, retries.size());
    }
}
