/*
 * Holds two sets of per-eye projection values, filled by a subclass's initDefaults during
 * construction, and serves them through the ProjectionSet getters. Eye 0 reads the A fields and
 * any other eye value reads the B fields.
 */
package com.melsatra.insta360.sdk.render.renderer.angle;

import com.melsatra.insta360.sdk.render.util.EulerConverter;

public abstract class BaseAngleProvider implements ProjectionSet {

    protected double yawA, pitchB, pitchA, yawB, rollA, rollB;
    protected double fovA, offsetYA, offsetXA, fovB, offsetYB, offsetXB;
    protected double rotation;
    protected double minPitch = -90, maxPitch = 90;

    /**
     * initDefaults runs inside this constructor, before a subclass's own field initializers, so
     * values set there on subclass-declared fields with initializers would be overwritten
     * afterwards.
     */
    public BaseAngleProvider() {
        initDefaults();
    }

    @Override
    public double getYaw(int eye) {
        return eye == 0 ? yawA : yawB;
    }

    @Override
    public double getPitch(int eye) {
        // Reads pitchB for eye 0 and rollB for any other eye.
        return eye == 0 ? pitchB : rollB;
    }

    @Override
    public double getRoll(int eye) {
        // Reads pitchA for eye 0 and rollA for any other eye.
        return eye == 0 ? pitchA : rollA;
    }

    @Override
    public double getFov(int eye) {
        return eye == 0 ? fovA : fovB;
    }

    @Override
    public double getOffsetX(int eye) {
        return eye == 0 ? offsetXA : offsetXB;
    }

    @Override
    public double getOffsetY(int eye) {
        return eye == 0 ? offsetYA : offsetYB;
    }

    public double getRotation() {
        return rotation;
    }

    protected abstract void initDefaults();

    @Override
    public double getMaxPitch() {
        return maxPitch;
    }

    @Override
    public double getMinPitch() {
        return minPitch;
    }

    @Override
    public org.rajawali3d.math.Quaternion toOrientation(org.rajawali3d.math.Quaternion frameContent) {

        // Only angles[0] and angles[1] are carried over. The first Euler argument is replaced by
        // the fixed rotation, which is held in degrees and converted to radians here, so with
        // rotation 0 that component becomes 0.
        double[] angles = EulerConverter.toEulerAngles(frameContent);

        return EulerConverter.fromEulerAngles(Math.toRadians(getRotation()), angles[0], angles[1]);
    }
}
