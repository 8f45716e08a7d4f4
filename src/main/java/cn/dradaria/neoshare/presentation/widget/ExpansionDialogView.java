/*
 * Builds an android.app.Dialog from the expansion dialog layout, following CustomDialogBuilder's
 * view wiring and adding window feature, outside-touch and back-key settings. create() requests
 * the window feature before setting content, installs a back-key listener, then applies the
 * has-flag visibility rules. Only setCustomView raises a flag in this class, so create() hides the
 * title, message and button bar and zeroes the root padding, leaving the custom view as the
 * dialog's content.
 */
package cn.dradaria.neoshare.presentation.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

class ExpansionDialogView {

    private TextView titleView;
    private View contentView;
    private View titleLayout;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private View rootView;
    private LinearLayout contentLayout;
    private View bottomView;
    private View dividerView;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private android.content.DialogInterface.OnCancelListener cancelListener;
    private Context context;
    private View customView;
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean hasPositive = false,
            hasNegative = false,
            hasMessage = false,
            hasTitle = false,
            hasCustomView = false;

    /**
     * -1 means unset for soft input mode, gravity and window feature; create() skips each while it
     * is -1.
     */
    private int softInputMode = -1;
    private int gravity = -1;
    private int windowFeature = -1;
    /**
     * Defaults: touches outside do not cancel, and the back key may cancel.
     */
    private boolean canceledOnTouchOutside = false;
    private boolean cancelable = true;

    ExpansionDialogView(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflated without a parent; setContentView in create() attaches it.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_expansion_dialog, null);
        titleLayout = rootView.findViewById(R.id.title_layout);
        titleView = (TextView) rootView.findViewById(R.id.title_textview);
        contentView = rootView.findViewById(R.id.content);
        messageView = (TextView) rootView.findViewById(R.id.message_textview);
        positiveButton = (Button) rootView.findViewById(R.id.dialog_button_positive);
        negativeButton = (Button) rootView.findViewById(R.id.dialog_button_negative);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);
        bottomView = rootView.findViewById(R.id.bottom);
        dividerView = rootView.findViewById(R.id.divider);
    }

    public ExpansionDialogView setWindowFeature(int windowFeature) {
        this.windowFeature = windowFeature;
        return this;
    }

    public ExpansionDialogView setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public ExpansionDialogView setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ExpansionDialogView setCustomView(View customView) {

        // A null view still raises hasCustomView, showing an empty content layout.
        hasCustomView = true;
        this.customView = customView;
        contentLayout.removeAllViews();
        if (this.customView != null) {
            // Detached from any old parent first, since addView throws for a view that already has
            // one.
            if (this.customView.getParent() != null && this.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.customView.getParent()).removeView(this.customView);
            }
            contentLayout.addView(this.customView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    public android.app.Dialog create() {

        final android.app.Dialog dialog = new android.app.Dialog(context, R.style.Dialog);

        // Must run before setContentView, because the platform rejects feature requests once
        // content has been added.
        if (windowFeature != -1) {
            dialog.requestWindowFeature(windowFeature);
        }
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        // Back is consumed while cancelable is false, so the dialog stays open; the field is read
        // at key time, so a later setCancelable still applies. Other keys fall through to default
        // handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && !cancelable){
                    return true;
                }
                return false;
            }
        });


        if (hasTitle)
            titleLayout.setVisibility(View.VISIBLE);
        else
            titleLayout.setVisibility(View.GONE);

        if (!hasTitle && !hasMessage) {
            LogUtil2.logInfoTag("jdoe", "create setPadding");
            rootView.setPadding(0, 0, 0, 0);
        }

        // Example: after only setCustomView, contentView and contentLayout show while messageView
        // is gone.
        if (!hasMessage && !hasCustomView)
            contentView.setVisibility(View.GONE);
        else
            contentView.setVisibility(View.VISIBLE);

        if (hasMessage)
            messageView.setVisibility(View.VISIBLE);
        else
            messageView.setVisibility(View.GONE);

        if (hasCustomView)
            contentLayout.setVisibility(View.VISIBLE);
        else
            contentLayout.setVisibility(View.GONE);


        if (hasPositive) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(wrapClickListener(dialog, positiveListener));
        } else {
            positiveButton.setVisibility(View.GONE);
        }


        if (hasNegative) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(wrapClickListener(dialog, negativeListener));
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        if (null != cancelListener) {
            dialog.setOnCancelListener(cancelListener);
        }


        // With neither button flag set the bottom bar is hidden; a lone button would get the
        // custom_dialog_button background with the divider hidden.
        if (hasPositive) {
            if (!hasNegative) {
                // positive button only
                positiveButton.setBackgroundResource(R.drawable.custom_dialog_button);
                dividerView.setVisibility(View.GONE);
            }
        } else {
            if (hasNegative) {
                // negative button only
                negativeButton.setBackgroundResource(R.drawable.custom_dialog_button);
                dividerView.setVisibility(View.GONE);
            } else {
                bottomView.setVisibility(View.GONE);
            }
        }

        if (customView != null
                && (customView instanceof ListView)
                && itemClickListener != null) {
            ((ListView) customView).setOnItemClickListener(wrapItemClickListener(dialog, itemClickListener));
        }

        // Applied only when a value other than -1 was stored.
        if (softInputMode != -1) {
            dialog.getWindow().setSoftInputMode(softInputMode);
        }

        if (gravity != -1) {
            dialog.getWindow().setGravity(gravity);
        }

        return dialog;
    }

    /**
     * Records the click with CrashTrail, dismisses, then calls the listener if it is not null.
     */
    private View.OnClickListener wrapClickListener(
            final android.app.Dialog dialog,
            final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view,
                        ExpansionDialogView.class);
                dialog.dismiss();
                if (null != listener) {
                    listener.onClick(view);
                }
            }
        };

    }

    /**
     * Same record, dismiss, forward order for list item clicks, passing position and id through.
     */
    private AdapterView.OnItemClickListener wrapItemClickListener(
            final android.app.Dialog dialog,
            final AdapterView.OnItemClickListener listener) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CrashTrail.getInstance().onItemClickEnter(view, position,
                        ExpansionDialogView.class);
                dialog.dismiss();
                if (null != listener) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        };
    }
}
