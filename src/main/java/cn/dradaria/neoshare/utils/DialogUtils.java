/*
 * Builds dialogs through CustomDialog and shows them at once. Each public factory method fills in
 * a fixed subset of title, message, custom view, button labels and listeners, then hands off to
 * one of four builders. newFullDialog and newFullCheckDialog take strings. buildFromResources
 * resolves string resource IDs, with -1 meaning absent. newListDialog takes a Context and a
 * ListView. Every builder skips null parts, adds a button only when both its label and its
 * listener are non-null, and returns the shown Dialog, or null when the context check fails.
 */
package cn.dradaria.neoshare.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

/**
 * 这个工具类用来创建基础的对话框
 */
public class DialogUtils {
    /**
     * Untitled message dialog with up to two buttons; it is null if the activity is null or
     * finishing, as newFullDialog decides.
     */
    public static Dialog newDialog(Activity activity, String msg,
                                   String ok, String cancel, OnClickListener okListener,
                                   OnClickListener cancelListener) {
        return newFullDialog(activity, null, msg, null, ok, cancel, okListener,
                cancelListener);
    }

    /**
     * Gives the same result as newDialog, which receives every argument unchanged.
     */
    public static Dialog newMessageDialog(Activity activity, String msg,
                                          String ok, String cancel, OnClickListener okListener,
                                          OnClickListener cancelListener) {
        return newDialog(activity, msg, ok, cancel, okListener, cancelListener);
    }

    /**
     * Like newDialog, but routed through newFullCheckDialog so the cancelable flag reaches the
     * builder's setCancelable.
     */
    public static Dialog newCheckDialog(Activity activity, String msg,
                                               boolean cancelable, String ok, String cancel, OnClickListener okListener,
                                               OnClickListener cancelListener) {
        return newFullCheckDialog(activity, null, msg, null, cancelable, ok, cancel, okListener,
                cancelListener);
    }

    /**
     * Message and button labels are string resource IDs. The title ID is fixed at -1, so no title
     * is set, and the activity is only checked for null, not for finishing.
     */
    public static Dialog newResourceDialog(Activity activity, int msgId,
                                           int okId, int cancelId, OnClickListener okListener,
                                           OnClickListener cancelListener) {
        return buildFromResources(activity, -1, msgId, null, okId, cancelId,
                okListener, cancelListener);
    }

    /**
     * Cancel label and listener are both null, so newFullDialog skips the negative button and only
     * the positive one can appear.
     */
    public static Dialog newSingleButtonDialog(Activity activity, String msg,
                                               String ok, OnClickListener okListener) {
        return newFullDialog(activity, null, msg, null, ok, null, okListener,
                null);
    }

    /**
     * With no labels or listeners, newFullDialog adds no buttons, title or message; only the view
     * is shown.
     */
    public static Dialog newViewDialog(Activity activity, View view) {
        return newFullDialog(activity, null, null, view, null, null, null, null);
    }

    public static Dialog newViewButtonDialog(Activity activity, View view,
                                             String ok, String cancel, OnClickListener okListener,
                                             OnClickListener cancelListener) {
        return newFullDialog(activity, null, null, view, ok, cancel, okListener,
                cancelListener);
    }

    /**
     * View dialog routed through newFullCheckDialog so the cancelable flag reaches the builder.
     */
    public static Dialog newViewCheckDialog(Activity activity, View view,
                                             boolean cancelable, String ok, String cancel, OnClickListener okListener,
                                             OnClickListener cancelListener) {
        return newFullCheckDialog(activity, null, null, view, cancelable, ok, cancel, okListener,
                cancelListener);
    }

    /**
     * Title and message IDs are both -1, so only the view and the resource-labelled buttons are
     * set.
     */
    public static Dialog newViewResourceDialog(Activity activity, View view,
                                               int okId, int cancelId, OnClickListener okListener,
                                               OnClickListener cancelListener) {
        return buildFromResources(activity, -1, -1, view, okId, cancelId,
                okListener, cancelListener);
    }

    public static Dialog newViewSingleButtonDialog(Activity activity,
                                                    View view, String ok, OnClickListener okListener) {
        return newFullDialog(activity, null, null, view, ok, null, okListener,
                null);
    }

    public static Dialog newTitledViewDialog(Activity activity, String title,
                                             View view, String ok, String cancel, OnClickListener okListener,
                                             OnClickListener cancelListener) {
        return newFullDialog(activity, title, null, view, ok, cancel, okListener,
                cancelListener);
    }

    /**
     * The single listener is wired only to the positive button.
     */
    public static Dialog newTitledViewSingleButtonDialog(Activity activity,
                                                         String title, View view, String ok, OnClickListener listener) {
        return newFullDialog(activity, title, null, view, ok, null, listener, null);
    }

    public static Dialog newTitledDialog(Activity activity, String title,
                                         String msg, String ok, String cancel, OnClickListener okListener,
                                         OnClickListener cancelListener) {
        return newFullDialog(activity, title, msg, null, ok, cancel, okListener,
                cancelListener);
    }

    /**
     * content is passed as the message text.
     */
    public static Dialog newTitledSingleButtonDialog(Activity activity,
                                                     String title, String content, String ok, OnClickListener listener) {
        return newFullDialog(activity, title, content, null, ok, null, listener,
                null);
    }

    /**
     * cancelId is -1, so the cancel label stays null; valid title, message and ok IDs with
     * listener L give a dialog with a title, a message and one button calling L.
     */
    public static Dialog newResourceSingleButtonDialog(Activity activity,
                                                       int titleId, int msgId, int okId, OnClickListener listener) {
        return buildFromResources(activity, titleId, msgId, null, okId, -1,
                listener, null);
    }

    /**
     * Returns null without creating anything when activity is null or isFinishing() is true.
     * Otherwise it sets each non-null part on a new CustomDialog and returns what show() gives, so
     * the dialog is already showing when the caller receives it.
     */
    public static Dialog newFullDialog(Activity activity, String title,
                                       String msg, View view, String ok, String cancel,
                                       OnClickListener okListener, OnClickListener cancelListener) {

        Dialog dialog = null;
        if (activity != null && !activity.isFinishing()) {
            CustomDialog builder = new CustomDialog(activity);
            if (title != null) {
                builder.setTitle(title);
            }
            if (msg != null) {
                builder.setMessage(msg);
            }
            if (view != null) {
                builder.setCustomView(view);
            }
            if (ok != null) {
                // A label without a listener is dropped: ok "OK" with okListener null yields no
                // positive button at all.
                if (okListener != null) {
                    builder.setPositiveButton(ok, okListener);
                }
            }
            if (cancel != null) {
                if (cancelListener != null) {
                    builder.setNegativeButton(cancel, cancelListener);
                }
            }
            dialog = builder.show();
        }

        return dialog;
    }

    /**
     * Same steps as newFullDialog, plus setCancelable, which is called after the content parts and
     * before the buttons.
     */
    public static Dialog newFullCheckDialog(Activity activity, String title,
                                       String msg, View view, boolean cancelable, String ok, String cancel,
                                       OnClickListener okListener, OnClickListener cancelListener) {

        Dialog dialog = null;
        if (activity != null && !activity.isFinishing()) {
            CustomDialog builder = new CustomDialog(activity);
            if (title != null) {
                builder.setTitle(title);
            }
            if (msg != null) {
                builder.setMessage(msg);
            }
            if (view != null) {
                builder.setCustomView(view);
            }

            builder.setCancelable(cancelable);

            if (ok != null) {
                if (okListener != null) {
                    builder.setPositiveButton(ok, okListener);
                }
            }
            if (cancel != null) {
                if (cancelListener != null) {
                    builder.setNegativeButton(cancel, cancelListener);
                }
            }
            dialog = builder.show();
        }

        return dialog;
    }

    /**
     * Any ID equal to -1 becomes a null string and is skipped like a null argument in
     * newFullDialog. Any other ID is resolved with getString, so it must name an existing string
     * resource or getString throws.
     */
    private static Dialog buildFromResources(Activity activity, int titleId,
                                             int msgId, View view, int okId, int cancelId,
                                             OnClickListener okListener, OnClickListener cancelListener) {

        Dialog dialog = null;
        // Only null is rejected here; a finishing activity still gets a CustomDialog, and show()
        // is called on it.
        if (activity != null) {
            CustomDialog builder = new CustomDialog(activity);
            String title = (titleId == -1) ? null : activity.getString(titleId);
            String msg = (msgId == -1) ? null : activity.getString(msgId);
            String ok = (okId == -1) ? null : activity.getString(okId);
            String cancel = (cancelId == -1) ? null : activity
                    .getString(cancelId);

            if (title != null) {
                builder.setTitle(title);
            }
            if (msg != null) {
                builder.setMessage(msg);
            }
            if (view != null) {
                builder.setCustomView(view);
            }
            if (ok != null) {
                if (okListener != null) {
                    builder.setPositiveButton(ok, okListener);
                }
            }
            if (cancel != null) {
                if (cancelListener != null) {
                    builder.setNegativeButton(cancel, cancelListener);
                }
            }
            dialog = builder.show();
        }

        return dialog;
    }

    /**
     * List variant that accepts any Context, so the only check is for null.
     */
    public static Dialog newListDialog(Context context, String title,
                              String msg, ListView listView, String ok, String cancel,
                              OnClickListener okListener, OnClickListener cancelListener,OnItemClickListener itemClickListener) {

        Dialog dialog = null;
        if (context != null) {
            CustomDialog builder = new CustomDialog(context);
            if (title != null) {
                builder.setTitle(title);
            }
            if (msg != null) {
                builder.setMessage(msg);
            }
            if (listView != null) {
                builder.setCustomView(listView);
                CommonUtils.fixListViewHeight(listView);
            }
            if (ok != null) {
                if (okListener != null) {
                    builder.setPositiveButton(ok, okListener);
                }
            }
            if (cancel != null) {
                if (cancelListener != null) {
                    builder.setNegativeButton(cancel, cancelListener);
                }
            }
            // Item clicks are forwarded through setOnItemClickListener2 only when a listener is
            // given.
            if(itemClickListener != null){
                builder.setOnItemClickListener2(itemClickListener);
            }
            dialog = builder.show();
        }

        return dialog;
    }
}
