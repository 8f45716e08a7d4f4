/*
 * Scroll view that takes over touch only for gestures that are mostly vertical, leaving mostly
 * horizontal drags to its children. It adds up the absolute x and y movement since the last
 * ACTION_DOWN, and declines to intercept while the horizontal total is larger.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {


    public VerticalScrollView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    private float lastX;

    private float lastY;

    private float totalDeltaX;

    private float totalDeltaY;
@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Totals are per gesture, so each new touch starts from zero.
            totalDeltaX = totalDeltaY = 0.0f;
            lastX = event.getX();
            lastY = event.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            float currentX = event.getX();
            float currentY = event.getY();
            // Absolute steps are summed, so back-and-forth motion counts in full; e.g. moves
            // (+10,+2) then (-10,+3) give 20 against 5, still horizontal.
            totalDeltaX += Math.abs(currentX - lastX);
            totalDeltaY += Math.abs(currentY - lastY);
            lastX = currentX;
            lastY = currentY;

            // Leave mostly horizontal moves to the children
            if (totalDeltaX > totalDeltaY) {
                return false;
            }
            break;
        }
        // Down events and mostly vertical moves go to the normal ScrollView logic, which decides
        // whether to start scrolling.
        return super.onInterceptTouchEvent(event);
    }
}
