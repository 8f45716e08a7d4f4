/*
 * Shows a full-screen popup with a delete action for one message, with a dimmed background that
 * animates in and out. The constructor stores the message index and listener and builds the
 * content once. show either opens the popup with enter animations or, if it is already showing,
 * dismisses it at once. A delete tap or a double tap on the background starts the exit animation,
 * and the window is dismissed only when the fade ends. A delete also reports the stored index to
 * the listener straight away.
 */
package cn.dradaria.neoshare.message.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.view.DoubleClickLayout;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class MessagePopWindow extends PopupWindow implements View.OnClickListener {

    private DoubleClickLayout DoubleClickFrameLayout;
    private Context context;
    private View deleteView;
    private int position;
    private OnDeleteListener listener;
    /**
     * This is the value handed to OnDeleteListener.onDelete; it is fixed when the popup is built.
     */
    private int messageIndex;

    public MessagePopWindow(Context context, int messageIndex, OnDeleteListener listener) {
        this.context = context;
        this.messageIndex = messageIndex;
        this.listener = listener;
        initView();
    }

    public void show(int type, View view) {
        this.position = type;
        // Calling show while the popup is open closes it without the exit animation.
        if (!isShowing()) {
            // The window is sized MATCH_PARENT in initView, so the zero offsets make it cover the
            // screen.
            showAtLocation(view, Gravity.LEFT, 0, 0);
            startEnterAnimation();
        } else {
            dismiss();
        }
    }

    private void initView() {
        DoubleClickFrameLayout = (DoubleClickLayout) LayoutInflater.from(context).inflate(R.layout.message_pop_window, null);
        deleteView = DoubleClickFrameLayout.findViewById(R.id.message_delete);
        deleteView.setOnClickListener(this);
        // A double tap outside the delete button closes the popup with the exit animation.
        DoubleClickFrameLayout.setOnClickListener(new DoubleClickLayout.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                hide();
            }
        });
        deleteView.setVisibility(View.VISIBLE);
        setContentView(DoubleClickFrameLayout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // Outside touches and the back key close the window only if a background drawable is set,
        // on older Android versions.
        setBackgroundDrawable(new ColorDrawable());

    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, MessagePopWindow.class);
        // Every view except comment_close goes through the login check first. When that check
        // returns true, the click ends before the delete branch.
        if (v.getId() != R.id.comment_close) {
            if (AccountPrefs.checkLoginAndNotify((Activity)null)) {
                return;
            }
        }
        switch (v.getId()) {
            case R.id.message_delete:
                // The exit animation starts first, but the listener is called at once; the window
                // closes later, when the fade ends.
                hide();
                notifyDelete();
                break;
            default:
                break;
        }
    }

    private void notifyDelete() {
        // With no listener the popup still closes, but the delete is not reported.
        if (listener != null) {
            listener.onDelete(messageIndex);
        }

    }

    private void hide() {
        startExitAnimation();
    }

    private void startEnterAnimation() {
        View view = DoubleClickFrameLayout.findViewById(R.id.content);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_enter_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // fillAfter keeps the content in its end position after the animation instead of snapping
        // back.
        animation.setFillAfter(true);
        view.startAnimation(animation);

        // Fades the dim layer from 0 to 0.6 over 300 ms. The exit fade runs from 0.5 to 0 over 200
        // ms.
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 0.6f);
        alphaAnim.setDuration(300);
        alphaAnim.setFillAfter(true);
        final View alphaView = DoubleClickFrameLayout.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(context.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnim);
    }

    private void startExitAnimation() {
        View view = DoubleClickFrameLayout.findViewById(R.id.content);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.feedlist_more_dialog_exit_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        view.startAnimation(animation);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 0f);
        alphaAnim.setDuration(200);
        alphaAnim.setFillAfter(true);
        alphaAnim.setInterpolator(new AccelerateInterpolator());
        final View alphaView = DoubleClickFrameLayout.findViewById(R.id.alpha);
        alphaView.setBackgroundColor(context.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnim);
        // The dismiss waits for the alpha fade to end, so the exit animation is seen. This is the
        // only route from hide to dismiss.
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
    }

    public interface OnDeleteListener {
        /**
         * The position is the message index given to the constructor.
         */
        void onDelete(int position);
    }
}
