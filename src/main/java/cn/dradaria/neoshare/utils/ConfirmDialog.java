package cn.dradaria.neoshare.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * A yes-or-no question as a dialog fragment: the message, a confirm and a cancel button, each
 * handing its button to its listener. The listeners are not kept across a recreation of the
 * screen, where the buttons only close the dialog.
 */
public class ConfirmDialog extends DialogFragment {
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public static ConfirmDialog newInstance(String message, String confirm, String cancel,
            View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("confirm", confirm);
        args.putString("cancel", cancel);
        dialog.setArguments(args);
        dialog.confirmListener = confirmListener;
        dialog.cancelListener = cancelListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (confirmListener != null) {
                            confirmListener.onClick(((AlertDialog) dialog).getButton(which));
                        }
                    }
                })
                .setNegativeButton(args.getString("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelListener != null) {
                            cancelListener.onClick(((AlertDialog) dialog).getButton(which));
                        }
                    }
                })
                .create();
    }
}
