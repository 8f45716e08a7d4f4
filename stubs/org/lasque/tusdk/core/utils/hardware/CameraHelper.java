package org.lasque.tusdk.core.utils.hardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;

import org.lasque.tusdk.core.TuSdkContext;

/** Stand-in for TuSDK's camera helper: how many cameras the device has. */
public class CameraHelper {
    public static int cameraCounts() {
        return Camera.getNumberOfCameras();
    }

    /** Shows an alert and answers true when the device has no camera. */
    public static boolean showAlertIfNotSupportCamera(Activity activity) {
        if (cameraCounts() > 0) return false;
        new AlertDialog.Builder(activity).setMessage(TuSdkContext.getString("lsq_carema_not_support"))
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
