package cn.dradaria.neoshare.feed.follow;

import android.support.v7.widget.RecyclerView;

final class FollowingFragment$13 extends RecyclerView.AdapterDataObserver {
	final FollowingFragment fragment;

	FollowingFragment$13(FollowingFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onChanged() {
		super.onChanged();
		// Any full data change refreshes the empty state, so every adapter update passes through
		// here.
		fragment.emptyState.update();
	}
}
