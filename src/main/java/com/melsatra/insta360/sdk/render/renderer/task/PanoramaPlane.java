/*
 * An Object3D with no behaviour of its own, carrying static frameIndex and frameCount counters
 * shared by every instance and starting at 0.
 */
package com.melsatra.insta360.sdk.render.renderer.task;

import org.rajawali3d.Object3D;

public class PanoramaPlane extends Object3D {

    private static final String TAG = PanoramaPlane.class.getSimpleName();

    public static int frameIndex = 0, frameCount = 0;
}
