package cn.dradaria.neoshare.utils;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.dradaria.neoshare.presentation.widget.Dialog;

/**
 * Builds the app's dialog fragments: a title (none for null or -1), a message, a positive and a
 * negative button, and in the check-box form a check box under the message whose state the
 * buttons report. The caller shows the dialog.
 */
public class DialogUtils2 {

    public interface CheckedClickListener {
        void onPositiveClick(View view, CompoundButton checkBox, boolean isChecked);

        void onNegativeClick(View view, CompoundButton checkBox, boolean isChecked);

        void onCheckChanged(CompoundButton checkBox, boolean isChecked);
    }

    public static Dialog createDialog(Context context, int titleId, int msgId, int okId, int cancelId,
            OnClickListener okListener, OnClickListener cancelListener) {
        return createDialog(context, text(context, titleId), text(context, msgId), text(context, okId),
                text(context, cancelId), okListener, cancelListener);
    }

    public static Dialog createDialog(Context context, String title, String msg, String ok, String cancel,
            OnClickListener okListener, OnClickListener cancelListener) {
        Dialog.DialogBuilder builder = new Dialog.DialogBuilder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setButton(1, ok, okListener);
        builder.setButton(2, cancel, cancelListener);
        return builder.build();
    }

    public static Dialog createCheckBoxDialog(Context context, int titleId, int msgId, int checkTextId,
            boolean checked, boolean cancelable, int okId, int cancelId, CheckedClickListener listener) {
        return createCheckBoxDialog(context, text(context, titleId), text(context, msgId), text(context, checkTextId),
                checked, cancelable, text(context, okId), text(context, cancelId), listener);
    }

    public static Dialog createCheckBoxDialog(Context context, String title, String msg, String checkText,
            boolean checked, boolean cancelable, String ok, String cancel, final CheckedClickListener listener) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(checkText);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckChanged(buttonView, isChecked);
            }
        });
        Dialog.DialogBuilder builder = new Dialog.DialogBuilder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setContentView(checkBox);
        builder.setButton(1, ok, new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPositiveClick(view, checkBox, checkBox.isChecked());
            }
        });
        builder.setButton(2, cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNegativeClick(view, checkBox, checkBox.isChecked());
            }
        });
        Dialog dialog = builder.build();
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private static String text(Context context, int resId) {
        return resId == -1 ? null : context.getString(resId);
    }
}
