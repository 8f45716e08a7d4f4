package cn.dradaria.neoshare.utils;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandlerUtilTest {

    @Test
    public void anUrgentMessageGoesAheadOfTheWaitingOnes() {
        final List<String> seen = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what + ":" + msg.obj);
            }
        };
        ShadowLooper.pauseMainLooper();

        HandlerUtil.postMessage(handler, 1);
        MessageSender.send(handler, 2, "two");
        HandlerUtil.postObjectNow(handler, 3, "skin");
        HandlerUtil.postMessage(null, 4);
        ShadowLooper.idleMainLooper();

        assertEquals("[3:skin, 1:null, 2:two]", seen.toString());
    }
}
