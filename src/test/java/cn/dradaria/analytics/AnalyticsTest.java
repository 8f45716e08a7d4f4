package cn.dradaria.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.dradaria.analytics.core.AnalyticsConfig;
import cn.dradaria.analytics.core.NubiaAnalytic;
import cn.dradaria.analytics.util.ReportBatcher;
import cn.dradaria.trafficcontrol.bean.ReportInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Analytics: start-up without the traffic control service, and how reports are cut into batches. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static String json(int length) {
        return new String(new char[length]).replace('\0', 'x');
    }

    @Test
    public void withoutTrafficControlTheAppIsToldNotToSend() {
        Context context = RuntimeEnvironment.getApplication();
        final boolean[] answer = {true};
        final String[] id = {null};
        NubiaAnalytic.initialize2(context, "app", "key", "channel", (result, uuid) -> {
            answer[0] = result;
            id[0] = uuid;
        }, true);
        assertFalse(answer[0]);
        assertEquals("", id[0]);
        assertEquals("app", AnalyticsConfig.appId);
        try {
            NubiaAnalytic.initialize2(context, "app", "", "channel", (result, uuid) -> { }, true);
            throw new AssertionError("an empty key was taken");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("empty"));
        }
    }

    @Test
    public void longRecordsAreSplitAndShortOnesGrouped() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsConfig.appId = "app";
        // 5000 chars: three parts of at most 2048, each its own batch
        List<ArrayList<ReportInfoBean>> split = ReportBatcher.buildReportBatches(context, Collections.singletonList(json(5000)));
        assertEquals(3, split.size());
        for (ArrayList<ReportInfoBean> batch : split) {
            assertEquals(1, batch.size());
        }
        // short records share a batch; the record that takes the total past 2048 starts the next
        List<ArrayList<ReportInfoBean>> grouped = ReportBatcher.buildReportBatches(context,
                Arrays.asList(json(1000), json(1000), json(1000), json(100)));
        assertEquals(2, grouped.size());
        assertEquals(2, grouped.get(0).size());
        assertEquals(2, grouped.get(1).size());

        AnalyticsConfig.appId = null;
        assertTrue(ReportBatcher.buildReportBatches(context, Collections.singletonList(json(10))).isEmpty());
    }

    @Test
    public void shortRecordsBeforeALongOneAreKept() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsConfig.appId = "app";
        // the short record keeps a batch of its own ahead of the long one's two parts
        List<ArrayList<ReportInfoBean>> batches = ReportBatcher.buildReportBatches(context,
                Arrays.asList(json(10), json(3000)));
        assertEquals(3, batches.size());
        assertEquals(1, batches.get(0).size());
        AnalyticsConfig.appId = null;
    }
}
