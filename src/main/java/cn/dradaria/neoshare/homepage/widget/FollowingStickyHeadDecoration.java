/*
 * Pins a copy of the top feed card's header over the RecyclerView and makes that copy's buttons
 * tappable. On each draw, onDrawOver binds a FollowingStickyView to the Feed of the first visible
 * child, measures it, and draws it shifted up as that card scrolls away. It records the result in
 * stickyVisible and offsetY. As an item touch listener, the class feeds touches to a
 * GestureDetector. Its single-tap handler reads those two fields, maps the tap into header
 * coordinates and clicks the first clickable child under it, so taps always follow the most recent
 * draw.
 */
package cn.dradaria.neoshare.homepage.widget;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.homepage.adapter.FollowingCardViewHolder;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

public class FollowingStickyHeadDecoration extends RecyclerView.ItemDecoration
        implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;
    private FollowingStickyView stickyView;
    private int offsetY;
    private boolean stickyVisible;


    public FollowingStickyHeadDecoration(RecyclerView recyclerView,
                                         FollowingStickyView.FeedActionListener listener) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), new TapGestureListener());

        // The header is never added to a view hierarchy, so onDrawOver measures, lays out and
        // draws it by hand.
        this.stickyView = new FollowingStickyView(recyclerView.getContext());
        stickyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        stickyView.setTitleClickListener(listener);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Reset on every frame, so a tap is taken by the header only when the last draw showed it.
        stickyVisible = false;

        int topPosition = parent.getChildCount() > 0 ? parent.getChildAdapterPosition(parent.getChildAt(0)) : -1;
        View topChildView = parent.getChildAt(0);
        if (topChildView != null) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(topChildView);
            // Only card rows get a header. When a header row or any other row is on top, nothing
            // is drawn.
            if (holder instanceof FollowingCardViewHolder) {
                stickyVisible = true;
            } else {
                return;
            }
        } else {
            return;
        }

        CommonRcvAdapter adapter = ((CommonRcvAdapter) recyclerView.getAdapter());
        // Adapter positions count header rows and the data list does not. With one header and the
        // top child at position 3, the feed is data item 2. An index out of range skips the bind,
        // and the header draws with its previous feed.
        int realPosition = topPosition - adapter.getHeaderCount();
        if (realPosition >= 0 && realPosition < adapter.getDataList().size()) {
            Feed feed = (Feed) adapter.getDataList().get(realPosition);
            stickyView.bindFeed(feed, topPosition - adapter.getHeaderCount());
        }

        if (stickyVisible) {
            layoutSticky(parent);
            c.save();
            // This runs after layoutSticky so that stickyView.getHeight() is current.
            offsetY = calculateOffset(parent);
            c.translate(0, offsetY);
            stickyView.draw(c);
            c.restore();
        }
    }

    /**
     * Returns 0 while the top card's bottom is at or below the header's height. Otherwise it
     * returns how far to raise the header so its bottom meets the card's bottom: a height of 120
     * and a card bottom of 80 give -40.
     */
    private int calculateOffset(RecyclerView parent) {
        if (parent.getChildCount() > 0) {
            View view = parent.getChildAt(0);
            if (view != null) {
                int bottom = parent.getChildViewHolder(view).itemView.getBottom();
                return (bottom < stickyView.getHeight()) ? bottom - stickyView.getHeight() : 0;
            }
        }
        return 0;
    }

    /**
     * MATCH_PARENT fixes the width to exactly the list's width. The UNSPECIFIED height spec
     * combined with WRAP_CONTENT lets the header take its natural height. The header is placed at
     * the origin, and only the canvas translation moves it.
     */
    private void layoutSticky(RecyclerView parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                0, stickyView.getLayoutParams().width);

        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                0, stickyView.getLayoutParams().height);

        stickyView.measure(childWidthSpec, childHeightSpec);
        stickyView.layout(0, 0, stickyView.getMeasuredWidth(), stickyView.getMeasuredHeight());
        stickyView.requestLayout();
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returns true only when onSingleTapUp consumes a tap on the header. RecyclerView then
        // intercepts, so the card underneath gets a cancel instead of a click.
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }


    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isTouchOnSticky(e)) {
                // offsetY is zero or negative, so subtracting it moves the point down into header
                // space. With offsetY at -40, a tap at y 30 maps to 70.
                float[] localPoint = new float[]{e.getX(), e.getY() - offsetY};
                if (hitTestGroup(localPoint, stickyView)) {
                    recyclerView.playSoundEffect(SoundEffectConstants.CLICK);
                }
                // The tap is consumed even when no child was hit, so taps on empty header space
                // never reach the list.
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        /**
         * points are in the coordinate space of viewGroup's parent. Each child is tested against
         * the point shifted by viewGroup's own left and top. Children are tried in index order,
         * nested groups are searched depth-first, and the group itself is tested last, so the
         * first clickable hit wins.
         */
        private boolean hitTestGroup(float[] points, ViewGroup viewGroup) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                if (isViewGroup(view)) {
                    if (hitTestGroup(
                            toLocalPoint(viewGroup, points),
                            (ViewGroup) view)) {
                        return true;
                    }
                } else {
                    if (performClickIfHit(
                            toLocalPoint(viewGroup, points),
                            view)) {
                        return true;
                    }
                }
            }
            return performClickIfHit(points, viewGroup);
        }

        // Shifts a point by the view's left/top offset within its parent.
        public float[] toLocalPoint(View view, float[] points) {
            return new float[]{points[0] - view.getLeft(), points[1] - view.getTop()};
        }

        private boolean isViewGroup(View view) {
            return view instanceof ViewGroup;
        }

        /**
         * Bounds are exclusive on every side. The hit area extends 16 pixels above and below the
         * view but not to the left or right. A hit on a view that is not clickable returns false,
         * so the search goes on.
         */
        private boolean performClickIfHit(float[] localPoint, View view) {
            if (localPoint[0] <= view.getLeft() ||
                    localPoint[0] >= view.getRight() ||
                    localPoint[1] >= view.getBottom() + 16 ||
                    localPoint[1] <= view.getTop() - 16) {
                return false;
            }

            if (view.isClickable()) {
                view.performClick();
                return true;
            }
            return false;
        }
    }


    private boolean isTouchOnSticky(MotionEvent e) {
        // With offsetY at -40 and a height of 120, only touches above y 80 count.
        return stickyVisible ? e.getY() < offsetY + stickyView.getHeight() : false;
    }
}
