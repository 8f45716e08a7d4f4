/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on a GestureListener, and
 * picks an implementation by platform level. Each handler builds on the one below it. The scale
 * handler feeds every event to a ScaleGestureDetector and then passes it to the multi-touch
 * handler. That handler works out which pointer drives dragging and hands the event to the
 * single-touch drag and fling logic. Callers pass every MotionEvent into onTouchEvent, starting
 * with ACTION_DOWN, and can call isScaling to tell a pinch from a drag.
 */
package com.dradaria.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class GestureHandler {

    /**
     * Assigned by create only after construction, so constructors must not use it; the scale
     * callback reads it at call time.
     */
    GestureListener listener;

    public interface GestureListener {
        public void onDrag(float dx, float dy);
        public void onFling(float startX, float startY, float velocityX, float velocityY);
        /**
         * The factor is relative to the previous scale event, not to the start of the pinch.
         */
        public void onScale2(float scaleFactor, float focusX, float focusY);
    }

    public abstract boolean onTouchEvent(MotionEvent ev);

    public abstract boolean isScaling();

    /**
     * Below API 5 there is only one pointer, and below API 8 there is no ScaleGestureDetector; for
     * example, API 7 gets multi-touch dragging without pinch scaling.
     */
    public static GestureHandler create(Context context, GestureListener listener) {
        GestureHandler handler;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            handler = new SingleTouchHandler(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            handler = new MultiTouchHandler(context);
        } else {
            handler = new ScaleGestureHandler(context);
        }
        handler.listener = listener;
        return handler;
    }

    private static class SingleTouchHandler extends GestureHandler {

        /**
         * Obtained on each ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL, so it is null
         * between gestures.
         */
        private VelocityTracker velocityTracker;
        private boolean isDragging;

        float lastX;
        float lastY;

        final float touchSlop;
        final float minFlingVelocity;

        public SingleTouchHandler(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            touchSlop = configuration.getScaledTouchSlop();
        }

        float getPrimaryX(MotionEvent event) {
            return event.getX();
        }

        float getPrimaryY(MotionEvent event) {
            return event.getY();
        }

        @Override
        public boolean isScaling() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // The action is compared unmasked, so multi-touch pointer down and up events match no
            // case and are ignored here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);

                    lastX = getPrimaryX(event);
                    lastY = getPrimaryY(event);
                    isDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    final float x = getPrimaryX(event);
                    final float y = getPrimaryY(event);
                    // Until dragging starts, lastX and lastY hold the down point, so the slop test
                    // measures the total distance from the touch, not the step since the previous
                    // move.
                    final float dx = x - lastX, dy = y - lastY;

                    if (!isDragging) {
                        // Once true, this stays set until the next down, and the first onDrag
                        // includes the slop distance: with a slop of 8, a move of (6, 8) gives a
                        // distance of 10, so onDrag receives (6, 8).
                        isDragging = FloatMath.sqrt(dx * dx + dy * dy) >= touchSlop;
                    }

                    if (isDragging) {
                        listener.onDrag(dx, dy);
                        lastX = x;
                        lastY = y;
                        // Movement inside the slop is never added to the tracker, so it does not
                        // count toward fling speed.
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {

                    // Only a drag can fling. The larger velocity component must reach the minimum,
                    // and both are negated: with a minimum of 50 and a velocity of (-1200, 30),
                    // onFling gets (1200, -30) and the lift position.
                    if (isDragging && velocityTracker != null) {
                        lastX = getPrimaryX(event);
                        lastY = getPrimaryY(event);

                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);
                        //上面这个参数是速度单位，这里是每秒的速度

                        final float vX = velocityTracker.getXVelocity();
                        final float vY = velocityTracker.getYVelocity();
                        //因为有设置单位所以拿到速度是每秒的像素

                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            //上面这个参数可以拿到最小滑动速度，小于这个值没有弹性
                            listener.onFling(lastX, lastY, -vX, -vY);
                            //回调
                        }
                    }

                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }
            // Every event is consumed, so the view keeps receiving the rest of the gesture.
            return true;
        }
    }

    @TargetApi(5)
    private static class MultiTouchHandler extends SingleTouchHandler {

        /**
         * The id of the pointer that drives dragging, or -1 between gestures. The index is
         * recomputed from it on every event because indices shift as pointers come and go.
         */
        private int activePointerId = -1;
        private int activePointerIndex = 0;

        public MultiTouchHandler(Context context) {
            super(context);
        }

        @Override
        float getPrimaryX(MotionEvent event) {
            // findPointerIndex gives -1 for an absent id, which makes getX throw; the first
            // pointer's coordinate is used instead.
            try {
                return event.getX(activePointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        float getPrimaryY(MotionEvent event) {
            try {
                return event.getY(activePointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The lifting pointer's index is packed into the action bits; for example,
                    // lifting the second finger gives index 1.
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    // If the active pointer lifts, the other of the first two takes over, and
                    // lastX and lastY are reset to its position so the next move does not jump by
                    // the distance between the fingers.
                    if (pointerId == activePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                    break;
            }
            // With no active pointer, id 0 is looked up; the getters above then read this index.
            activePointerIndex = event.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
            return super.onTouchEvent(event);
        }
    }

    @TargetApi(8)
    private static class ScaleGestureHandler extends MultiTouchHandler {

        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * it is passed to the detector.
         */
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Returning true makes the next factor start from this event, so factors
                        // multiply: 1.1 then 1.1 is about 1.21 overall.
                        listener.onScale2(detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
                        //缩放比例
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }
                };

        private final ScaleGestureDetector scaleDetector;

        public ScaleGestureHandler(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isScaling() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector's result is ignored, so drag callbacks still fire during a pinch.
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }
}
