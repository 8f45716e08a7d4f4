package cn.dradaria.neoshare.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View.OnClickListener;

/**
 * The confirm dialog under the name that the photo chooser calls it by: a title, a message and an
 * OK and a cancel button, from string resources, shown at once (as {@link DialogUtils} shows them).
 */
public class LoadingDialogs {
    public static Dialog showConfirmDialog(Activity activity, int titleId, int msgId, int okId,
            int cancelId, OnClickListener okListener, OnClickListener cancelListener) {
        return DialogUtils.newTitledDialog(activity, activity.getString(titleId), activity.getString(msgId),
                activity.getString(okId), activity.getString(cancelId), okListener, cancelListener);
    }
}
