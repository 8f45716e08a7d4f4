/*
 * Shared base for the search pages: a recycler list with a loading view, driven by a
 * SearchContract presenter. onSearchClick trims the text, and doSearch then picks one of two
 * modes. An empty keyword shows the recommend list from loadHot with one header row, and a
 * non-empty keyword requests page 1 through searchPage. The presenter answers through
 * showHotResults, showSearchResults and the two error methods, which update the adapter, loading
 * view and footer. onLoadMore asks for further pages while a keyword is set, and subclasses swap
 * in their adapter and presenter in createContentView.
 */
package cn.dradaria.neoshare.search.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.search.presenter.SearchContract;
import cn.dradaria.neoshare.search.adapter.SearchFeedAdapter;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public abstract class SearchBaseFragment<T> extends Fragment implements SearchContract.ResultView<T>,NeoMoreRecyclerView.OnLoadMoreListener {
    private static final String TAG = "SearchBaseFragment";
    /**
     * Rows per request, also used for the end-of-list check and the next page number; it is static
     * and public, and SearchCircleFragment sets it to 18.
     */
    public static int PAGE_SIZE = 10;
    /**
     * 1-based page last requested; showSearchResults replaces the list when it is 1 and appends
     * otherwise.
     */
    protected int pageIndex = 1;
    protected String keyword;
    /**
     * Keyword before the latest doSearch, compared in loadFirstPage to avoid repeating the same
     * search.
     */
    private String previousKeyword;
    protected NeoMoreRecyclerView recyclerView;
    protected LoadingView loadingView;
    protected BaseRecyclerAdapter adapter;
    protected SearchContract.SearchPresenter searchCallback;
    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is built once and reused when the pager recreates the fragment's view. It is
        // taken out of its old parent first, because a view that already has a parent cannot be
        // added to another.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                // 如果父容器不为空通过parent将rootView从父容器中移出
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            rootView = createContentView(inflater, container);
        }
        ActivityInfo.endTraceFragment(getClass().getName());
        return rootView;
    }

    /**
     * Base setup only: subclasses call this first, then replace the adapter and set the presenter.
     * Header count 1 matches the recommend mode an empty keyword starts in.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_search_list, container, false);
        recyclerView = (NeoMoreRecyclerView) rootView.findViewById(R.id.neo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setOnLoadMoreListener(this);
        loadingView = (LoadingView) rootView.findViewById(R.id.search_loading);
        adapter = new BaseRecyclerAdapter(getActivity());
        adapter.setHeaderCount(1);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    public void onSearchClick(String searchText) {
        NeoLog.debug(TAG,"onSearchClick");
        // Null or blank text becomes "", which means recommend mode.
        String search = TextUtils.isEmpty(searchText) ? "" : searchText.trim();
        doSearch(search);
    }

    protected void doSearch(String text) {
        NeoLog.info(TAG, "search=" + text);
        // previousKeyword has to be captured before keyword is overwritten, because loadFirstPage
        // compares the two.
        previousKeyword = keyword;
        keyword = text;
        if (adapter != null) {
            // Empty keyword means recommendation mode, with the history header row; otherwise
            // search mode, without it.
            if (TextUtils.isEmpty(keyword)) {
                adapter.setHeaderCount(1);
                showEmptyState();
            } else {
                adapter.setHeaderCount(0);
                loadFirstPage(keyword, previousKeyword);
            }
            // Only the feed adapter is given the search words.
            if(adapter instanceof SearchFeedAdapter) {
                ((SearchFeedAdapter) adapter).setSearchWords(text);
            }
        }
    }

    /**
     * 重置主页面状态
     */
    private void showEmptyState() {
        // The spinner stays up until showHotResults or showHotError answers; without a presenter,
        // loadHot is never called.
        loadingView.showLoading();
        if (searchCallback != null) {
            searchCallback.loadHot();
        }
        refreshAdapter();
    }

    private void loadFirstPage(String searchKeyword,String previousKeyword) {
        // Searches only if the keyword changed or the loading view is still showing, e.g. after a
        // failed or pending request. Returning to a tab with the same keyword and results on
        // screen sends nothing.
        if (!searchKeyword.equals(previousKeyword) || loadingView.getVisibility() == View.VISIBLE) {
            recyclerView.resetFooter();
            loadingView.showLoading();
            // A new keyword restarts at page 1, so showSearchResults replaces rather than appends.
            pageIndex = 1;
            searchCallback.searchPage(searchKeyword, pageIndex, PAGE_SIZE);
            EventTracker.SearchEvents.trackSearch(getActivity(), keyword, getSourceName());
            refreshAdapter();
        }
    }

    @Override
    public boolean isAttached() {
        // Lets the presenter check that the fragment is still attached before delivering results.
        return isAdded();
    }

    @Override
    public void setPresenter(SearchContract.SearchPresenter presenter) {
        searchCallback = presenter;
    }

    @Override
    public void showHotResults(List<T> rv) {
        // Null means the request failed: show a toast, hide the spinner and close the footer.
        if (rv == null) {
            ToastUtil.showToast(R.string.network_error);
            loadingView.hideLoading();
            recyclerView.setFooterTheEnd();
            return;
        }
        adapter.setData(rv);
        int count = rv.size();
        if (count <= 0) {
            loadingView.showFailedTextRes(R.string.search_no_data);
            recyclerView.setFooterTheEnd();
        } else {
            loadingView.hideLoading();
            recyclerView.resetFooter();
        }
        // Recommend rows are reported from position 0 with type "recommend".
        reportResults(rv, 0, "recommend", "noIntervention");
    }

    @Override
    public void showHotError() {
        ToastUtil.showToast(R.string.network_error);
        // With no rows the full failed view is shown; otherwise the existing rows stay and only
        // the footer shows the network error.
        if (adapter.getDataCount() == 0) {
            loadingView.showFailed();
        } else {
            loadingView.hideLoading();
            recyclerView.setFooterNetWorkError();
        }
    }

    @Override
    public void showSearchResults(List<T> searchResult) {
        if (searchResult == null) {
            ToastUtil.showToast(R.string.network_error);
            loadingView.hideLoading();
            recyclerView.setFooterTheEnd();
            return;
        }
        // For later pages, previousCount offsets the reported positions, e.g. 10 rows shown and 10
        // more added are reported as positions 11 to 20.
        int previousCount = 0;
        if (pageIndex == 1) {
            adapter.setData(searchResult);
        } else {
            previousCount = adapter.getDataCount();
            adapter.addData(searchResult);
        }
        reportResults(searchResult, previousCount, "search", "noIntervention");
        int count = searchResult.size();
        NeoLog.debug(TAG, "count is " + count);
        // An empty page ends the list; the no-data text appears only if nothing is shown at all.
        if (count <= 0) {
            if (adapter.getDataCount() == 0) {
                loadingView.showFailedTextRes(R.string.search_no_data);
            } else {
                loadingView.hideLoading();
            }
            recyclerView.setFooterTheEnd();
        } else {
            loadingView.hideLoading();
            // A short page is the last: with PAGE_SIZE 10, 7 rows end the list, while 10 rows keep
            // the footer ready for more.
            if (count < PAGE_SIZE) {
                recyclerView.setFooterTheEnd();
            } else {
                recyclerView.resetFooter();
            }
        }
    }

    @Override
    public void showSearchError() {
        ToastUtil.showToast(R.string.network_error);
        // Same handling as showHotError, for a failed search page.
        if (adapter.getDataCount() == 0) {
            loadingView.showFailed();
        } else {
            loadingView.hideLoading();
            recyclerView.setFooterNetWorkError();
        }
    }

    @Override
    public void onLoadMore() {
        // Recommend mode has no paging, so nothing is loaded without a keyword.
        if (!TextUtils.isEmpty(keyword)) {
            recyclerView.setFooterLoading();
            if (adapter != null) {
                pageIndex = nextPageNumber();
            }
            searchCallback.searchPage(keyword, pageIndex, PAGE_SIZE);
        }
    }

    /**
     * Derived from the rows held, using integer division: 20 rows give page 3, and 25 rows also
     * give 3.
     */
    private int nextPageNumber() {
        return adapter.getDataCount() / PAGE_SIZE + 1;
    }

    /**
     * Maps the subclass's simple name to the source label sent with the search event; any other
     * class yields "".
     */
    private String getSourceName() {
        String currentFragmentName = this.getClass().getSimpleName();
        NeoLog.debug(TAG, "currentFragmentName: " + currentFragmentName);
        String source = "";
        if ("SearchUserFragment".equals(currentFragmentName)) {
            source = "nubiaNeoShare.discover.search.user";
        } else if ("SearchLabelFragment".equals(currentFragmentName)) {
            source = "nubiaNeoShare.discover.search.label";
        } else if ("SearchFeedFragment".equals(currentFragmentName)) {
            source = "nubiaNeoShare.discover.search.feed";
        } else if ("SearchCircleFragment".equals(currentFragmentName)) {
            source = "nubiaNeoShare.discover.search.circle";
        } else if ("SearchTopicFragment".equals(currentFragmentName)) {
            source = "nubiaNeoShare.discover.search.topic";
        }
        return source;
    }

    /**
     * Called for each delivered list; startIndex is the number of rows shown before it, so
     * positions can be numbered from startIndex + 1.
     */
    protected abstract void reportResults(List<T> searchResult, int startIndex, String type, String strategy);

    /**
     * Hook run after a recommend or page-1 request has started.
     */
    protected abstract void refreshAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
