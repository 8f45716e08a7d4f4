package com.melsatra.insta360.sdk.render.renderer.task;

import org.rajawali3d.b_2;

public class PanoramaPlane extends b_2 {

    private static final String TAG = PanoramaPlane.class.getSimpleName();

    /**
     * These are static, so every instance shares one pair of counters.
     */
    public static int frameIndex = 0, frameCount = 0;
}
