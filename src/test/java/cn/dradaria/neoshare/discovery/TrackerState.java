package cn.dradaria.neoshare.discovery;

import java.lang.reflect.Field;

/**
 * The screens report to the ReYun tracker, whose SDK keeps its instance in static fields that
 * outlive a test; a test that opened such screens forgets it, so that a later test starts the SDK
 * afresh.
 */
public final class TrackerState {

    private TrackerState() {
    }

    public static void forget() throws Exception {
        for (Class<?> type : new Class<?>[] {com.dradaria.reyun.sdk.ReYunSDK.class,
                com.dradaria.reyun.sdk.SdkConfig.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
