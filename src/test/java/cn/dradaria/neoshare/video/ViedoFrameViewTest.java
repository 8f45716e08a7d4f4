package cn.dradaria.neoshare.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The trim screen's frame strip: dragging its handles reports the range to the trim listener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ViedoFrameViewTest {
    private final List<String> calls = new ArrayList<>();
    private ViedoFrameView strip;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        strip = new ViedoFrameView(activity);
        activity.setContentView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        strip.setFrameListener(new IDragListener() {
            @Override
            public void onStartTimeChanged(int startPos, int position, int length) {
                calls.add("start " + startPos + " " + position + " " + length);
            }

            @Override
            public void onEndTimeChanged(int endPos, int position, int length) {
                calls.add("end " + endPos + " " + position + " " + length);
            }

            @Override
            public void onTouchRelase() {
                calls.add("release");
            }

            @Override
            public void onPlayTimeChanged(int pos, int total) {
                calls.add("play " + pos + " " + total);
            }
        });
    }

    private void drag(int handleId, float from, float to) {
        View handle = strip.findViewById(handleId);
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void draggingTheHandlesReportsTheRangeOnTheStrip() {
        int strip = this.strip.findViewById(R.id.frame_bitmap).getWidth();
        int endLeft = this.strip.findViewById(R.id.end_time).getLeft();
        assertEquals(1080 - 24, strip);

        drag(R.id.start_time, 0, 100);
        assertEquals("start 100 " + (endLeft - 12) + " " + strip, calls.get(0));

        drag(R.id.end_time, 1000, 900);
        assertEquals("end 100 " + (endLeft - 100 - 12) + " " + strip, calls.get(1));
    }

    @Test
    public void aHandleDraggedPastTheOtherStopsBesideItAndTheOtherStillMovesFromWhereItIs() {
        View start = strip.findViewById(R.id.start_time);
        View end = strip.findViewById(R.id.end_time);
        drag(R.id.start_time, 0, 100);
        drag(R.id.end_time, 1000, 0);
        assertEquals(start.getRight() + 1, end.getLeft());
        drag(R.id.start_time, 100, 101);
        assertEquals(101, start.getLeft());

        drag(R.id.end_time, 100, 600);
        drag(R.id.start_time, 100, 900);
        assertEquals(end.getLeft() - 1, start.getRight());
        int endLeft = end.getLeft();
        drag(R.id.end_time, 600, 601);
        assertEquals(endLeft + 1, end.getLeft());
    }

    @Test
    public void aNarrowedRangeIsHighlightedUntilReset() {
        // the range still spans most of the strip: not a cut
        drag(R.id.start_time, 0, 100);
        assertFalse(strip.isHighlighted());

        drag(R.id.start_time, 100, 300);
        assertTrue(strip.isHighlighted());
        assertEquals(View.INVISIBLE, strip.findViewById(R.id.play_time).getVisibility());

        strip.resetState();
        assertFalse(strip.isHighlighted());
        assertEquals(View.VISIBLE, strip.findViewById(R.id.play_time).getVisibility());
    }

    @Test
    public void aHandleCannotLeaveTheStrip() {
        drag(R.id.start_time, 0, -50);
        assertEquals(0, strip.findViewById(R.id.start_time).getLeft());
        assertTrue(calls.get(0), calls.get(0).startsWith("start 0 "));
    }
}
