/*
 * Lists the tags a user subscribes to in a pull-to-refresh recycler with load-more paging.
 * newInstance stores the user id in the arguments, onCreate reads it and builds a
 * SubscribePresenter, and the first time the tab becomes visible it triggers a refresh. The
 * presenter reports back through showLabels, showError and showLoading, with loadType 0 for a
 * refresh and 1 for a load more. fetchedCount counts labels as received, before filtering, and
 * serves as the offset for the next page.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.base.BaseScrollableFragment;
import cn.dradaria.neoshare.discovery.label.NeoLabelListActivity;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.homepage.adapter.SubscribeAdapter;
import cn.dradaria.neoshare.homepage.mvp.HomeContract;
import cn.dradaria.neoshare.homepage.mvp.SubscribePresenter;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;

public class ProfileLikeSubscribeFragment extends BaseScrollableFragment implements HomeContract.View2, PullRefreshLayout.OnRefreshListener, NeoMoreRecyclerView.OnLoadMoreListener {

    private HomeContract.Presenter presenter;

    private NeoMoreRecyclerView recyclerView;
    private PullRefreshLayout refreshLayout;
    private LoadingView loadingView;
    private View emptyView;

    private SubscribeAdapter subscribeAdapter;

    /**
     * Labels received so far, counted before any are filtered out, so that the paging offset
     * follows what the server returned.
     */
    private int fetchedCount;

    private String userId;

    public static ProfileLikeSubscribeFragment newInstance(String id) {
        ProfileLikeSubscribeFragment fragment = new ProfileLikeSubscribeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain userId, so the fragment should be created through
        // newInstance.
        userId = getArguments().getString("userId");
        setPresenter(new SubscribePresenter(this, getActivity(), userId));
    }

    @Override
    protected View createContentView(LayoutInflater inflater,ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_profile_like_subscribe, container, false);
        initViews(view);
        presenter.onReset();
        return view;
    }

    private void initViews(View v) {
        refreshLayout = (PullRefreshLayout) v.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (NeoMoreRecyclerView) v.findViewById(R.id.recycler_view);
        loadingView = (LoadingView) v.findViewById(R.id.loading);
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is told whether the profile belongs to the logged-in user.
        subscribeAdapter = new SubscribeAdapter(getActivity(), AccountPrefs.getAppUid(activity).equals(userId));
        recyclerView.setAdapter(subscribeAdapter);
        // Each new view starts counting pages from zero.
        fetchedCount = 0;
        initEmptyView(v);
    }

    private void initEmptyView(View v) {
        emptyView = v.findViewById(R.id.feedlist_empty);
        TextView content = ((TextView) v.findViewById(R.id.tv_no_content_tip));
        content.setText(R.string.no_subscribe_tips);
        emptyView.findViewById(R.id.add_recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ProfileLikeSubscribeFragment.class);
                Intent intent = new Intent();
                intent.setClass(XApplication.getContext(), NeoLabelListActivity.class);
                intent.putExtra("neo_label_type", "hot_tag");
                startActivity(intent);
            }
        });
    }

    @Override
    public View getScrollView() {
        return recyclerView;
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        // Loading starts on first visibility rather than at view creation.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onVisibleAgain() {
        super.onVisibleAgain();
    }

    @Override
    public void onLoadMore() {
        recyclerView.setFooterLoading();
        // Passes the number of items fetched from the server as the paging offset.
        presenter.loadMore(fetchedCount);
    }

    @Override
    public void onRefresh() {
        loadingView.hideLoading();
        presenter.refresh();
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(HomeContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLabels(ArrayList<ILabel> labels, int loadType) {
        refreshLayout.setRefreshing(false);
        // A null list shows the empty view and leaves the adapter unchanged.
        if (labels == null)
            emptyView.setVisibility(View.VISIBLE);
        else {
            int size = labels.size();
            // A refresh resets the count to the page size, while a load more adds to it. For
            // example, a first page of 10 followed by 8 more gives 18.
            if (loadType == 0)
                fetchedCount = size;
            else if (loadType == 1)
                fetchedCount += size;
            if (size != 0) {
                // Labels with ids 3 to 7 are removed in place. After each removal the index steps
                // back so that the item shifted into that slot is checked next.
                for (int i = 0; i < size; i++) {
                    NeoLabel neoLabel = (NeoLabel) labels.get(i);
                    if (neoLabel.getId() == 3 || neoLabel.getId() == 4 || neoLabel.getId() == 5 || neoLabel.getId() == 6 || neoLabel.getId() == 7) {
                        labels.remove(i);
                        size = size - 1;
                        i = i - 1;
                    }
                }
            }
            // 0: refresh, 1: load more
            if (loadType == 0)
                subscribeAdapter.setData(labels);
            else if (loadType == 1)
                subscribeAdapter.addData(labels);
            // The size is taken after filtering: fewer than 10 remaining labels shows the
            // adapter's subscribe entry, otherwise it is hidden.
            if (labels.size() < 10)
                subscribeAdapter.showSubscribe();
            else
                subscribeAdapter.hideSubscribe();
            if (subscribeAdapter.getDataCount() == 0)
                emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showError(int loadType) {
        refreshLayout.setRefreshing(false);
        // With nothing listed, the loading view shows failure. Otherwise a refresh error marks the
        // footer as the end, and a load-more error shows a network error footer.
        if (subscribeAdapter.getDataCount() == 0)
            loadingView.showFailed();
        else {
            loadingView.hideLoading();
            if (loadType == 0)
                recyclerView.setFooterTheEnd();
            else
                recyclerView.setFooterNetWorkError();
        }
    }

    @Override
    public void showLoading() {
        // A new load hides the empty view if it is currently shown.
        if (emptyView.isShown())
            emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onUpdate();
    }
}
