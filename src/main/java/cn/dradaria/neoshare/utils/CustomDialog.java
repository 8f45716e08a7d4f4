package cn.dradaria.neoshare.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.R;

/**
 * The app's dialog builder: a title, a message or a view of its own, and up to two buttons whose
 * listeners get the tapped button.
 */
public class CustomDialog extends AlertDialog.Builder {

    public CustomDialog(Context context) {
        super(context);
    }

    private View customView;

    public CustomDialog setCustomView(View view) {
        customView = view;
        setView(view);
        return this;
    }

    public CustomDialog setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        setPositiveButton(text, toDialogListener(listener));
        return this;
    }

    public CustomDialog setNegativeButton(CharSequence text, final View.OnClickListener listener) {
        setNegativeButton(text, toDialogListener(listener));
        return this;
    }

    public CustomDialog setPositiveButton(int textId, View.OnClickListener listener) {
        return setPositiveButton(getContext().getText(textId), listener);
    }

    public CustomDialog setNegativeButton(int textId, View.OnClickListener listener) {
        return setNegativeButton(getContext().getText(textId), listener);
    }

    private AlertDialog dialog;

    @Override
    public AlertDialog create() {
        dialog = super.create();
        return dialog;
    }

    /** A tap on an item of the list given as the custom view closes the dialog and goes to the listener. */
    public CustomDialog setOnItemClickListener2(final AdapterView.OnItemClickListener listener) {
        if (customView instanceof AdapterView) {
            ((AdapterView<?>) customView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    listener.onItemClick(parent, view, position, id);
                }
            });
        }
        return this;
    }

    private static DialogInterface.OnClickListener toDialogListener(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
                    // the app's listeners tell the buttons apart by the ids of its own dialog's buttons
                    if (button != null) {
                        button.setId(which == DialogInterface.BUTTON_POSITIVE ? R.id.dialog_button_ok
                                : R.id.dialog_button_cancel);
                    }
                    listener.onClick(button);
                }
            }
        };
    }
}
