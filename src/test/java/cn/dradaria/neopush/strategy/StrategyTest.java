package cn.dradaria.neopush.strategy;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Heartbeat timing: a growing wait stops at its maximum; a strategy the server switches off gives no wait. */
@RunWith(RobolectricTestRunner.class)
public class StrategyTest {

    @Test
    public void increasingWaitGrowsByItsStepUpToItsMaximum() {
        IncreaseStrategy increase = new IncreaseStrategy(900, 3900, 600);
        assertEquals(900, increase.getCurrentInterval());
        long last = 0;
        for (int i = 0; i < 10; i++) {
            last = increase.getNextInterval();
        }
        assertEquals(3900, last);
        assertEquals(3900, increase.getCurrentInterval());
    }

    @Test
    public void aSwitchedOffStrategyGivesNoWait() throws Exception {
        IncreaseStrategy off = IncreaseStrategy.parse(new JSONObject(
                "{\"switch_on\":0,\"lock_time\":5,\"strategy\":{\"delay_min\":60,\"delay_max\":120,\"interval\":30}}"));
        assertEquals(0, off.getCurrentInterval());
        assertEquals(0, off.getNextInterval());
        IncreaseStrategy on = IncreaseStrategy.parse(new JSONObject(
                "{\"switch_on\":1,\"strategy\":{\"delay_min\":60,\"delay_max\":120,\"interval\":30}}"));
        assertEquals(90, on.getNextInterval());
    }
}
