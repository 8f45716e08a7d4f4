package cn.dradaria.neoshare.umeng;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.share.ImageSelectionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * Umeng statistics: a screen's visit (resume, pause) and the events of its controls reach Umeng's
 * agent, the event with its category and action, in the order they happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UmengStatisticsTest.UmengAgent.class, instrumentedPackages = "com.umeng.analytics")
public class UmengStatisticsTest {

    /** What Umeng's agent is handed (its sending to Umeng's servers cannot run here). */
    @Implements(className = "com.umeng.analytics.MobclickAgent")
    public static class UmengAgent {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String id, String value) {
            calls.add("event " + id + " " + value);
        }

        @Implementation
        protected static void onResume(Context context) {
            calls.add("resume " + context.getClass().getSimpleName());
        }

        @Implementation
        protected static void onPause(Context context) {
            calls.add("pause " + context.getClass().getSimpleName());
        }
    }

    @Test
    public void thePickersVisitAndItsNextStepAreReported() throws Exception {
        UmengAgent.calls.clear();
        ActivityController<ImageSelectionActivity> picker = Robolectric.buildActivity(ImageSelectionActivity.class).setup();
        picker.get().findViewById(R.id.imageselection_next_layout).performClick();
        ShadowLooper.idleMainLooper();
        picker.pause();
        assertEquals(Arrays.asList("resume ImageSelectionActivity", "event UpLoadPhoto SELECT_Next",
                "pause ImageSelectionActivity"), UmengAgent.calls);
    }
}
