/*
 * Supplies fixed starting angles for both eyes, zero field of view, offsets and rotation, and
 * pitch limits of -90 to 90.
 */
package com.melsatra.insta360.sdk.render.renderer.angle;

public class DefaultAngleProvider extends BaseAngleProvider {

    @Override
    protected void initDefaults() {
        yawA = 95;
        pitchA = 80;
        pitchB = 140;
        yawB = 85;
        rollA = 75;
        rollB = 140;
        fovA = 0;
        offsetYA = 0;
        offsetXA = 0;
        fovB = 0;
        offsetYB = 0;
        offsetXB = 0;
        rotation = 0;
        minPitch = -90;
        maxPitch = 90;
    }
}
