/*
 * Non-cancelable loading dialog fragment that spins an image with an endless rotation animator,
 * started in onCreateView and cancelled in onDestroyView.
 */
package cn.dradaria.neoshare.presentation.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

public class LoadingProgressDialog extends BaseDialogFragment {

	private ObjectAnimator rotationAnimator;

	public LoadingProgressDialog() {
		super();
		setCancelable(false);
		setStyle(STYLE_NORMAL, R.style.Dialog_Loading);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ObjectAnimator animator;//旋转动画
		View contentView = inflater.inflate(R.layout.layout_dialog_progress, container, false);
		ImageView progressBar = (ImageView) contentView.findViewById(R.id.iv_progress);
		// One full turn from 0 to 360 degrees every 1000 ms; the linear interpolator keeps the
		// speed constant across each loop.
		animator = ObjectAnimator.ofFloat(progressBar, "rotation", new float[] { 0.0F, 360.0F });
		animator.setInterpolator(new LinearInterpolator());
		animator.setRepeatMode(-1);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setDuration(1000);
		animator.start();
		// Kept in a field so onDestroyView can stop it; an infinite animator would otherwise keep
		// running and hold the view.
		rotationAnimator = animator;

		return contentView;
	}

	@Override
	public void onDestroyView() {
		// Cancelled before super.onDestroyView, while the view still exists.
		if (rotationAnimator != null) {
			rotationAnimator.cancel();
			rotationAnimator = null;
		}
		super.onDestroyView();
	}
}
