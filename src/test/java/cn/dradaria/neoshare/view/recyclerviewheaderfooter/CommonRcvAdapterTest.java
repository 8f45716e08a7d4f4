package cn.dradaria.neoshare.view.recyclerviewheaderfooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;

@RunWith(RobolectricTestRunner.class)
public class CommonRcvAdapterTest {

    /** Makes and binds its rows under one of the other names, and has a loading footer. */
    static class NamesAdapter extends CommonRcvAdapter<String> implements HeaderFooterAdapter {
        LoadingFooter footer;

        NamesAdapter() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            footer = new LoadingFooter(parent.getContext());
            return new BoxViewHolder(footer);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
            return new BoxViewHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindItemHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public LoadingFooter getLoadingFooter() {
            return footer;
        }
    }

    @Test
    public void rowsAreMadeAndBoundThroughTheFormTheSubclassOverrides() {
        NamesAdapter adapter = new NamesAdapter();
        adapter.setData(Arrays.asList("Ann", "Bo"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(3, adapter.getItemCount());
        assertTrue(adapter.isFooterPosition(2));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        assertEquals("Bo", ((TextView) row.itemView).getText().toString());

        RecyclerView.ViewHolder last = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2));
        adapter.setFooterTheEnd();
        assertEquals(LoadingFooter.State.TheEnd, ((LoadingFooter) last.itemView).getState());
    }
}
