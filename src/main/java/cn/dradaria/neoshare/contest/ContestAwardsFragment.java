/*
 * Lists a contest's awards through a presenter, paging with a page size of 18 as the list reaches
 * its end. Awards load only when contestState is 3; otherwise a status text is shown instead.
 * createContentView creates the presenter and resets it, builds the list, attaches the inherited
 * scroll listener and starts the first load. Results come back through showAwards or showError,
 * which update the loading view, the status text and the list footer.
 */
package cn.dradaria.neoshare.contest;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.adapter.ContestAwardsAdapter;
import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.contest.presenter.AwardsContract;
import cn.dradaria.neoshare.contest.presenter.AwardsPresenterImpl;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.recyclerview.NeoRecyclerView;

import java.util.ArrayList;

public class ContestAwardsFragment extends ContestBaseFragment implements AwardsContract.AwardsView,
        NeoRecyclerView.OnEndReachedListener {

    private int tagId;

    private int innerGroupId;

    private ContestAwardsAdapter adapter;

    private LoadingView loadingView;

    private TextView statusView;

    private AwardsContract.AwardsPresenter presenter;

    private int contestState;

    private String contestName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // newInstance never stores innerGroupId, so it falls back to -1 unless the arguments were
        // built elsewhere.
        tagId = bundle.getInt("tagid");
        contestState = bundle.getInt("contestState");
        contestName = bundle.getString("contestName");
        innerGroupId = bundle.getInt("innerGroupId", -1);
    }

    public static ContestAwardsFragment newInstance(int tagId, String contestName, int contestState) {
        ContestAwardsFragment fragment = new ContestAwardsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tagid", tagId);
        bundle.putInt("contestState", contestState);
        bundle.putString("contestName", contestName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(AwardsContract.AwardsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.topic_award_fragment, container, false);

        // presenter.onReset() on the next line needs the field assigned, so this constructor must
        // hand itself back through setPresenter.
        new AwardsPresenterImpl(this, tagId, innerGroupId);
        presenter.onReset();

        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        recyclerView = (NeoRecyclerView) rootView.findViewById(R.id.neo_more_recycler);
        statusView = (TextView) rootView.findViewById(R.id.topic_checking_status);
        adapter = new ContestAwardsAdapter(activity, tagId, contestName);
        recyclerView.setAdapter(adapter);
        recyclerView.hideFooter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recyclerView.setOnLoadMoreListener(this);
        // Runs after recyclerView is assigned, because the base class passes its listener to that
        // view.
        super.attachScrollListener();
        loadInitialData();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onUpdate();
    }

    public void loadInitialData() {
        if (contestState == 3) {
            // The full-screen loading view appears only when nothing is listed yet, so a reload
            // over existing awards keeps them visible.
            if (adapter.getItemCount() == 0) {
                loadingView.showLoading();
            }
            // true asks for a reset, and page 1 is the first page.
            presenter.loadAwards(true, 1);
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void updateTabVisibility() {
        // Once awards arrive, hides ContestActivity's empty-post tip if that activity is on page
        // 0.
        if (getActivity() != null && getActivity() instanceof ContestActivity) {
            ContestActivity activity = (ContestActivity) getActivity();
            if (activity.getCurrentPage() == 0) {
                activity.emptyPostTip.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    public void onLoadMore() {
        // The next page number is derived by calcPageCount from the number of awards already
        // loaded and a page size of 18.
        int pageNo = CommonUtils.calcPageCount(adapter.getAwardCount(), 18);
        if (contestState == 3) {
            recyclerView.setFooterLoading();
            presenter.loadAwards(false, pageNo);
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showAwards(ArrayList<ContestAward> datas, boolean resetAwards, boolean noMoreData) {
        statusView.setVisibility(View.GONE);
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }
        // A reset replaces the adapter's awards; otherwise the new page is appended.
        if (!resetAwards) {
            adapter.addAwards(datas);
        } else {
            adapter.setAwards(datas);
        }
        updateTabVisibility();
        LogUtil2.logErrorTag("contestdev", "loadRemoteDataSuccess noMore:" + noMoreData);
        recyclerView.setFooterNormal();

        // With no more data, a non-empty list shows the end footer and an empty list falls back to
        // the status text.
        if (noMoreData) {
            LogUtil2.logErrorTag("contestdev", "'loadRemoteDataSuccess noMoreData");
            if (adapter.getItemCount() > 0) {
                recyclerView.setFooterTheEnd();
            } else {
                statusView.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setFooterNormal();
        }
    }

    @Override
    public void showError(String errorMessage) {
        if (loadingView.isShown()) {
            loadingView.hideLoading();
        }
        statusView.setVisibility(View.GONE);
        // The error appears only in the list footer, and the status text is hidden.
        recyclerView.setFooterNetWorkError();
    }
}
