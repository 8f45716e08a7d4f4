package cn.dradaria.neoshare.feed.follow;

import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

final class FollowingFragment$8 implements NeoMoreRecyclerView.OnLoadMoreListener {
	final FollowingFragment fragment;

	FollowingFragment$8(FollowingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onLoadMore() {
		// Paging beyond the loaded feeds is handed to the fragment.
		FollowingFragment.access$9300(fragment);
	}
}
