/*
 * Declares per-eye projection values selected by an int eye index, pitch limits, and a mapping
 * from a frame quaternion to a display orientation.
 */
package com.melsatra.insta360.sdk.render.renderer.angle;

public interface ProjectionSet {

    double getYaw(int eye);

    double getPitch(int eye);

    double getRoll(int eye);

    double getFov(int eye);

    double getOffsetX(int eye);

    double getOffsetY(int eye);

    double getMinPitch();

    double getMaxPitch();

    org.rajawali3d.math.Quaternion toOrientation(org.rajawali3d.math.Quaternion frameContent);
}
