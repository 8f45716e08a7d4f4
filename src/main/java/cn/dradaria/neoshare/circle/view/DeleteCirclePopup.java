/*
 * Shows a full-screen popup with a dimmed backdrop and a delete button for one circle notice. show
 * toggles it: it opens the window and fades the backdrop in, or closes it at once if it is already
 * open. Tapping the backdrop or the button fades the backdrop out and dismisses the window when
 * the fade ends. The button also hands the notice's getPublisherAvatar() value to the
 * OnConfirmListener.
 */
package cn.dradaria.neoshare.circle.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleNotice;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class DeleteCirclePopup extends PopupWindow implements View.OnClickListener {

	private Activity activity;

	private OnConfirmListener listener;

	private View contentView;
	private View rootView;
	private TextView deleteButton;
	private View alphaView;
	private CircleNotice circle;

	public DeleteCirclePopup(Activity activity, CircleNotice circle, OnConfirmListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.circle = circle;
		initView();
	}

	private void initView() {
		// Inflated with no parent, so the window's MATCH_PARENT width and height, set below,
		// decide its size.
		rootView = LayoutInflater.from(activity).inflate(R.layout.popup_window_delete_circle_notice, null);
		contentView = rootView.findViewById(R.id.content);
		alphaView = rootView.findViewById(R.id.alpha);
		deleteButton = (TextView) contentView.findViewById(R.id.delete);

		deleteButton.setOnClickListener(this);
		alphaView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, DeleteCirclePopup.class);
				dismissWithAnimation();
			}
		});
		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// With focus and a background drawable set, the back key closes the window directly,
		// without the fade-out.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable());
	}

	private void dismissWithAnimation() {
		AlphaAnimation animation = new AlphaAnimation(0.5f, 0.0f);
		animation.setDuration(200);
		// Fill-after holds the backdrop at alpha 0 until dismiss() removes the window, so it does
		// not flash back to full color.
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
		alphaView.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dismissal waits for the fade to end, because dismissing earlier would cut the
				// animation off.
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v, DeleteCirclePopup.class);
		dismissWithAnimation();
		// The popup closes whether or not a listener was given; without one, the tap only
		// dismisses.
		if (listener != null) {
			listener.onConfirm(circle.getPublisherAvatar());
		}

	}

	public void show(View parent) {
		if (!isShowing()) {
			showAtLocation(parent, Gravity.LEFT, 0, 0);
			showBackgroundAnimation();

		} else {
			// A second call while the popup is open closes it without animation.
			dismiss();
		}
	}

	private void showBackgroundAnimation() {
		// Fades the backdrop from transparent to half opacity over 300 ms and keeps it there;
		// dismissWithAnimation fades back from that 0.5 level.
		AlphaAnimation animation = new AlphaAnimation(0f, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
		alphaView.startAnimation(animation);
	}


	public interface OnConfirmListener {
		public void onConfirm(String id);
	}
}
