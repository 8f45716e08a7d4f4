package org.lasque.tusdk.core;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/** Stand-in for TuSDK's component result: the edited images (as files) or one image. */
public class TuSdkResult {
    public Bitmap image;
    public File imageFile;
    public ImageSqlInfo imageSqlInfo;
    public List<ImageSqlInfo> images;

    /** Lets go of the bitmap that the result holds. */
    public void destroy() {
        image = null;
    }
}
