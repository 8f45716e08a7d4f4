/*
 * Shows a circle's topics as a vertical list that pages as the user scrolls. TopicLoader supplies
 * the list that CircleTopicListAdapter displays, and changes go through the loader, followed by a
 * notify on the adapter. refresh and loadMore both call loadTopics, with true and false
 * respectively. onTopicListLoaded or onTopicListFailed then sets the footer and LoadingView to
 * normal, no-more, empty or error.
 */
package cn.dradaria.neoshare.circle;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.circle.loader.TopicLoader;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

public class CircleDetailTopicListFragment extends BaseScrollableFragment
        implements TopicLoader.TopicLoaderCallback {
    private static final String TAG = "CircleDetailTopicListFragment";
    private static final String KEY_CIRCLE_ID = "circle_id";

    private NeoRecyclerView recyclerView;
    private TopicLoader topicLoader;
    private CircleTopicListAdapter adapter;
    private LoadingView loadingView;

    private String circleId;

    public static CircleDetailTopicListFragment newInstance(String circleId) {
        CircleDetailTopicListFragment sf = new CircleDetailTopicListFragment();

        Bundle b = new Bundle();
        b.putString(KEY_CIRCLE_ID, circleId);
        sf.setArguments(b);

        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            circleId = b.getString(KEY_CIRCLE_ID);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.circle_detail_topic_list_fragment,
                container, false);

        recyclerView = (NeoRecyclerView) v.findViewById(R.id.neo_recycler_view);
        // A single-column vertical list, unlike the staggered grid used on the photo page.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recyclerView
                .setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
                    @Override
                    public void onLoadMore() {
                        AppLog.d(TAG, "onLoadMore");
                        loadMore();
                    }
                });
        topicLoader = new TopicLoader(circleId, this);
        // The adapter is given the list returned by topicLoader.getTopics(); updateTopic and
        // onTopicListLoaded act through the loader and then only notify the adapter.
        adapter = new CircleTopicListAdapter(getActivity(), topicLoader.getTopics());
        recyclerView.setAdapter(adapter);
        recyclerView.setFooterNormal();
        loadingView = (LoadingView) v.findViewById(R.id.active_loading);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reached through the pager adapter's updateData; the topic is changed in the loader's data,
     * then the whole list is redrawn.
     */
    public void updateTopic(CircleTopic topic) {
        if (null != adapter) {
            topicLoader.updateTopic(topic);
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        if (null != recyclerView) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void refresh() {
        if (null != adapter) {
            AppLog.d(TAG, "refresh,data count=" + adapter.getItemCount());
            // The loading view covers the screen only when no topics are shown yet.
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            // true asks for a load from the start; on false no request began, so the footer is put
            // back to normal.
            if (!topicLoader.loadTopics(true)) {
                recyclerView.setFooterNormal();
            }
        }
    }

    public void loadMore() {
        if (null != adapter) {
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            // The footer shows loading until a callback or the false branch below resets it.
            recyclerView.startLoading();
            if (!topicLoader.loadTopics(false)) {
                recyclerView.setFooterNormal();
            }
        }
    }

    @Override
    public void onTopicListLoaded(int itemCount) {
        AppLog.i("ct", "ct-->TOPIC LIST SUCCESS");
        recyclerView.setFooterNormal();
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }
        // itemCount, as passed by the loader, is tested against 5 to detect the end. For example,
        // 3 with 18 topics already shown gives the no-more footer, while 0 with an empty adapter
        // gives the empty tip instead.
        if (itemCount < 5) {
            if (adapter.getItemCount() != 0) {
                recyclerView.showNoMore();
            } else if ((0 == itemCount)
                    && (null != adapter)) {
                if (0  == adapter.getItemCount()) {
                    loadingView.showEmptyTip(R.string.circle_no_topic_tip);
                }
            }
        }
        // The adapter is notified last, after the footer and loading view are set, so it redraws
        // from the loader's current list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTopicListFailed(String action, String error_code) {
        AppLog.i("ct", "ct-->TOPIC LIST FAILED action:" + action);
        AppLog.i("ct", "ct-->TOPIC LIST FAILED mAdapter.getCount():"
                + adapter.getItemCount());
        // The error view appears only for a failed refresh with an empty list; otherwise the
        // existing topics stay on screen.
        if (TopicLoader.TopicLoadAction.REFRESHING.name().equals(action)) {
            if (adapter.getItemCount() == 0) {
                loadingView.showError(XApplication.getContext().getString(
                        R.string.detail_network_error));
            }
        }
        recyclerView.setFooterNormal();
        // Error code "1001" goes to CommonUtils.handleError with this request's name; any other
        // code shows the network-error toast.
        if ("1001".equals(error_code)) {
            CommonUtils.handleError(XApplication.getContext(), "getTopicList");
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    /**
     * Called when this page is selected in the pager; it fetches only if nothing is loaded yet,
     * otherwise it just hides the loading view.
     */
    public void refreshIfEmpty() {
        if (null != adapter) {
            int count = adapter.getItemCount();
            if (count == 0) {
                refresh();
            } else {
                loadingView.hideLoading();
            }
        }
    }

    @Override
    public android.view.View getScrollableView() {
        return recyclerView;
    }
}
