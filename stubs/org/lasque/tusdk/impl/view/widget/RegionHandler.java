package org.lasque.tusdk.impl.view.widget;

import android.graphics.RectF;

import org.lasque.tusdk.core.struct.TuSdkSize;

/** Stand-in for TuSDK's crop region placer: the region (as fractions of the view) for a ratio. */
public interface RegionHandler {
    RectF getRectPercent(float ratio, TuSdkSize surfaceSize);
}
