package cn.dradaria.neoshare.view.recyclerview_swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.dradaria.neoshare.R;

/**
 * The followers page's swipe list: rows of a type that the creator gives a menu open it on a drag
 * to the left, a tap on the menu reports the row's adapter position (headers counted) and closes
 * it; rows of other types are plain.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeMenuRecyclerViewTest {

    /** Like the followers adapter: one header row, and the item's view type from its data. */
    static class Rows extends SwipeMenuAdapter<Integer> {
        Rows(Activity activity) {
            super(activity);
            setHeaderCount(1);
        }

        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            return type == TYPE_ITEM ? getDataList().get(position - getHeaderCount()) : type;
        }

        @Override
        public View onCreateItemView(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
            return text;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(View itemView, int viewType) {
            return new BoxViewHolder(itemView);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clickedPositions = new ArrayList<Integer>();

    private SwipeMenuRecyclerView showList(Integer... types) {
        SwipeMenuRecyclerView list = new SwipeMenuRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu left, SwipeMenu right, int viewType) {
                if (viewType == 3000) {
                    right.addMenuItem(new SwipeMenuItem(activity).setTitle(R.string.add_special_follower)
                            .setBackground(R.color.c463838).setWidth(200).setHeight(-1));
                }
            }
        });
        list.setSwipeMenuItemClickListener(new OnSwipeMenuItemClickListener() {
            @Override
            public void onMenuItemClick(SwipeMenuBridge bridge, int position, int menuPosition, int direction) {
                clickedPositions.add(position);
                bridge.closeMenu();
            }
        });
        Rows rows = new Rows(activity);
        rows.setData(Arrays.asList(types));
        list.setAdapter(rows);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(1000, 2000));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 2000);
        return list;
    }

    private void drag(View row, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = fromX + (toX - fromX) * i / 5;
            row.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aRowWithAMenuOpensOnADragLeftAndReportsItsPositionOnATap() {
        SwipeMenuRecyclerView list = showList(3000, 3000);
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertTrue(row instanceof SwipeMenuLayout);
        SwipeMenuLayout layout = (SwipeMenuLayout) row;

        drag(row, 900, 300);
        assertTrue(layout.isMenuOpen());

        TextView button = (TextView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        assertEquals(activity.getString(R.string.add_special_follower), button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(2), clickedPositions);
        assertTrue(!layout.isMenuOpen());
    }

    @Test
    public void aShortDragSnapsBackAndARowWithoutAMenuIsPlain() {
        SwipeMenuRecyclerView list = showList(3000, 4000);
        SwipeMenuLayout withMenu = (SwipeMenuLayout) list.findViewHolderForAdapterPosition(1).itemView;
        drag(withMenu, 900, 850);
        assertTrue(!withMenu.isMenuOpen());

        View plain = list.findViewHolderForAdapterPosition(2).itemView;
        assertTrue(plain instanceof TextView);
    }
}
