package org.lasque.tusdk.core.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for TuSDK's view that masks what lies outside a region of the given ratio. */
public class TuMaskRegionView extends View {
    private int edgeMaskColor;
    private int edgeSideColor;
    private float regionRatio;

    public TuMaskRegionView(Context context) {
        super(context);
    }

    public TuMaskRegionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEdgeMaskColor(int edgeMaskColor) {
        this.edgeMaskColor = edgeMaskColor;
    }

    public void setEdgeSideColor(int edgeSideColor) {
        this.edgeSideColor = edgeSideColor;
    }

    public void setRegionRatio(float regionRatio) {
        this.regionRatio = regionRatio;
        invalidate();
    }
}
