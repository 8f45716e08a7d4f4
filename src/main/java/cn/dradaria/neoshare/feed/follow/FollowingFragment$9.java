package cn.dradaria.neoshare.feed.follow;

import android.support.v7.widget.RecyclerView;

final class FollowingFragment$9 extends RecyclerView.OnScrollListener {
	final FollowingFragment fragment;

	FollowingFragment$9(FollowingFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);
	}

	@Override
	public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		// Small scrolls of under 20 pixels are ignored so jitter does not toggle the header.
		if (dy == 0) {
			return;
		}
		int delta = Math.abs(dy);
		if (delta < 20) {
			return;
		}
		// Skipped while the detector is locked or a header animation is still running, so
		// animations never overlap.
		if (fragment.scrollDetector.isLocked()) {
			return;
		}
		if (!fragment.animationEnded) {
			return;
		}
		// only react while the header is fully shown or fully hidden
		float currentHeaderTop = fragment.headerContainer.getTranslationY();
		// Compares floats exactly, so the header must sit at precisely 0 or -scrollRange; a header
		// stopped part way never toggles.
		if (currentHeaderTop == 0.0F || currentHeaderTop == -FollowingFragment.scrollRange) {
			int scroll = FollowingFragment.access$7900(fragment, dy);
			// The helper returns 2 or 1 for the two directions; any other value does nothing.
			if (scroll == 2) {
				FollowingFragment.access$9600(fragment);
			} else if (scroll == 1) {
				FollowingFragment.access$9700(fragment);
			}
		}
	}
}
