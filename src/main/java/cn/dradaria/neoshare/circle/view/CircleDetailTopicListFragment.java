/*
 * Lists a circle's topics vertically through a CircleTopicsPresenter, which holds the topic list
 * the adapter is built on. loadTopics(true) refreshes and loadTopics(false) loads the next page.
 * The presenter reports back through onTopicsLoaded with the size of the loaded batch, or through
 * onError with the action name. After presenter-side changes, the adapter is redrawn with
 * notifyDataSetChanged. Unlike the photo list, it registers no FeedManager listener.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.circle.adpater.CircleTopicListAdapter;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.presenter.CircleTopicsPresenter;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

public class CircleDetailTopicListFragment extends BaseScrollableFragment implements
        CircleTopicsPresenter.TopicsListener {

    private NeoRecyclerView recyclerView;

    private CircleTopicListAdapter adapter;

    private LoadingView loadingView;

    private CircleTopicsPresenter presenter;

    private String circleId;

    public static CircleDetailTopicListFragment newInstance(String circleId) {
        CircleDetailTopicListFragment fragment = new CircleDetailTopicListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("circle_id", circleId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.circleId = bundle.getString("circle_id");
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.circle_detail_topic_list_fragment, parent, false);
        this.recyclerView = (NeoRecyclerView) view.findViewById(R.id.neo_recycler_view);
        // The layout manager is built with the application context, not the activity.
        recyclerView.setLayoutManager(new LinearLayoutManager(
                this.getActivity().getApplicationContext()));
        recyclerView.setOnLoadMoreListener(new NeoRecyclerView.OnEndReachedListener() {
            @Override
            public void onLoadMore() {
                LogUtil2.logDebugTag("CircleDetailTopicListFragment", "onLoadMore");
                CircleDetailTopicListFragment.this.loadMore();
            }
        });
        // The presenter must exist before the adapter, because the adapter is given
        // presenter.getTopics().
        this.presenter = new CircleTopicsPresenter(circleId, this);
        adapter = new CircleTopicListAdapter(
                CircleDetailTopicListFragment.this.getActivity(), presenter.getTopics());
        recyclerView.setAdapter(adapter);
        this.recyclerView.hideFooter();
        this.loadingView = (LoadingView) view.findViewById(R.id.active_loading);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The change is made on the presenter's topics, and the adapter is then told to redraw
     * everything.
     */
    public void addTopic(CircleTopic topic) {
        if (adapter != null) {
            presenter.removeTopic(topic);
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void refresh3() {
        if (adapter != null) {
            LogUtil2.logDebugTag("CircleDetailTopicListFragment",
                    "refresh,data count=" + adapter.getItemCount());
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            // loadTopics(true) is the refresh. A false return hides the footer here, since no load
            // follows.
            if (!presenter.loadTopics(true)) {
                recyclerView.hideFooter();
            }
        }
    }

    public void loadMore() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            recyclerView.setFooterLoading();
            // No cursor is passed; the presenter decides which page comes next.
            if (!presenter.loadTopics(false)) {
                recyclerView.hideFooter();
            }
        }
    }

    @Override
    public void onTopicsLoaded(int topicsSize) {
        LogUtil2.logErrorTag("ct", "ct-->TOPIC LIST SUCCESS");
        // The footer is cleared first, so a batch of 5 or more leaves it hidden.
        recyclerView.hideFooter();
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }
        // The threshold is 5. For example, a batch of 3 with 12 items shown sets the end footer,
        // and a batch of 0 with an empty adapter shows the empty tip. A short non-empty batch
        // while the adapter is empty changes nothing here.
        if (topicsSize < 5) {
            if (adapter.getItemCount() != 0) {
                this.recyclerView.setFooterTheEnd();
            } else if (topicsSize == 0) {
                showEmptyTip();
            }

        }
        // The adapter is redrawn from the presenter's list on every successful load.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String action, String errorCode) {
        LogUtil2.logErrorTag("ct", "ct-->TOPIC LIST FAILED action:" + action);
        LogUtil2.logErrorTag("ct", "ct-->TOPIC LIST FAILED mAdapter.getCount():"
                + adapter.getItemCount());
        // As in the photo list, the failure message appears only for an empty refresh, and "1001"
        // sends the token broadcast tagged "getTopicList".
        if (CircleTopicsPresenter.State.REFRESHING.name().equals(action)
                && adapter.getItemCount() == 0) {
            loadingView.showFailedMessage(XApplication.getContext().getString(
                    R.string.detail_network_error));
        }
        recyclerView.hideFooter();
        if ("1001".equals(errorCode)) {
            CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getTopicList");
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    public void reload() {
        // 如果数据为空，刷新数据
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                refresh3();
            } else {
                this.loadingView.hideLoading();
            }
        }
    }

    private void showEmptyTip() {
        if (adapter != null && adapter.getItemCount() == 0) {
            loadingView.showFailedTextRes(R.string.circle_no_topic_tip);
        }
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }
}
