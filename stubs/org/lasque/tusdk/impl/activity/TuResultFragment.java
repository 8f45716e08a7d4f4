package org.lasque.tusdk.impl.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/**
 * Stand-in for TuSDK's result page base: the page's input image (a bitmap, a media store row or a
 * temporary file), loaded off the main thread, and the hand-over of its result to the page's
 * delegate (asynchronously when the delegate takes it so, else on the main thread).
 */
public abstract class TuResultFragment extends TuFragment {
    private Bitmap image;
    private ImageSqlInfo imageSqlInfo;
    private File tempFilePath;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public ImageSqlInfo getImageSqlInfo() {
        return imageSqlInfo;
    }

    public void setImageSqlInfo(ImageSqlInfo imageSqlInfo) {
        this.imageSqlInfo = imageSqlInfo;
    }

    public File getTempFilePath() {
        return tempFilePath;
    }

    public void setTempFilePath(File tempFilePath) {
        this.tempFilePath = tempFilePath;
    }

    /** Loads the input image on a worker thread and hands it to {@link #asyncLoadImageCompleted}. */
    public void loadImageWithThread() {
        ThreadHelper.runThread(() -> {
            Bitmap bitmap = image;
            if (bitmap == null && tempFilePath != null) bitmap = BitmapFactory.decodeFile(tempFilePath.getPath());
            if (bitmap == null && imageSqlInfo != null) bitmap = BitmapFactory.decodeFile(imageSqlInfo.path);
            final Bitmap loaded = bitmap;
            ThreadHelper.post(() -> asyncLoadImageCompleted(loaded));
        });
    }

    protected void asyncLoadImageCompleted(Bitmap bitmap) {
        image = bitmap;
    }

    /** True when the page shows its result before handing it on (none of these pages does). */
    public boolean isShowResultPreview() {
        return false;
    }

    protected boolean showResultPreview(TuSdkResult result) {
        return false;
    }

    /** Hands the result on: to the delegate's asynchronous handler, or else on the main thread. */
    protected void asyncProcessingIfNeedSave(final TuSdkResult result) {
        if (asyncNotifyProcessing(result)) return;
        ThreadHelper.post(() -> notifyProcessing(result));
    }

    protected abstract void notifyProcessing(TuSdkResult result);

    protected abstract boolean asyncNotifyProcessing(TuSdkResult result);
}
