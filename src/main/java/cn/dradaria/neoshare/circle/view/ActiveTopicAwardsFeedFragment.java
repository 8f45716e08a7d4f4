/*
 * Shows a paged list of award entries for one topic subject, but only once the host reports the
 * topic status as finish. The host context must implement StatusProvider, because onAttach casts
 * it. createContentView binds the views, asks a CircleTopicDetailActivity host to update share
 * visibility, tries the first-page load and registers with SwipeHelper under key 18. Pages of
 * PAGE_SIZE come from SubjectAwardFeedRequest: page 1 replaces the adapter content, later pages
 * append, and the footer shows loading, end or error. Vertical scrolls of 20 px or more notify an
 * optional ContestVisibilityListener.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.circle.adpater.ActiveTopicAwardsFeedAdapter;
import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleTopicAwardFeed;
import cn.dradaria.neoshare.contest.ContestVisibilityListener;
import cn.dradaria.neoshare.feed.helper.SwipeHelper;
import cn.dradaria.neoshare.network.circle.SubjectAwardFeedRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import java.util.List;

public class ActiveTopicAwardsFeedFragment extends BaseScrollableFragment
        implements SwipeHelper.FeedListener, NeoRecyclerView.OnEndReachedListener {

    /**
     * Items requested per page. A load-more page shorter than this marks the end of the list.
     */
    private static final int PAGE_SIZE = 3;

    private NeoRecyclerView recyclerView;
    private ActiveTopicAwardsFeedAdapter feedAdapter;
    private LoadingView loadingView;

    private String topicName;
    private String subject;

    private StatusProvider statusProvider;
    private ContestVisibilityListener scrollCallback;

    /**
     * Subject and topic name travel in the arguments bundle and are read back in onCreate, so they
     * survive the fragment being recreated.
     */
    public static ActiveTopicAwardsFeedFragment newInstance(String subject, String topicName) {
        ActiveTopicAwardsFeedFragment fragment = new ActiveTopicAwardsFeedFragment();
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        bundle.putString("topic_name", topicName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must be implemented by the hosting activity. onAttach casts the context to it, so a host
     * that does not implement it fails with ClassCastException on attach.
     */
    public interface StatusProvider {
        ActiveTopic.StatusType getTopicStatus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        statusProvider = (StatusProvider) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            subject = getArguments().getString("subject");
            topicName = getArguments().getString("topic_name");
        }
    }

    /**
     * bindViews must come first, since loadFirstPageIfFinished checks recyclerView and then uses
     * feedAdapter and loadingView. The SwipeHelper key 18 must match the one passed to unregister
     * in onDestroyView.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.topic_award_fragment, container, false);
        bindViews(root);
        notifyParentActivity();
        loadFirstPageIfFinished();
        SwipeHelper.INSTANCE.register(18, this);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SwipeHelper.INSTANCE.unregister(18);
    }

    /**
     * Ignores the new value; the subject read from the arguments stays in use for every request.
     */
    public void onSubjectChanged(String subject) {
        // do nothing
    }

    /**
     * Does nothing before the views are bound or while the topic is not finished. Each call
     * requests page 1 again, and page 1 replaces the adapter content. The spinner is shown only
     * over an empty list, so existing rows are not covered during a reload.
     */
    public void loadFirstPageIfFinished() {
        if (recyclerView != null && statusProvider.getTopicStatus() == ActiveTopic.StatusType.finish) {
            recyclerView.setVisibility(View.VISIBLE);
            if (feedAdapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            loadFeed(1, PAGE_SIZE);
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) recyclerView.scrollToPosition(0);
    }

    private void bindViews(View root) {
        loadingView = (LoadingView) root.findViewById(R.id.loading_view);
        recyclerView = (NeoRecyclerView) root.findViewById(R.id.neo_more_recycler);
        feedAdapter = new ActiveTopicAwardsFeedAdapter(this.activity, subject, topicName);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.hideFooter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Small movements under 20 px are ignored. Positive dy (scrolling toward later
                // rows) calls onHide; negative dy calls onShow.
                if (dy != 0 && Math.abs(dy) >= 20) {
                    if (scrollCallback != null) {
                        if (dy > 0) {
                            scrollCallback.onHide();
                        }
                        if (dy < 0) {
                            scrollCallback.onShow();
                        }
                    }
                }
            }
        });
    }

    public void setScrollCallback(ContestVisibilityListener scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    public View getScrollableView() {
        return this.recyclerView;
    }

    /**
     * The footer switches to loading first. The page number is derived from the current feed count
     * and PAGE_SIZE by CommonUtils.calcPageCount.
     */
    @Override
    public void onLoadMore() {
        recyclerView.setFooterLoading();
        loadFeed(CommonUtils.calcPageCount(feedAdapter.getFeedCount(), PAGE_SIZE), PAGE_SIZE);
    }

    /**
     * page is final so the callback can tell the first page from a load-more. On success the
     * result is cast unchecked to a list of CircleTopicAwardFeed.
     */
    private void loadFeed(final int page, int limit) {
        new SubjectAwardFeedRequest(
                subject, page, limit,
                new ResultCallback() {
                    @Override
                    public void onSuccess(final Object result) {
                        handleFeeds((List<CircleTopicAwardFeed>) result);
                    }

                    public void handleFeeds(List<CircleTopicAwardFeed> feeds) {
                        if (page == 1) {
                            showFeed(feeds, false);
                        } else {
                            showFeed(feeds, true);
                        }
                    }

                    @Override
                    public void onFail(NetworkException e) {
                        if (page == 1) {
                            showError(false);
                        } else {
                            showError(true);
                        }
                    }
                }
        ).execute();
    }

    /**
     * For page 1, a null list leaves the adapter unchanged; otherwise the content is replaced and
     * the footer hidden. For later pages the items are appended: 2 items (fewer than 3) or null
     * set the end footer, while a full page of 3 hides the footer so reaching the end can load
     * again.
     */
    private void showFeed(List<CircleTopicAwardFeed> feeds, boolean isLoadMore) {
        hideLoading();
        if (!isLoadMore) {
            if (feeds != null) {
                recyclerView.hideFooter();
                feedAdapter.setFeeds(feeds);
            }
        } else {
            if (feeds != null) {
                feedAdapter.addFeeds(feeds);
                if (feeds.size() < PAGE_SIZE) {
                    recyclerView.setFooterTheEnd();
                } else {
                    recyclerView.hideFooter();
                }

            } else {
                recyclerView.setFooterTheEnd();
            }
        }
    }

    /**
     * The footer is set to network error first. A failed load-more keeps it and shows a toast. A
     * failed first page hides the footer when the list is empty, or shows the end footer when rows
     * are already present.
     */
    private void showError(boolean isLoadMore) {
        hideLoading();
        recyclerView.setFooterNetWorkError();
        if (isLoadMore) {
            ToastUtil.showToast(R.string.network_error);
        } else {
            if (feedAdapter.getItemCount() == 0) {
                recyclerView.hideFooter();
            } else {
                recyclerView.setFooterTheEnd();
            }
        }
    }

    private void hideLoading() {
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }
    }

    /**
     * Only a CircleTopicDetailActivity host that is not finishing is told to update its share
     * visibility.
     */
    private void notifyParentActivity() {
        if (getActivity() instanceof CircleTopicDetailActivity) {
            CircleTopicDetailActivity topicDetailActivity = (CircleTopicDetailActivity) getActivity();
            if (topicDetailActivity != null && !topicDetailActivity.isFinishing()) {
                topicDetailActivity.updateShareVisibility();
            }
        }
    }

    /**
     * SwipeHelper delivers an extra page here; it is handled like a load-more result, with the
     * same footer rules.
     */
    @Override
    public void loadMore(List feedInfos) {
        showFeed((List<CircleTopicAwardFeed>) feedInfos, true);
    }

    @Override
    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Returns false before the views are bound.
     */
    public boolean isLoadingVisible() {
        return (loadingView != null && loadingView.isLoading());
    }
}
