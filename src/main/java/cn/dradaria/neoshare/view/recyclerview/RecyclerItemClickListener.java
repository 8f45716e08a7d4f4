/*
 * Turns touches on a RecyclerView into item click and long-click callbacks that carry the child
 * view and its adapter position. onInterceptTouchEvent feeds events that land on a child to a
 * GestureDetector. When the detector reports a single tap up, the click is delivered and the event
 * is intercepted. Long presses come from the detector's own callback, which looks the child up
 * again at the press location.
 */
package cn.dradaria.neoshare.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * recyclerView的点击事件拦截处理类
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View childView, int position);
        public void onItemLongClick(View childView, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for the up event
                // of a tap, which is the signal onInterceptTouchEvent uses to fire onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The position comes from getChildAdapterPosition and is RecyclerView.NO_POSITION
                // (-1) when the child's adapter position cannot be resolved.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(childView != null && itemClickListener != null){
                    itemClickListener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only when the event lands on a child and a listener exists. Events
        // outside any child never reach it, which can leave it with a partial gesture.
        if (childView != null && itemClickListener != null && gestureDetector.onTouchEvent(e)) {
            itemClickListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
            // Intercepting here consumes the tap so the child does not also handle it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
