/*
 * Fragment that shows one album type's albums in a pull-to-refresh list with load-more paging. It
 * reads the type id and an optional top album from its arguments, then forwards refresh and
 * load-more events to the presenter. The presenter calls back into showAlbums, appendAlbums or
 * showLoadState. A page of exactly 15 albums keeps the footer open for more; any other size marks
 * the end. Paging continues from the id of the last album the adapter holds.
 */
package cn.dradaria.neoshare.album.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.adapter.AlbumListAdapter;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.presenter.AlbumListContract;
import cn.dradaria.neoshare.album.presenter.AlbumListPresenter;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import java.util.List;

public class AlbumListInTypeFragment extends NeoBaseFragment implements AlbumListContract.AlbumListView, PullRefreshLayout.OnRefreshListener,NeoMoreRecyclerView.OnLoadMoreListener {

    private static final String TAG = AlbumListInTypeFragment.class.getSimpleName();
    private TextView emptyView;
    private PullRefreshLayout refreshLayout;
    private NeoMoreRecyclerView recyclerView;

    private AlbumListAdapter adapter;
    /**
     * Set from onCreate through setPresenter; every refresh, load-more and onDestroyView call goes
     * through it.
     */
    private AlbumListContract.ListBaseView presenter;
    private int albumTypeId;
    private Album topAlbum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle holding these keys.
        this.albumTypeId = this.getArguments().getInt("extra_album_type_id");
        this.topAlbum = this.getArguments().getParcelable("extra_album_top");
        setPresenter(new AlbumListPresenter(this));
        ReYunTracker.trackAlbumListView(getContext());
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_album_list_in_type, container, false);
        emptyView = (TextView)root.findViewById(R.id.tv_empty);
        refreshLayout = (PullRefreshLayout) root.findViewById(R.id.pull_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (NeoMoreRecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setOnLoadMoreListener(this);
        adapter = new AlbumListAdapter(getContext(), topAlbum, albumTypeId);
        recyclerView.setAdapter(adapter);
        NeoLog.debug(TAG, "setupView " + albumTypeId);
        // The adapter has just been created, so on a fresh view this starts the first load through
        // the refresh listener, which is onRefresh.
        if(adapter == null || adapter.getDataCount() == 0){
            refreshLayout.autoRefresh();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Notifies the presenter each time the view is torn down.
        presenter.onUpdate();
        NeoLog.debug(TAG, "onDestroyView " + albumTypeId);
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        NeoLog.debug(TAG, "loadDataVisibleFirst " + albumTypeId);
    }

    @Override
    protected void onVisibleAgain() {
        super.onVisibleAgain();
        NeoLog.debug(TAG, "loadDataVisibleResume ");
    }

    @Override
    public void showAlbums(List<Album> albums) {
        refreshLayout.setRefreshing(false);
        if(albums == null || albums.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.album_list_empty_tip);
        }else{
            emptyView.setVisibility(View.GONE);
            showAlbums2(albums);
        }
    }


    private void showAlbums2(List<Album> albums) {
        if (topAlbum != null) {
            // The top album is inserted in front of the caller's list, which must therefore be
            // mutable; the count checked below leaves it out.
            albums.add(0, topAlbum);
        }
        adapter.setData(albums);
        // a full page holds 15 albums; anything else means there is no more to load
        if (albums == null || albums.size() - (topAlbum != null ? 1 : 0) != 15) {
            recyclerView.setFooterTheEnd();
        } else {
            recyclerView.resetFooter();
        }
    }


    @Override
    public void appendAlbums(List<Album> albums) {
        if(albums == null || albums.size() != 15){
            if (albums != null && albums.size() != 0) {
                adapter.addData(albums);
            }
            recyclerView.setFooterTheEnd();
        }else{
            adapter.addData(albums);
            recyclerView.resetFooter();
        }
    }


    /**
     * @param isRefresh true:refresh contour
     *                  false:load more contour
     */
    @Override
    public void showLoadState(boolean isRefresh) {
        ToastUtil.showToast(R.string.network_error);
        if (isRefresh) {
            refreshLayout.setRefreshing(false);
        } else {
            recyclerView.setFooterNetWorkError();
        }
    }


    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public void setPresenter(AlbumListContract.ListBaseView presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onRefresh() {
        // -1 is passed in place of a last album id, which asks for the list from the start.
        presenter.loadAlbums(albumTypeId, -1);
    }

    @Override
    public void onLoadMore() {
        // Paging uses the id of the last loaded album; when the adapter reports -1, no request is
        // made and the footer is left as it is.
        int lastAlbumId = adapter.getLastAlbumId();
        if(lastAlbumId != -1) {
            presenter.loadAlbums(albumTypeId, lastAlbumId);
            recyclerView.setFooterLoading();
        }
    }
}
