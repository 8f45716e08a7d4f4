package org.lasque.tusdk.impl.view.widget;

import android.graphics.RectF;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * Stand-in for TuSDK's default crop region placer: the region (as fractions of the camera view)
 * for a ratio, the whole view unless a subclass says otherwise. No preview is drawn here, so
 * nothing asks it.
 */
public class RegionDefaultHandler implements RegionHandler {
    protected RectF recalculate(float ratio, TuSdkSize surfaceSize) {
        return new RectF(0, 0, 1, 1);
    }
}
