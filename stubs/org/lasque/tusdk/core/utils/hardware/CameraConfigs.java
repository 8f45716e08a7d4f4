package org.lasque.tusdk.core.utils.hardware;

/** Stand-in for TuSDK's camera settings: facing and flash mode. */
public class CameraConfigs {
    public enum CameraFacing {
        Back, Front
    }

    public enum CameraFlash {
        Off, On, Auto
    }
}
