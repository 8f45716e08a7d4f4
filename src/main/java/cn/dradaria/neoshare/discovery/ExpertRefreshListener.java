package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

/** The experts' review home's list: a pull reloads the experts and the first works, the end loads more works. */
class ExpertRefreshListener implements PullToRefreshListView.RefreshListener {

    private final ExpertReviewActivity activity;

    ExpertRefreshListener(ExpertReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.refresh();
    }

    @Override
    public void onLoadMore() {
        activity.loadMore();
    }
}
