/*
 * Waterfall page of a topic that loads posts 18 at a time through WaterfallRequest. newInstance
 * packs the subject id, from_type 11 and the topic item, and onCreate reads them back and
 * configures the adapter. setupListeners reloads from cursor -1, and loadData appends from the
 * adapter's last post id. Each successful result sets the pull-to-refresh mode and the hosting
 * activity's empty tip.
 */
package cn.dradaria.neoshare.circle;

import android.os.Bundle;

import cn.dradaria.neoshare.discovery.contest.WaterfallBaseFragment;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.request.WaterfallRequest;
import cn.dradaria.neoshare.request.callback.RequestCallback;
import cn.dradaria.neoshare.request.callback.RequestError;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;

import java.util.List;

public class CircleTopicWaterfallFragment extends WaterfallBaseFragment {
    private String subjectId;
    private CircleTopicItem topicItem;

    public static CircleTopicWaterfallFragment newInstance(String subjectId, CircleTopicItem topicItem){
        CircleTopicWaterfallFragment fragment = new CircleTopicWaterfallFragment();
        Bundle bundle = new Bundle();
        bundle.putString("subject_id", subjectId);
        bundle.putInt("from_type", 11);
        bundle.putParcelable("circle_topic_item", topicItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subjectId = getArguments().getString("subject_id");
        topicItem = getArguments().getParcelable("circle_topic_item");
        // The adapter is already configured in onCreate, so it must exist once super.onCreate has
        // returned.
        Bundle bundle = FeedBundleFactory.createBundle(fromType, subjectId);
        adapter.setExtras(bundle);
        adapter.setTopicItem(topicItem);
    }

    /**
     * Despite its name, this only starts a fresh load; the pager's refresh calls it.
     */
    @Override
    public final void setupListeners() {
        loadFeeds(-1);
    }

    @Override
    public final void loadData() {
        loadFeeds(adapter.getLastPostId());
    }

    private void loadFeeds(final int cursor) {
        WaterfallRequest request = new WaterfallRequest(subjectId, 18, cursor, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                List<ContestPost> posts = (List) result;
                // onRefreshComplete is called on both success and failure, so the pull indicator
                // always stops.
                refreshView.onRefreshComplete();
                if (posts != null) {
                    if (cursor == -1) {
                        adapter.setItems(posts);
                        if (posts.size() == 0) {
                            showEmptyView();
                        }
                    } else {
                        adapter.appendItems(posts);
                    }
                    adapter.notifyDataSetChanged();
                    // A short page ends paging, and a full one enables pulling from the end for
                    // the next page. For example, 18 posts keep PULL_FROM_END on, while 7 posts
                    // call setNoMoreData.
                    if (posts.size() < 18) {
                        refreshView.setNoMoreData();
                    } else {
                        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }

                    updateTopBar();
                }
            }

            @Override
            public void onFail(RequestError error) {
                refreshView.onRefreshComplete();
            }
        });
        request.execute();
    }

    public final void setFilterId(String postId) {
        // Integer.valueOf throws NumberFormatException for an id that is not a number. The post
        // inserted here carries only that id.
        ContestPost post = new ContestPost(Integer.valueOf(postId));
        adapter.insertPost(post);
        adapter.notifyDataSetChanged();
    }

    public final void showEmptyView() {
        if (getActivity() instanceof CircleTopicDetailActivity) {
            ((CircleTopicDetailActivity) getActivity()).showGuideIfNeeded();
        }
    }

    public final void updateTopBar() {
        if (getActivity() instanceof CircleTopicDetailActivity) {
            CircleTopicDetailActivity activity = (CircleTopicDetailActivity) getActivity();
            // The empty tip is visible exactly when the adapter holds zero posts, which matches
            // the card list's rule.
            if (adapter.getPostCount() == 0) {
                activity.setEmptyTipVisible(true);
            } else {
                activity.setEmptyTipVisible(false);
            }
        }
    }
}
