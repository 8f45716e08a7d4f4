package cn.dradaria.neoshare.share;

import android.net.Uri;

/** Given the URI under which a photo goes to the photo editor (util.AppUtils.getEditUri). */
public interface OnPhotoEditedListener {
    void onPhotoEdited(Uri newUri);
}
