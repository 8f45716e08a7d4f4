/*
 * Holds one process-wide android.hardware.Camera in an enum singleton and wraps its calls. While
 * no camera is open, each wrapper does nothing or returns null or 0. openCamera opens a device and
 * reports success or failure to registered listeners. The preview, orientation, lock, flash, focus
 * and antibanding methods then act on that same camera, mostly by reading its Parameters, changing
 * one value and writing them back. Flash changes and open results are broadcast to listeners held
 * through weak references.
 */
package cn.dradaria.neoshare.video;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import cn.dradaria.neoshare.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public enum CameraManager {
    INSTANCE;

    private static final String TAG = "VideoMaker";
    /**
     * The open camera. It is null before a successful open, after releaseCamera, and after
     * setPreviewDisplay fails.
     */
    private Camera mCamera;
    /**
     * Id last passed to openCamera, stored only when opening succeeds and not cleared by
     * releaseCamera.
     */
    private int mCameraId;
    /**
     * Weak references let a listener be garbage collected without calling removeCameraListener.
     * Cleared entries stay in the list and are skipped when notifying.
     */
    private ArrayList<WeakReference<ICameraListener>> mCameraListeners;

    private CameraManager() {
        mCamera = null;
        mCameraListeners = new ArrayList();
    }

    /**
     * Ids above 0 open that device, while 0 or a negative id goes through Camera.open(), which
     * opens the first back-facing camera. The given id is still what gets stored and reported. A
     * RuntimeException from the platform becomes a failure notification instead of propagating.
     */
    public void openCamera(int cameraId) {
        boolean isOpenSucc = true;
        try {
            if (cameraId > 0) {
                mCamera = Camera.open(cameraId);
            } else {
                mCamera = Camera.open();
            }
            mCameraId = cameraId;
            AppLog.logErrorTag(TAG, "openCamera thread id: " + Thread.currentThread().getId());
            AppLog.logErrorTag(TAG, "openCamera mCameraId: " + mCameraId);
        } catch (RuntimeException e) {
            isOpenSucc = false;
        }
        // Listeners run after the try block, so an exception thrown by a listener is not mistaken
        // for an open failure.
        if (isOpenSucc) {
            notifyCameraOpenSucc(cameraId);
        } else {
            notifyCameraOpenFail(cameraId);
        }
    }

    public int getCameraId() {
        return mCameraId;
    }

    public Camera getCamera() {

        return mCamera;
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void setPreviewDisplay(SurfaceHolder sh) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(sh);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed surface attach releases the camera, so later preview calls do nothing
                // until a camera is opened again.
                releaseCamera();
            }
        }
    }

    public void setDisplayOrientation(int rotation) {
        if (mCamera != null) {
            mCamera.setDisplayOrientation(rotation);
        }
    }

    /**
     * Only 90 and 0 are handled: 90 marks portrait and sets picture rotation to 90, and 0 marks
     * landscape. Any other value writes the parameters back unchanged.
     */
    public void setOritentationParameters(int rotation) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters param = mCamera.getParameters();
        if (90 == rotation) {
            param.set("orientation", "portrait");
            param.setRotation(90);
        } else if (0 == rotation) {
            param.set("orientation", "landscape");
            param.setRotation(0);
        }
        mCamera.setParameters(param);
    }

    public void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void unLock() {
        if (mCamera != null) {
            mCamera.unlock();
        }
    }

    public void lock() {
        if (mCamera != null) {
            mCamera.lock();
        }
    }

    /**
     * Torch mode keeps the flash lit continuously. Listeners hear of the change only when a camera
     * is open.
     */
    public void setFlashOn() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
            notifyFlashOn();
        }
    }

    public void setFlashOff() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            notifyFlashOff();
        }
    }

    public String getFlashMode() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            return parameters.getFlashMode();
        }
        return null;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Scans ids from 0 up to the count and overwrites the result on every back-facing match, so it
     * returns the highest back-facing id, or 0 if none. Passing 0 makes it query the device count
     * itself. Example: ids 0 back, 1 front, 2 back returns 2.
     */
    public int getDefaultCameraId(int numberOfCameras) {
        int defaultCameraId = 0;
        if (0 == numberOfCameras) {
            numberOfCameras = getNumberOfCameras();
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;
            }
        }
        return defaultCameraId;
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            return parameters.getSupportedPreviewSizes();
        } else {
            return null;
        }
    }

    public void setPreviewSize(int width, int height) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(width, height);
            mCamera.setParameters(parameters);
        }
    }

    public Camera.Size getPreviewSize() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            return parameters.getPreviewSize();
        } else {
            return null;
        }
    }

    public int getMaxNumFocusAreas() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            return parameters.getMaxNumFocusAreas();
        }
        return 0;
    }

    /**
     * Prefers continuous-video focus, then auto focus, and otherwise leaves the focus mode
     * unchanged.
     */
    public void setVideoFocusMode() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(parameters);
        }
    }

    /**
     * 50 Hz is chosen over 60 Hz when both are offered. A null list means nothing is written.
     */
    public void setAntibanding() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> support_antibanding = parameters.getSupportedAntibanding();
            if (support_antibanding == null) {
                return;
            }
            if (support_antibanding.contains(Camera.Parameters.ANTIBANDING_50HZ)) {
                parameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
                mCamera.setParameters(parameters);
            } else if (support_antibanding.contains(Camera.Parameters.ANTIBANDING_60HZ)) {
                parameters.setAntibanding(Camera.Parameters.ANTIBANDING_60HZ);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Each notify method walks the list and skips references whose listener has been collected.
     */
    private void notifyFlashOn() {
        ArrayList<WeakReference<ICameraListener>> list = mCameraListeners;
        for (WeakReference<ICameraListener> wl : list) {
            ICameraListener listener = wl.get();
            if (listener != null) {
                listener.onFlashOn();
            }
        }
    }

    private void notifyFlashOff() {
        ArrayList<WeakReference<ICameraListener>> list = mCameraListeners;
        for (WeakReference<ICameraListener> wl : list) {
            ICameraListener listener = wl.get();
            if (listener != null) {
                listener.onFlashOff();
            }
        }
    }

    private void notifyCameraOpenSucc(int cameraId) {
        ArrayList<WeakReference<ICameraListener>> list = mCameraListeners;
        for (WeakReference<ICameraListener> wl : list) {
            ICameraListener listener = wl.get();
            if (listener != null) {
                listener.onCameraOpenSucc(cameraId);
            }
        }
    }

    private void notifyCameraOpenFail(int cameraId) {
        ArrayList<WeakReference<ICameraListener>> list = mCameraListeners;
        for (WeakReference<ICameraListener> wl : list) {
            ICameraListener listener = wl.get();
            if (listener != null) {
                listener.onCameraOpenFail(cameraId);
            }
        }
    }

    public void addCameraListener(ICameraListener listener) {
        mCameraListeners.add(new WeakReference(listener));
    }

    /**
     * The live listener is matched with equals. The loop breaks right after removing, so the
     * for-each iterator is never advanced over the modified list, which would throw
     * ConcurrentModificationException. Only the first match is removed.
     */
    public void removeCameraListener(ICameraListener listener) {
        ArrayList<WeakReference<ICameraListener>> list = mCameraListeners;
        for (WeakReference<ICameraListener> wl : list) {
            ICameraListener tmp = wl.get();
            if (tmp != null && tmp.equals(listener)) {
                mCameraListeners.remove(wl);
                break;
            }
        }
    }

    /**
     * If nothing is open, this opens camera 0 on demand without notifying listeners or setting
     * mCameraId, and that camera stays open afterwards. Returns null only when that open fails.
     */
    public Camera.Parameters getParameters() {
        if (null == mCamera) {
            try {
                mCamera = Camera.open(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mCamera != null) {
            return mCamera.getParameters();
        }
        return null;
    }

    interface ICameraListener {
        void onFlashOn();

        void onFlashOff();

        void onCameraOpenSucc(int cameraId);

        void onCameraOpenFail(int cameraId);

    }
}
