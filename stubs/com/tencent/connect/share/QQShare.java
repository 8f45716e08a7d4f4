package com.tencent.connect.share;

/**
 * Stand-in for the QQ Connect SDK (not served by a registry): the keys of a QQ share's bundle.
 */
public class QQShare {
    public static final String SHARE_TO_QQ_KEY_TYPE = "share_type";
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "image_local_url";
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 1;
}
