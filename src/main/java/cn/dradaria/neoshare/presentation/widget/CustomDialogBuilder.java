/*
 * Builds an android.app.Dialog from R.layout.dialog: the constructor inflates the layout once, the
 * setters write text and views straight into it and raise has-flags, and create() turns those
 * flags into visibility, padding and button styling. Each button listener is wrapped so a click
 * dismisses the dialog first. Soft input mode and gravity use -1 for unset and reach the window
 * only when set. All setters should run before create(), which reads the flags once.
 */
package cn.dradaria.neoshare.presentation.widget;

import android.content.Context;
import android.content.DialogInterface;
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

class CustomDialogBuilder {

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
    private android.view.View.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;
    private Context context;
    private View customView;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * create() decides every visibility from these flags, not from whether the views hold text.
     */
    private boolean hasPositive = false,
            hasNegative = false,
            hasMessage = false,
            hasTitle = false,
            hasCustomView = false;
    /**
     * -1 marks unset for both fields; create() skips the window call while a value is still -1.
     */
    private int softInputMode = -1;
    private int gravity = -1;

    CustomDialogBuilder(Context context) {
        this.context = context;
        // Inflating here lets each setter write into the views immediately.
        initViews();
    }

    private void initViews() {
        // Inflated without a parent; setContentView in create() attaches it to the dialog.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog, null);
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

    public CustomDialogBuilder setTitle(String title) {
        titleView.setText(title);
        hasTitle = true;
        return this;
    }

    public CustomDialogBuilder setMessage(String message) {
        messageView.setText(message);
        hasMessage = true;
        return this;
    }

    public CustomDialogBuilder setPositiveButton(String text, final View.OnClickListener listener) {
        positiveButton.setText(text);
        this.positiveListener = listener;
        hasPositive = true;
        return this;
    }

    CustomDialogBuilder setNegativeButton(String text, final View.OnClickListener listener) {
        negativeButton.setText(text);
        this.negativeListener = listener;
        hasNegative = true;
        return this;
    }

    /**
     * Replaces any earlier custom view; a null view still raises hasCustomView, leaving an empty
     * but visible content layout.
     */
    public CustomDialogBuilder setCustomView(View customView) {

        hasCustomView = true;
        this.customView = customView;
        contentLayout.removeAllViews();
        if (this.customView != null) {
            // A view can have only one parent and addView throws if it already has one, so it is
            // detached from its old container first.
            if (this.customView.getParent() != null && this.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.customView.getParent()).removeView(this.customView);
            }
            contentLayout.addView(this.customView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    /**
     * Passing -1 is ignored and keeps the earlier value instead of clearing it.
     */
    public CustomDialogBuilder setSoftInputMode2(int softInputMode) {
        if (softInputMode != -1) {
            this.softInputMode = softInputMode;
        }
        return this;
    }

    public CustomDialogBuilder setGravity2(int gravity) {
        if (gravity != -1) {
            this.gravity = gravity;
        }
        return this;
    }

    public android.app.Dialog create() {

        final android.app.Dialog dialog = new android.app.Dialog(context, R.style.Dialog);
        dialog.setContentView(rootView);

        if (hasTitle)
            titleLayout.setVisibility(View.VISIBLE);
        else
            titleLayout.setVisibility(View.GONE);

        // With no title and no message the root padding is zeroed, so a custom view sits against
        // the root's edges.
        if (!hasTitle && !hasMessage) {
            LogUtil2.logInfoTag("jdoe", "create setPadding");
            rootView.setPadding(0, 0, 0, 0);
        }

        // Example: with only a message, contentView and messageView show and contentLayout is
        // gone; with neither message nor custom view the whole content area is gone.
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


        // The dialog is dismissed before the caller's listener runs, through the wrapper.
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


        // A lone button gets the custom_dialog_button background and the divider between buttons
        // is hidden; with no buttons the whole bottom bar is hidden.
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

        // Window settings are applied last, only when a setter stored a value other than -1.
        if (softInputMode != -1) {
            dialog.getWindow().setSoftInputMode(softInputMode);
        }

        if (gravity != -1) {
            dialog.getWindow().setGravity(gravity);
        }

        return dialog;
    }

    /**
     * Records the click with CrashTrail, dismisses, then calls the listener if any; a null
     * listener gives a button that only closes the dialog.
     */
    private View.OnClickListener wrapClickListener(
            final android.app.Dialog dialog,
            final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view,
                        CustomDialogBuilder.class);
                dialog.dismiss();
                if (null != listener) {
                    listener.onClick(view);
                }
            }
        };

    }

    /**
     * Same record, dismiss, forward order for list rows, passing position and id through
     * unchanged.
     */
    private AdapterView.OnItemClickListener wrapItemClickListener(
            final android.app.Dialog dialog,
            final AdapterView.OnItemClickListener listener) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CrashTrail.getInstance().onItemClickEnter(view, position,
                        CustomDialogBuilder.class);
                dialog.dismiss();
                if (null != listener) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        };
    }
}
