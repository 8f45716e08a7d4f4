package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Stand-in for the old Weibo share SDK (com.sina.weibo.sdk.api), which no registry serves in this
 * form (the served Weibo SDK has another API). The Weibo app is not on this device, so nothing is
 * ever sent: see IWeiboShareAPI.
 */
public class ImageObject extends BaseMediaObject {
    public Bitmap bitmap;
    public String imagePath;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }

    /** An image is valid with a bitmap or with a path to an existing file. */
    public boolean checkArgs() {
        return bitmap != null || (imagePath != null && new File(imagePath).isFile());
    }
}
