package cn.dradaria.neoshare.photocontest;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.CustomToast;

import java.lang.ref.WeakReference;

/**
 * Shows the {@link UploadManager}'s progress on the upload screen, on the main thread: the count
 * of photos uploaded, the posted work (the screen closes), or a failure (the screen's button then
 * retries, and its photos can't be changed).
 */
class UploadWorksHandler extends Handler {

    /** A photo is uploaded: arg1 photos of arg2. */
    static final int PHOTO_UPLOADED = 1;
    static final int WORK_POSTED = 2;
    static final int FAILED = 3;

    private final WeakReference<UploadWorksActivity> screen;

    UploadWorksHandler(UploadWorksActivity activity) {
        super(Looper.getMainLooper());
        screen = new WeakReference<UploadWorksActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        UploadWorksActivity activity = screen.get();
        if (activity == null) {
            return;
        }
        switch (msg.what) {
        case PHOTO_UPLOADED:
            activity.count = msg.arg1;
            if (activity.tipView != null) {
                activity.tipView.setText(activity.getString(R.string.work_uploading) + " "
                        + activity.count + "/" + msg.arg2);
            }
            break;
        case WORK_POSTED:
            activity.reUploadMode = false;
            activity.setLoadingVisible(false);
            CustomToast.makeText(activity, R.string.send_success, Toast.LENGTH_SHORT).show();
            activity.finish();
            break;
        case FAILED:
            activity.reUploadMode = true;
            activity.setLoadingVisible(false);
            CustomToast.makeText(activity, R.string.upload_fail, Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }
}
