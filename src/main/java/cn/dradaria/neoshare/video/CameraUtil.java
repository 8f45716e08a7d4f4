/*
 * Static helpers that turn display rotation into a camera preview angle and decide which camcorder
 * qualities (1080p, 720p, 480p) the device can record. A quality needs both a CamcorderProfile for
 * the camera id and a matching size from the parameters fetched through CameraManager, which opens
 * camera 0 if nothing is open. 480p is also excluded for products listed in a string-array
 * resource.
 */
package cn.dradaria.neoshare.video;

import android.app.Activity;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.view.Surface;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

import java.util.ArrayList;
import java.util.List;

public class CameraUtil {

    public static int getPreviewDegree(Activity activity) {
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            // Display rotation 0 gives 90 degrees, 180 gives 270, 270 gives 180, and the remaining
            // ROTATION_90 gives 0.
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
            default:
                degree = 0;
                break;
        }
        return degree;
    }

    /**
     * Returns the profile constants as decimal strings in the order 1080p, 720p, 480p, or an empty
     * list when none pass. 1088 is passed for 1080p, but only width is compared for sizes whose
     * height is not 480, so a 1920x1080 size still matches.
     */
    public static ArrayList<String> getSupportedVideoQuality(int mCameraId) {
        ArrayList<String> supportedVideoQuality = new ArrayList<String>();
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_1080P) &&
                checkSupportedVideoQuality(1920, 1088)) {
            supportedVideoQuality.add(Integer.toString(CamcorderProfile.QUALITY_1080P));
        }
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P) &&
                checkSupportedVideoQuality(1280, 720)) {
            supportedVideoQuality.add(Integer.toString(CamcorderProfile.QUALITY_720P));
        }
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P) &&
                checkSupportedVideoQuality(720, 480)) {
            if (productSupportVideoQuality480P())
                supportedVideoQuality.add(Integer.toString(CamcorderProfile.QUALITY_480P));
        }
        return supportedVideoQuality;
    }

    private static boolean checkSupportedVideoQuality(int width, int height) {
        boolean isMatch = false;
        Camera.Parameters parameters = CameraManager.INSTANCE.getParameters();
        if (parameters != null) {
            List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
            // When the camera reports no separate video sizes, preview sizes are checked instead.
            if (supportedVideoSizes == null) {
                supportedVideoSizes = parameters.getSupportedPreviewSizes();
            }
            for (Camera.Size size : supportedVideoSizes) {
                // A size with height 480 must match both dimensions exactly, while any other size
                // matches on width alone. Example: checking 720x480 against a 720x576 size
                // matches, because 576 is not 480 and the widths agree.
                if (size.height == 480) {
                    if (size.height == height && size.width == width) {
                        isMatch = true;
                        break;

                    }
                    continue;
                }
                if (size.width == width) {
                    isMatch = true;
                    break;
                }
            }
        }

        return isMatch ? true : false;
    }

    /**
     * 是否支持480p摄像或播放
     * @return 是否支持480p
     */
    public static boolean productSupportVideoQuality480P() {
        Resources resources = XApplication.getXResource();
        String[] productName = resources.getStringArray(R.array.not_support_video_480_product_list);
        String product = Build.PRODUCT;
        for (String str : productName) {
            // Substring match: an entry found anywhere in Build.PRODUCT excludes 480p.
            if (product.contains(str)) {
                return false;
            }
        }
        return true;
    }
}
