package cn.dradaria.neoshare.feed.follow;

import android.support.v7.widget.GridLayoutManager;

final class FollowingFragment$14 extends GridLayoutManager.SpanSizeLookup {
	final FollowingFragment fragment;
	final GridLayoutManager gridLayoutManager;

	FollowingFragment$14(FollowingFragment fragment, GridLayoutManager gridLayoutManager) {
		super();
		this.fragment = fragment;
		this.gridLayoutManager = gridLayoutManager;
	}

	@Override
	public final int getSpanSize(int target) {
		// Header and footer span the full grid width; every other item takes one span.
		if (fragment.adapter.isHeaderPosition(target)) {
			return gridLayoutManager.getSpanCount();
		} else if (fragment.adapter.isFooterPosition(target)) {
			return gridLayoutManager.getSpanCount();
		}
		return 1;
	}
}
