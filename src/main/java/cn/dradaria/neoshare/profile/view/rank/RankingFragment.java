/*
 * Shows one ranking list for the type and range in its arguments, loading it through a
 * RankingPresenter that calls back into this fragment. onRefresh picks the request by range. The
 * presenter answers with saveProfile for a first page, updateProfile for an appended page, or
 * loadProfile on failure. Only range 3 pages: scrolling to the end asks for the page after the
 * last user's coins, and the footer shows whether more remain.
 */
package cn.dradaria.neoshare.profile.view.rank;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.profile.contract.ProfileContract;
import cn.dradaria.neoshare.profile.model.UserWithFollowers;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

public class RankingFragment extends NeoBaseFragment implements ProfileContract.Presenter
        , PullRefreshLayout.OnRefreshListener
        , NeoMoreRecyclerView.OnLoadMoreListener {

    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView recyclerView;
    private LevelWeekRankingAdapter adapter;

    private ProfileContract.View presenter;
    private int type, range;
    private String url;

    public static RankingFragment newInstance(int type, int range, String url) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("range", range);
        args.putString("url", url);
        RankingFragment fragment = new RankingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, so the adapter built in createContentView and the requests sent
        // by onRefresh both see them.
        type = getArguments().getInt("type");
        range = getArguments().getInt("range");
        url = getArguments().getString("url");
        // Must be set before createContentView, whose onRefresh calls the presenter.
        setPresenter(new RankingPresenter(this));
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_ranking, container, false);
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (NeoMoreRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setOnLoadMoreListener(this);

        adapter = new LevelWeekRankingAdapter(getContext(), type, range, url);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // The refresh spinner starts before the first load; saveProfile or loadProfile stops it.
        refreshLayout.setRefreshing(true);
        onRefresh();
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Ranges 1 and 2 each fetch a whole list, range 3 fetches its first page with -1, and any
        // other range sends no request.
        switch (range) {
            case 1: {
                presenter.showStatus(type);
                break;
            }

            case 2: {
                presenter.showError(type);
                break;
            }

            case 3: {
                presenter.showProgress(type, -1);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public void setPresenter(ProfileContract.View presenter) {
        this.presenter = presenter;
    }

    @Override
    public void saveProfile(UserWithFollowers response) {
        refreshLayout.setRefreshing(false);
        // Header set before the rows, since row binding compares each row against the header user.
        adapter.setHeaderUser(response.user);
        adapter.setData(response.followers);

        if (range == 3) {
            // Ten users mark a full page: 10 keeps the footer ready for more, while 7 marks the
            // end.
            if (response.followers.size() != 10) {
                recyclerView.setFooterTheEnd();
            } else {
                recyclerView.resetFooter();
            }
        }
    }

    @Override
    public void updateProfile(UserWithFollowers response) {
        // Reached only for range 3 pages after the first; rows are appended, not replaced.
        recyclerView.resetFooter();
        adapter.setHeaderUser(response.user);
        adapter.addData(response.followers);
        if (response.followers.size() != 10) {
            recyclerView.setFooterTheEnd();
        }
    }

    /**
     * Reached on a failed request: the spinner stops, a failed friends page leaves a footer that
     * can load again, and a toast tells of the error.
     */
    @Override
    public void loadProfile() {
        refreshLayout.setRefreshing(false);
        if (range == 3) {
            recyclerView.setFooterNetWorkError();
        }
        ToastUtil.showToast(R.string.network_error);
    }

    @Override
    public void onLoadMore() {
        // An empty list gives -1, so a load-more then asks for the first page again and replaces
        // the list.
        if (range == 3) {
            adapter.showFooterLoading();
            presenter.showProgress(type, adapter.getLastRank());
        }
    }
}
