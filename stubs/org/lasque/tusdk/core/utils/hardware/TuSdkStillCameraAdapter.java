package org.lasque.tusdk.core.utils.hardware;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.lasque.tusdk.impl.view.widget.RegionHandler;

/**
 * Stand-in for TuSDK's camera view adapter: the camera's state, its crop region (ratio and the
 * handler that places it) and the focus touch view laid over the preview.
 */
public class TuSdkStillCameraAdapter {
    public enum CameraState {
        StateUnknow, StateStarting, StateStarted, StateCapturing, StateCaptured
    }

    private final ViewGroup cameraView;
    private View focusTouchView;
    private float regionRatio;
    private RegionHandler regionHandler;
    private boolean enableLongTouchCapture;
    private boolean disableFocusBeep;
    private boolean disableContinueFoucs;
    private boolean outputImageData;
    private boolean disableCaptureSound;
    private int captureSoundRawId;
    private int regionViewColor;
    private boolean displayGuideLine;
    private boolean enableFilterConfig;

    public TuSdkStillCameraAdapter(ViewGroup cameraView) {
        this.cameraView = cameraView;
    }

    /** Lays the focus touch view (from its layout) over the camera view. */
    public void setFocusTouchView(int layoutId) {
        if (focusTouchView != null) cameraView.removeView(focusTouchView);
        focusTouchView = layoutId == 0 ? new View(cameraView.getContext())
                : LayoutInflater.from(cameraView.getContext()).inflate(layoutId, cameraView, false);
        cameraView.addView(focusTouchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getFocusTouchView() {
        return focusTouchView;
    }

    public void setRegionRatio(float regionRatio) {
        this.regionRatio = regionRatio;
    }

    public void changeRegionRatio(float regionRatio) {
        setRegionRatio(regionRatio);
    }

    public void setRegionHandler(RegionHandler regionHandler) {
        this.regionHandler = regionHandler;
    }

    public void setEnableLongTouchCapture(boolean enableLongTouchCapture) {
        this.enableLongTouchCapture = enableLongTouchCapture;
    }

    public void setDisableFocusBeep(boolean disableFocusBeep) {
        this.disableFocusBeep = disableFocusBeep;
    }

    public void setDisableContinueFoucs(boolean disableContinueFoucs) {
        this.disableContinueFoucs = disableContinueFoucs;
    }

    public void setOutputImageData(boolean outputImageData) {
        this.outputImageData = outputImageData;
    }

    public void setDisableCaptureSound(boolean disableCaptureSound) {
        this.disableCaptureSound = disableCaptureSound;
    }

    public void setCaptureSoundRawId(int captureSoundRawId) {
        this.captureSoundRawId = captureSoundRawId;
    }

    public void setRegionViewColor(int regionViewColor) {
        this.regionViewColor = regionViewColor;
    }

    public void setDisplayGuideLine(boolean displayGuideLine) {
        this.displayGuideLine = displayGuideLine;
    }

    public boolean isDisplayGuideLine() {
        return displayGuideLine;
    }

    public void setEnableFilterConfig(boolean enableFilterConfig) {
        this.enableFilterConfig = enableFilterConfig;
    }
}
