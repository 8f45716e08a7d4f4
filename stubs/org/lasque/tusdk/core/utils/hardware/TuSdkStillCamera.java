package org.lasque.tusdk.core.utils.hardware;

import android.content.Context;
import android.hardware.Camera;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;

/**
 * Stand-in for TuSDK's still camera (its GL filter pipeline is not rebuilt): the device camera
 * through android.hardware.Camera; a capture writes the JPEG to a temporary file and hands it on.
 */
public class TuSdkStillCamera implements TuSdkStillCameraInterface {
    /** Told of the camera's state and of a taken picture. */
    public interface TuSdkStillCameraListener {
        void onStillCameraStateChanged(TuSdkStillCameraInterface camera, TuSdkStillCameraAdapter.CameraState state);

        void onStillCameraTakedPicture(TuSdkStillCameraInterface camera, TuSdkResult result);
    }

    private final Context context;
    private final TuSdkStillCameraAdapter adapter;
    private CameraConfigs.CameraFacing facing;
    private TuSdkStillCameraListener listener;
    private Camera camera;
    private CameraConfigs.CameraFlash flashMode = CameraConfigs.CameraFlash.Off;
    private TuSdkSize outputSize;
    private boolean autoReleaseAfterCaptured;
    private boolean unifiedParameters;
    private float previewEffectScale;
    private boolean disableMirrorFrontFacing;
    private boolean enableFaceTrace;

    public TuSdkStillCamera(Context context, CameraConfigs.CameraFacing facing, ViewGroup cameraView) {
        this.context = context;
        this.facing = facing;
        this.adapter = new TuSdkStillCameraAdapter(cameraView);
    }

    public void setCameraListener(TuSdkStillCameraListener listener) {
        this.listener = listener;
    }

    private int cameraId(CameraConfigs.CameraFacing wanted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (front == (wanted == CameraConfigs.CameraFacing.Front)) return i;
        }
        return -1;
    }

    private void notifyState(TuSdkStillCameraAdapter.CameraState state) {
        if (listener != null) listener.onStillCameraStateChanged(this, state);
    }

    @Override
    public void startCameraCapture() {
        if (camera != null) return;
        int id = cameraId(facing);
        if (id < 0) return;
        notifyState(TuSdkStillCameraAdapter.CameraState.StateStarting);
        camera = Camera.open(id);
        applyFlashMode();
        camera.startPreview();
        notifyState(TuSdkStillCameraAdapter.CameraState.StateStarted);
    }

    @Override
    public void stopCameraCapture() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void captureImage() {
        if (camera == null) return;
        notifyState(TuSdkStillCameraAdapter.CameraState.StateCapturing);
        camera.takePicture(null, null, (data, cam) -> {
            notifyState(TuSdkStillCameraAdapter.CameraState.StateCaptured);
            TuSdkResult result = new TuSdkResult();
            File file = new File(context.getCacheDir(), "tusdk_capture_" + System.nanoTime() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                result.imageFile = file;
            } catch (IOException e) {
                TLog.e("capture: %s", e);
            }
            if (autoReleaseAfterCaptured) stopCameraCapture();
            else cam.startPreview();
            if (listener != null) listener.onStillCameraTakedPicture(this, result);
        });
    }

    @Override
    public void rotateCamera() {
        stopCameraCapture();
        facing = facing == CameraConfigs.CameraFacing.Back ? CameraConfigs.CameraFacing.Front : CameraConfigs.CameraFacing.Back;
        startCameraCapture();
    }

    @Override
    public void setFlashMode(CameraConfigs.CameraFlash flashMode) {
        this.flashMode = flashMode;
        applyFlashMode();
    }

    private void applyFlashMode() {
        if (camera == null || !canSupportFlash()) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode == CameraConfigs.CameraFlash.On ? Camera.Parameters.FLASH_MODE_ON
                : flashMode == CameraConfigs.CameraFlash.Auto ? Camera.Parameters.FLASH_MODE_AUTO
                : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    public Camera inputCamera() {
        return camera;
    }

    public Camera.Parameters inputCameraParameters() {
        return camera == null ? null : camera.getParameters();
    }

    @Override
    public TuSdkStillCameraAdapter adapter() {
        return adapter;
    }

    @Override
    public void setOutputSize(TuSdkSize outputSize) {
        this.outputSize = outputSize;
    }

    @Override
    public void setAutoReleaseAfterCaptured(boolean autoReleaseAfterCaptured) {
        this.autoReleaseAfterCaptured = autoReleaseAfterCaptured;
    }

    @Override
    public void setUnifiedParameters(boolean unifiedParameters) {
        this.unifiedParameters = unifiedParameters;
    }

    @Override
    public void setPreviewEffectScale(float previewEffectScale) {
        this.previewEffectScale = previewEffectScale;
    }

    @Override
    public void setDisableMirrorFrontFacing(boolean disableMirrorFrontFacing) {
        this.disableMirrorFrontFacing = disableMirrorFrontFacing;
    }

    @Override
    public void setEnableFaceTrace(boolean enableFaceTrace) {
        this.enableFaceTrace = enableFaceTrace;
    }

    @Override
    public boolean canSupportFlash() {
        Camera.Parameters parameters = inputCameraParameters();
        return parameters != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON);
    }

    @Override
    public boolean isBackFacingCameraPresent() {
        return cameraId(CameraConfigs.CameraFacing.Back) >= 0;
    }

    @Override
    public boolean isFrontFacingCameraPresent() {
        return facing == CameraConfigs.CameraFacing.Front && cameraId(CameraConfigs.CameraFacing.Front) >= 0;
    }
}
