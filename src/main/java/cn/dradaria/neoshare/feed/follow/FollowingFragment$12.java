package cn.dradaria.neoshare.feed.follow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class FollowingFragment$12 extends AnimatorListenerAdapter {
	final FollowingFragment fragment;

	FollowingFragment$12(FollowingFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onAnimationStart(Animator animation) {
		super.onAnimationStart(animation);
		// Clears the flag while the header animation runs so scroll handling waits until it
		// finishes.
		fragment.animationEnded = false;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		fragment.animationEnded = true;
	}
}
