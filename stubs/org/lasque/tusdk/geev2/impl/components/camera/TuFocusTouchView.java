package org.lasque.tusdk.geev2.impl.components.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkContext;

/** Stand-in for TuSDK geev2's view over the camera preview that takes focus taps and shows guide lines. */
public class TuFocusTouchView extends RelativeLayout {
    /** The guide lines' view: the length and offset of its marks. */
    public static class GuideRegionView extends View {
        private int guideLineHeight;
        private int guideLineOffset;

        public GuideRegionView(Context context) {
            super(context);
        }

        public void setGuideLineHeight(int guideLineHeight) {
            this.guideLineHeight = guideLineHeight;
        }

        public void setGuideLineOffset(int guideLineOffset) {
            this.guideLineOffset = guideLineOffset;
        }
    }

    private GuideRegionView guideRegionView;

    public static int getLayoutId() {
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_camera_focus_touch_view");
    }

    public TuFocusTouchView(Context context) {
        super(context);
    }

    public TuFocusTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideRegionView getGuideRegionView() {
        if (guideRegionView == null) {
            guideRegionView = new GuideRegionView(getContext());
            addView(guideRegionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return guideRegionView;
    }
}
