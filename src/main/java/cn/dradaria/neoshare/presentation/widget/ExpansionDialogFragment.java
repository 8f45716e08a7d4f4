/*
 * Dialog fragment that returns an android.app.Dialog made in advance. Its builder forwards window
 * feature, cancel settings and a custom view to an ExpansionDialogView, and build() creates the
 * dialog at once and stores it in the fragment. onCreateDialog hands back that same instance, so
 * the dialog uses the context given to the builder.
 */
package cn.dradaria.neoshare.presentation.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class ExpansionDialogFragment extends BaseDialogFragment {
    private android.app.Dialog dialog;

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // dialog is only set by the builder and cannot be saved; after the framework recreates the
        // fragment (for example on rotation) it is null, so the fragment closes.
        if (dialog == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
        return dialog;
    }

    public static class ExpansionDialogFragmentBuilder {
        private ExpansionDialogView builder;

        public ExpansionDialogFragmentBuilder(Context context) {
            builder = new ExpansionDialogView(context);
        }

        public ExpansionDialogFragmentBuilder setWindowFeature(int windowFeature) {
            builder.setWindowFeature(windowFeature);
            return this;
        }

        public ExpansionDialogFragmentBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            builder.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return this;
        }

        public ExpansionDialogFragmentBuilder setCustomView(View customView) {
            builder.setCustomView(customView);
            return this;
        }

        public ExpansionDialogFragmentBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public ExpansionDialogFragment build() {
            ExpansionDialogFragment fragment = new ExpansionDialogFragment();
            // The window feature, outside-touch setting and custom view are applied inside
            // create(), so those setters must be called before build().
            fragment.dialog = builder.create();
            return fragment;
        }
    }
}
