package cn.dradaria.neoshare.view.greedolayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.dradaria.neoshare.view.greedolayout.sizing.GreedoFooterHost;

@RunWith(RobolectricTestRunner.class)
public class GreedoLayoutManagerTest {

    /** Photos of the given aspect ratios, then one footer row. */
    private static class Photos extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GreedoFooterHost {
        private final double[] ratios;

        Photos(double... ratios) {
            this.ratios = ratios;
        }

        @Override
        public double getItemAspectRatio(int position) {
            return position < ratios.length ? ratios[position] : 1;
        }

        @Override
        public int getItemCount() {
            return ratios.length + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setText("row");
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    @Test
    public void photosAreLaidInFullWidthRowsNoTallerThanTheMaximumAndTheFooterBelow() {
        Photos photos = new Photos(1, 1, 2, 0.5, 1.5);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        GreedoLayoutManager manager = new GreedoLayoutManager(photos);
        manager.setHasHeaderFooter(true);
        manager.setMaxRowHeight(400);
        list.setLayoutManager(manager);
        list.setAdapter(photos);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);

        // Two squares give 500 px: too tall, so a third (ratio 2) joins; 1000 / 4 = 250.
        RowCalculator rows = manager.getRowCalculator();
        assertEquals(0, rows.getRowForPosition(2));
        assertEquals(1, rows.getRowForPosition(3));
        assertEquals(250, manager.getSizeForPosition(0).getHeight());
        assertEquals(1000, manager.getSizeForPosition(0).getWidth() + manager.getSizeForPosition(1).getWidth()
                + manager.getSizeForPosition(2).getWidth());
        // 0.5 + 1.5 gives 500 px, still too tall, and no photo is left: the row keeps 400 px.
        assertEquals(400, manager.getSizeForPosition(4).getHeight());
        assertEquals(600, manager.getSizeForPosition(4).getWidth());

        assertEquals(6, list.getChildCount());
        View footer = manager.findViewByPosition(5);
        assertEquals(650, footer.getTop());
        assertEquals(1000, footer.getWidth());
        assertEquals(0, manager.findFirstVisibleItemPosition());
    }

    @Test
    public void scrollingStopsAtTheEndOfTheRows() {
        Photos photos = new Photos(1, 1, 1, 1, 1, 1);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        GreedoLayoutManager manager = new GreedoLayoutManager(photos);
        manager.setMaxRowHeight(1000);
        list.setLayoutManager(manager);
        list.setAdapter(photos);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1500);

        // Seven squares of 1000 px, one a row: 7000 px of rows in a 1500 px window.
        list.scrollBy(0, 10000);

        assertEquals(5500, list.computeVerticalScrollOffset());
        assertEquals(5, manager.findFirstVisibleItemPosition());
        assertTrue(manager.findViewByPosition(6).getBottom() <= 1500);
    }
}
