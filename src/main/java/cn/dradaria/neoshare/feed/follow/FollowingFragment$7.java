package cn.dradaria.neoshare.feed.follow;

import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

final class FollowingFragment$7 implements PullRefreshLayout.OnRefreshListener {
	final FollowingFragment fragment;

	FollowingFragment$7(FollowingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onRefresh() {
		// Runs before the feeds are reloaded on a pull to refresh.
		FollowingFragment.access$9100(fragment);
		fragment.loadFeeds();
	}
}
