package org.lasque.tusdk.core.utils.hardware;

/** Stand-in for TuSDK's screen orientation of the device as it is held. */
public enum InterfaceOrientation {
    Portrait(0), LandscapeLeft(90), PortraitUpsideDown(180), LandscapeRight(270);

    private final int degree;

    InterfaceOrientation(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        return degree;
    }
}
