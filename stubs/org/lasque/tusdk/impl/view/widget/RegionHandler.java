package org.lasque.tusdk.impl.view.widget;

/** Stand-in for TuSDK's crop region placer that the camera page hands to its camera. */
public interface RegionHandler {
}
