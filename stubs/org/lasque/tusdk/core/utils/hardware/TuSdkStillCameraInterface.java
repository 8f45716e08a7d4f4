package org.lasque.tusdk.core.utils.hardware;

import org.lasque.tusdk.core.struct.TuSdkSize;

/** Stand-in for TuSDK's still camera: the calls that the camera page makes. */
public interface TuSdkStillCameraInterface {
    void startCameraCapture();

    void stopCameraCapture();

    void captureImage();

    void rotateCamera();

    void setFlashMode(CameraConfigs.CameraFlash flashMode);

    TuSdkStillCameraAdapter adapter();

    void setOutputSize(TuSdkSize outputSize);

    void setAutoReleaseAfterCaptured(boolean autoReleaseAfterCaptured);

    void setUnifiedParameters(boolean unifiedParameters);

    void setPreviewEffectScale(float previewEffectScale);

    void setDisableMirrorFrontFacing(boolean disableMirrorFrontFacing);

    void setEnableFaceTrace(boolean enableFaceTrace);

    boolean canSupportFlash();

    boolean isBackFacingCameraPresent();

    boolean isFrontFacingCameraPresent();
}
