/*
 * Callers chain DialogBuilder setters, call build(), then show the fragment through the
 * BaseDialogFragment show methods. Resource ids become strings through the builder's context when
 * set, and DialogParams forwards only values that were actually set, so CustomDialogBuilder's
 * has-flags match the caller's requests.
 */
package cn.dradaria.neoshare.presentation.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.dradaria.neoshare.LogUtil2;

/**
 * Dialog fragment whose content is described by a DialogParams set through DialogBuilder; the real
 * window is built by CustomDialogBuilder each time onCreateDialog runs with those params.
 */
public class Dialog extends BaseDialogFragment {

    /**
     * Holds the builder's own params object, not a copy, so builder setters called after build()
     * still change what onCreateDialog shows.
     */
    private DialogParams params;

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the activity as context; the layout is inflated before params are checked.
        CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        // params is only set by DialogBuilder.build() and holds listeners and views that cannot be
        // saved; a Dialog made by the framework's no-arg constructor (for example after rotation or
        // state restore) has null params, so it closes instead of showing an empty dialog.
        if (params != null) {
            params.apply(builder);
        } else {
            // Turning off showsDialog keeps DialogFragment from using the null return as its
            // window while the dismissal runs.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return null;
        }
        return builder.create();
    }

    /**
     * 带有title，message,button或者其它view的对话框
     */
    public static class DialogBuilder {

        private final DialogParams params = new DialogParams();
        private Context context;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        // 设置Dialog的标题
        public DialogBuilder setTitleRes(int resId) {
            // The text is resolved right away through the builder's context, and toString() drops
            // any styling in the resource.
            setTitle(getString(resId));
            return this;
        }

        public DialogBuilder setTitle(String title) {
            params.title = title;
            return this;
        }

        // 设置Dialog的消息
        public DialogBuilder setMessage(String message) {
            params.message = message;
            return this;
        }

        public DialogBuilder setButtonRes(int which, int textId,
                View.OnClickListener listener) {
            setButton(which, getString(textId), listener);
            return this;
        }

        // which: 1 = positive button, 2 = negative button
        public DialogBuilder setButton(int which, String text,
                View.OnClickListener listener) {
            // A second call with the same which overwrites the earlier text and listener; any
            // other value is only logged.
            switch (which) {
            case 1:
                params.positiveText = text;
                params.positiveListener = listener;
                break;

            case 2:
                params.negativeText = text;
                params.negativeListener = listener;
                break;

            default:
                LogUtil2.logErrorTag("Dialog.Builder",
                        "Only support two buttons: POSITIVE and NEGATIVE");
                break;
            }
            return this;
        }

        public DialogBuilder setContentView(View content) {
            params.contentView = content;
            return this;
        }

        public DialogBuilder setSoftInputMode(int softInputMode) {
            params.softInputMode = softInputMode;
            return this;
        }

        public DialogBuilder setGravity(int gravity) {
            params.gravity = gravity;
            return this;
        }

        /**
         * Each call makes a new fragment sharing this one params object, so two builds from one
         * builder show the same settings.
         */
        public Dialog build() {
            Dialog dialog = new Dialog();
            dialog.params = params;
            return dialog;
        }

        private String getString(int stringId) {
            return context.getText(stringId).toString();
        }
    }

    private static class DialogParams {
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private int softInputMode = -1;
        private int gravity = -1;
        private View contentView;

        /**
         * A null field or -1 is skipped, so the matching CustomDialogBuilder flag stays false and
         * that part is hidden.
         */
        void apply(CustomDialogBuilder builder) {
            if (title != null) {
                builder.setTitle(this.title);
            }

            if (message != null) {
                builder.setMessage(this.message);
            }

            if (contentView != null) {
                builder.setCustomView(this.contentView);
            }

            // A button needs both text and a listener; setButton(1, "OK", null) leaves the
            // positive button hidden.
            if (positiveText != null && positiveListener != null) {
                builder.setPositiveButton(this.positiveText, this.positiveListener);
            }

            if (negativeText != null && negativeListener != null) {
                builder.setNegativeButton(this.negativeText, this.negativeListener);
            }

            if (this.softInputMode != -1) {
                builder.setSoftInputMode2(this.softInputMode);
            }

            if (this.gravity != -1) {
                builder.setGravity2(this.gravity);
            }
        }
    }
}
