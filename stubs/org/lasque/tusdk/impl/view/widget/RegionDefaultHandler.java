package org.lasque.tusdk.impl.view.widget;

import android.graphics.RectF;

import org.lasque.tusdk.core.struct.TuSdkSize;

/** Stand-in for TuSDK's default crop region placer: the whole view unless a subclass says otherwise. */
public class RegionDefaultHandler implements RegionHandler {
    @Override
    public RectF getRectPercent(float ratio, TuSdkSize surfaceSize) {
        return recalculate(ratio, surfaceSize);
    }

    protected RectF recalculate(float ratio, TuSdkSize surfaceSize) {
        return new RectF(0, 0, 1, 1);
    }
}
