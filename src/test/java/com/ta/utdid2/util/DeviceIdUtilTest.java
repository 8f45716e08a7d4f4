package com.ta.utdid2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device id: a 16-byte random id, as unwrapped Base64, when the phone gives none. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdUtilTest {

    @Test
    public void withoutAPhoneIdARandomIdIsMade() {
        String id = DeviceIdUtil.getDeviceId(RuntimeEnvironment.getApplication());
        assertEquals(24, id.length());
        byte[] bytes = Base64.decode(id, Base64.NO_WRAP);
        assertEquals(16, bytes.length);
        long seconds = System.currentTimeMillis() / 1000;
        int stamp = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        assertEquals(seconds, stamp, 5);
        assertNotEquals(id, DeviceIdUtil.generateRandomId());
    }
}
