package com.dradaria.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.dradaria.photoview.listener.OnViewTapListener;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The photo viewer's page: taps reach the screen, a double tap zooms, a drag moves the zoomed photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    private PhotoView view;
    private long downTime;

    @Before
    public void setUp() {
        view = new PhotoView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void doubleTap(float x, float y) {
        tap(x, y);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        tap(x, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aSingleTapIsHandedToTheListenerWithItsPosition() {
        final float[] tapped = new float[2];
        view.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View v, float x, float y) {
                tapped[0] = x;
                tapped[1] = y;
            }
        });
        tap(40, 30);
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);

        assertEquals(40f, tapped[0], 0.01f);
        assertEquals(30f, tapped[1], 0.01f);
    }

    @Test
    public void aDoubleTapZoomsInAndTheNextOneZoomsBackOut() {
        doubleTap(100, 50);
        assertEquals(2f, view.getScale(), 0.01f);

        doubleTap(100, 50);
        assertEquals(1f, view.getScale(), 0.01f);
    }

    @Test
    public void aDragMovesTheZoomedPhotoButKeepsItOverTheWholeView() {
        doubleTap(100, 50);
        RectF zoomed = new RectF(view.getDisplayRect());
        assertEquals(400f, zoomed.width(), 0.5f);

        touch(MotionEvent.ACTION_DOWN, 100, 50);
        touch(MotionEvent.ACTION_MOVE, 130, 50);
        touch(MotionEvent.ACTION_MOVE, 160, 50);
        RectF moved = view.getDisplayRect();
        assertTrue("moved right: " + moved, moved.left > zoomed.left);

        touch(MotionEvent.ACTION_MOVE, 600, 50);
        touch(MotionEvent.ACTION_UP, 600, 50);
        RectF edge = view.getDisplayRect();
        assertEquals("the left edge stops at the view's edge", 0f, edge.left, 0.5f);
        assertTrue(edge.right >= 200f);
    }

    @Test
    public void aNewPhotoAfterZoomingIsFittedAfresh() {
        doubleTap(100, 50);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        assertEquals(new RectF(50, 0, 150, 100), view.getDisplayRect());
    }
}
