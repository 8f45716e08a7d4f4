/*
 * Shows a circle's notices with pull-to-refresh and load-more through a CircleListContract
 * presenter. The first time the fragment is visible, refreshData starts the refresh layout, and
 * onRefresh asks the presenter for data. Results arrive in showCircles with loadType 0 to replace
 * the list or 1 to append. For creators, a long press opens DeleteCirclePopup, then a confirm
 * dialog, then presenter.checkCircle, and showCheckResult removes the notice. After a refresh, the
 * first notice's getPublisherAvatar value is sent to the presenter and stored in Settings as the
 * read mark.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.circle.adpater.CircleNoticesAdapter;
import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.circle.presenter.CircleListContract;
import cn.dradaria.neoshare.circle.presenter.CircleListPresenterImpl;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;
import cn.dradaria.neoshare.view.recyclerview.RecyclerItemClickListener;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class CircleNoticeListFragment extends NeoBaseFragment implements
        CircleListContract.CircleListView, DeleteCirclePopup.OnConfirmListener,
        PullRefreshLayout.OnRefreshListener,NeoMoreRecyclerView.OnLoadMoreListener{

    private NeoMoreRecyclerView recyclerView;

    private PullRefreshLayout refreshLayout;

    private LoadingView loadingView;

    private String circleId;

    private CircleListContract.CircleListPresenter presenter;

    private CircleNoticesAdapter adapter;

    private boolean isCreator;

    private Dialog deleteDialog;

    private String pendingNoticeId;

    public static CircleNoticeListFragment newInstance(String circleId, boolean isCreator) {
        CircleNoticeListFragment fragment = new CircleNoticeListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("circle_id", circleId);
        bundle.putBoolean("circle_role", isCreator);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes non-null arguments, so the fragment must be built through newInstance.
        this.circleId = getArguments().getString("circle_id");
        this.isCreator = getArguments().getBoolean("circle_role");
        // The presenter is created here, before any view exists, and stored through setPresenter.
        setPresenter(new CircleListPresenterImpl(this, getActivity(), circleId));
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        refreshData();
    }

    /**
     * The view is inflated once and then reused when the view is re-created. The refresh layout,
     * recycler and adapter keep their state.
     */
    private View rootView2 = null;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {

        if (rootView2 == null) {
            View view = inflater.inflate(R.layout.circle_notice_list_fragment, parent, false);
            initViews(view);
            rootView2 = view;
        }

        return rootView2;
    }

    @Override
    public void onDestroyView() {
        // The presenter is notified before the base view teardown.
        presenter.onUpdate();
        super.onDestroyView();
    }

    public void refreshData() {
        // This only starts the layout's refresh; the presenter request itself is made in
        // onRefresh.
        refreshLayout.startRefresh();
    }

    private void initViews(View view) {
        this.refreshLayout = (PullRefreshLayout) view.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        this.recyclerView = (NeoMoreRecyclerView) view.findViewById(R.id.recycler_view);
        this.loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CircleNoticesAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Only creators can delete. Positions outside the adapter's data list are
                        // ignored.
                        if (isCreator) {
                            List<CircleNotice> circleNotices = adapter.getDataList();
                            if (circleNotices != null && position >= 0
                                    && position < circleNotices.size()) {
                                CircleNotice notice = circleNotices.get(position);
                                showDeletePopup(notice);
                            }
                        }
                    }
                }));
    }

    private void showDeletePopup(CircleNotice notice) {

        new DeleteCirclePopup(getActivity(), notice, this).show(recyclerView);
    }

    @Override
    public void onLoadMore() {
        // This needs at least one notice in the adapter, because get(size - 1) on an empty list
        // throws. The last notice's getPublisherAvatar value is the argument for the next page.
        recyclerView.setFooterLoading();
        List<CircleNotice> notices = adapter.getDataList();
        presenter.loadMoreCircles(notices.get(notices.size() - 1).getPublisherAvatar());
    }

    @Override
    public void onRefresh() {
        // Any failure or empty message is cleared before the first page is requested.
        loadingView.hideLoading();
        presenter.refreshCircles();
    }

    @Override
    public void showCircles(List<CircleNotice> notices, int loadType) {
        refreshLayout.setRefreshing(false);
        NeoLog.info("notice","data:"+notices.size());
        // A loadType of 0 replaces the data and 1 appends; any other value changes nothing but
        // still runs the footer and empty checks below.
        if (loadType == 0) {
            adapter.setData(notices);
            if (notices != null && notices.size() > 0) {
                // The newest notice is marked read in both the presenter and Settings, using its
                // getPublisherAvatar value.
                this.presenter.updateCircle(circleId, notices.get(0).getPublisherAvatar());
                Settings.INSTANCE.setCircleNoticeRead(circleId, notices.get(0).getPublisherAvatar());
            }
        } else if (loadType == 1) {
            adapter.addData(notices);
        }

        // A page of fewer than 10 ends paging. For example, 7 shows the end footer, while 10 keeps
        // the loading footer.
        if (notices.size() < 10) {
            adapter.showFooterEnd();
        } else {
            adapter.showFooterLoading();
        }

        // The empty message here cannot be clicked, unlike the failure view shown for an empty
        // list on a load error.
        if (adapter.getDataCount() == 0) {
            loadingView.showFailedNotClickable(R.string.no_circle_notices);
        }
    }

    @Override
    public void showLoadMoreError(int error) {
        refreshLayout.setRefreshing(false);
        // With nothing shown, the failure view appears. Otherwise the list stays and only a toast
        // reports the error.
        if (adapter.getDataCount() == 0) {
            loadingView.showFailed();
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    @Override
    public void showCheckResult(String noticeId) {
        adapter.removeNotice(noticeId);
        if (adapter.getDataCount() == 0) {
            loadingView.showFailedNotClickable(R.string.no_circle_notices);
        }

    }

    @Override
    public void showError(String error) {
        // Error "900005" gets the no-permission toast; any other error gets the generic
        // delete-failure toast.
        if ("900005".equals(error)) {
            ToastUtil.showToast(R.string.no_permission_to_delete_circle_notice);
        } else {
            ToastUtil.showToast(R.string.delete_circle_notice_fail);
        }
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(CircleListContract.CircleListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onConfirm(String noticeId) {
        // The id is kept in a field because the confirm button reads it later, when clicked.
        this.pendingNoticeId = noticeId;
        this.deleteDialog = new Dialog.DialogBuilder(activity)
                .setMessage(getStringRes(R.string.delete_circle_notice_confirm_hint))
                .setButtonRes(2, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, CircleNoticeListFragment.class);
                    }
                })
                .setButtonRes(1, R.string.comfirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, CircleNoticeListFragment.class);
                        presenter.checkCircle(circleId, pendingNoticeId);
                    }
                }).build();

        // The cast requires this fragment to be hosted by CircleNoticeActivity.
        deleteDialog.removeAndShowWithDefaultTag(((CircleNoticeActivity) activity)
                .getSupportFragmentManager());
    }
}
