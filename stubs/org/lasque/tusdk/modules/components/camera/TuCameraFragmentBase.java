package org.lasque.tusdk.modules.components.camera;

import android.Manifest;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCamera;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraInterface;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.impl.activity.TuResultFragment;

/**
 * Stand-in for TuSDK's camera page base: makes the still camera over the page's camera view, and
 * turns the page's buttons (capture, flash, switch, guide lines, ratio, close) into camera calls;
 * the camera's state and pictures come back to the page's handlers. No filter engine: choosing a
 * filter changes nothing in the picture.
 */
public abstract class TuCameraFragmentBase extends TuResultFragment {
    private TuSdkStillCamera camera;
    private int currentRatioType = RatioType.ratio_orgin;

    public abstract CameraConfigs.CameraFacing getAvPostion();

    public abstract RelativeLayout getCameraView();

    public abstract float getCameraViewRatio();

    protected abstract void configCamera(TuSdkStillCameraInterface camera);

    protected abstract void onCameraStateChangedImpl(TuSdkStillCameraInterface camera, TuSdkStillCameraAdapter.CameraState state);

    protected abstract void onCameraTakedPictureImpl(TuSdkStillCameraInterface camera, TuSdkResult result);

    @Override
    protected String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public TuSdkStillCameraInterface getCamera() {
        return camera;
    }

    /** Makes the camera over the camera view, lets the page configure it and starts it. */
    protected void initCameraView() {
        camera = new TuSdkStillCamera(getActivity(), getAvPostion(), getCameraView());
        camera.setCameraListener(new TuSdkStillCamera.TuSdkStillCameraListener() {
            @Override
            public void onStillCameraStateChanged(TuSdkStillCameraInterface still, TuSdkStillCameraAdapter.CameraState state) {
                onCameraStateChangedImpl(still, state);
            }

            @Override
            public void onStillCameraTakedPicture(TuSdkStillCameraInterface still, TuSdkResult result) {
                onCameraTakedPictureImpl(still, result);
            }
        });
        configCamera(camera);
        camera.startCameraCapture();
    }

    public void onOrientationChanged(InterfaceOrientation interfaceOrientation) {
    }

    protected void handleCaptureButton() {
        if (camera != null) camera.captureImage();
    }

    protected void handleCaptureWithVolume() {
        handleCaptureButton();
    }

    protected void handleCloseButton() {
        dismissActivity();
    }

    protected void handleFlashModel(CameraConfigs.CameraFlash model) {
        if (camera != null) camera.setFlashMode(model);
    }

    protected void handleSwitchButton() {
        if (camera != null) camera.rotateCamera();
    }

    protected void handleGuideLineButton() {
        if (camera != null) camera.adapter().setDisplayGuideLine(!camera.adapter().isDisplayGuideLine());
    }

    /** No filter engine: nothing to switch; true lets the filter bar close. */
    protected boolean handleSwitchFilter(String filterCode) {
        return true;
    }

    protected void setCurrentRatioType(int ratioType) {
        currentRatioType = ratioType;
    }

    public float getCurrentRatio() {
        return RatioType.ratio(currentRatioType);
    }

    /** True when the page may write its picture (storage permission held). */
    protected boolean canSaveFile() {
        return hasRequiredPermission();
    }

    @Override
    public void onDestroy() {
        if (camera != null) camera.stopCameraCapture();
        super.onDestroy();
    }
}
