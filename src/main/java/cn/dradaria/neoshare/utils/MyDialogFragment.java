/*
 * A dialog fragment whose factory methods fill fields with a title, a message, a custom view and
 * up to two buttons, given either as strings or as resource ids. onCreateDialog reads those fields
 * in a fixed order, passes them to a CustomDialog builder and returns the dialog that the builder
 * shows.
 */
package cn.dradaria.neoshare.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import cn.dradaria.neoshare.R;

@Deprecated
public class MyDialogFragment extends DialogFragment {

    /**
     * A string field takes precedence over the matching resource-id field when both are set.
     */
    private String title;
    private String message;

    /**
     * Applied in addition to any title or message that is set.
     */
    private View customView;

    private String positiveText;
    private String negativeText;

    /**
     * A button is added only when its listener is non-null; text or a resource id alone shows no
     * button.
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    /**
     * -1 marks a resource id as unset, so nothing is applied for that slot.
     */
    private int titleRes = -1;
    private int messageRes = -1;

    private int positiveRes = -1;

    private int negativeRes = -1;

    /**
     * Public no-argument constructor that the framework uses when it recreates the fragment. An
     * instance made this way has every field unset and passes nothing to the builder.
     */
    public MyDialogFragment() {
    }

    /**
     * Message and a single positive button, both given as resource ids.
     */
    public static MyDialogFragment newInstance(int message, int positiveButtonText,
            View.OnClickListener listener) {
        MyDialogFragment frag = new MyDialogFragment();
        frag.messageRes = message;
        frag.positiveRes = positiveButtonText;
        frag.positiveListener = listener;
        return frag;
    }

    /** The notice that the user may not post to a contest, with the button that closes it. */
    public static MyDialogFragment newInstance(View.OnClickListener listener) {
        return newInstance(R.string.no_contest_qualification, R.string.iknow, listener);
    }

    /**
     * Two-button variant with plain strings. A null negative listener leaves out the negative
     * button.
     */
    public static MyDialogFragment newInstance(String message, String positiveButtonText,
            String negativeButtonText, View.OnClickListener positiveListener,
            View.OnClickListener negativeListener) {
        MyDialogFragment frag = new MyDialogFragment();
        frag.message = message;
        frag.positiveText = positiveButtonText;
        frag.negativeText = negativeButtonText;
        frag.positiveListener = positiveListener;
        frag.negativeListener = negativeListener;
        return frag;
    }

    public static MyDialogFragment newInstance(int message, int positiveButtonText,
            int negativeButtonText, View.OnClickListener positiveListener,
            View.OnClickListener negativeListener) {
        MyDialogFragment frag = new MyDialogFragment();
        frag.messageRes = message;
        frag.positiveRes = positiveButtonText;
        frag.negativeRes = negativeButtonText;
        frag.positiveListener = positiveListener;
        frag.negativeListener = negativeListener;
        return frag;
    }

    /**
     * Custom view instead of a message, with two buttons given as resource ids.
     */
    public static MyDialogFragment newInstance(View customView, int positiveButtonText,
            int negativeButtonText, View.OnClickListener positiveListener,
            View.OnClickListener negativeListener) {
        MyDialogFragment frag = new MyDialogFragment();
        frag.customView = customView;
        frag.positiveRes = positiveButtonText;
        frag.negativeRes = negativeButtonText;
        frag.positiveListener = positiveListener;
        frag.negativeListener = negativeListener;
        return frag;
    }

    /**
     * Title and custom view with a single positive button.
     */
    public static MyDialogFragment newInstance(int title, View customView, int positiveButtonText,
            View.OnClickListener positiveListener) {
        MyDialogFragment frag = new MyDialogFragment();
        frag.titleRes = title;
        frag.customView = customView;
        frag.positiveRes = positiveButtonText;
        frag.positiveListener = positiveListener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        CustomDialog builder = new CustomDialog(getActivity());
        // Applies the title, then the message, then the custom view, then the positive and
        // negative buttons, each only if it is set.
        if (title != null) {
            builder.setTitle(title);
        } else if (titleRes != -1) {
            builder.setTitle(titleRes);
        }
        if (null != message) {
            builder.setMessage(message);
        } else if (messageRes != -1) {
            builder.setMessage(messageRes);
        }
        if (null != customView) {
            builder.setCustomView(customView);
        }
        if (null != this.positiveText && null != this.positiveListener) {
            builder.setPositiveButton(this.positiveText, this.positiveListener);
        } else if (positiveRes != -1 && this.positiveListener != null) {
            builder.setPositiveButton(positiveRes, this.positiveListener);
        }
        if (null != this.negativeText && null != this.negativeListener) {
            builder.setNegativeButton(this.negativeText, this.negativeListener);
        } else if (negativeRes != -1 && this.negativeListener != null) {
            builder.setNegativeButton(negativeRes, this.negativeListener);
        }

        // The dialog comes from builder.show() and is handed back to DialogFragment, which manages
        // it from here on.
        dialog = builder.show();
        return dialog;
    }

}
