/*
 * Shared base for the search tabs. It shows a hot or recommended list when the keyword is empty
 * and paged keyword results otherwise, and leaves the network requests to subclasses through the
 * abstract load methods, which answer through onSuccess and onFail. doSearch cancels both request
 * tags, chooses a mode and resets the paging cursor; loadMore then continues paging from what the
 * adapter already holds. Before each request the subclass loader sets isHotData, which tells the
 * callbacks whether the response belongs to hotItems or searchItems. Click traces gathered by the
 * adapters are sent through two EventMonitor objects when the keyword switches between empty and
 * non-empty, and when the view is destroyed.
 */
package cn.dradaria.neoshare.discovery.search;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.discovery.DiscoveryMainFragment;
import cn.dradaria.neoshare.net.api.search.ApiConstants;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public abstract class SearchBaseFragment<T> extends Fragment
        implements ResultCallback, NeoMoreRecyclerView.OnLoadMoreListener {
    /**
     * Static so that adapters can read it when they build a click trace. doSearch sets it to the
     * current time, and SearchCircleAdapter resets it to 0 after the first click, so only that
     * first click gets an interval.
     */
    public static long lastSearchTime = 0L;
    protected View rootView;
    protected NeoMoreRecyclerView recyclerView;
    protected LoadingView loadingView;
    protected BaseRecyclerAdapter adapter;
    /**
     * Set by every subclass loader just before it sends its request. onSuccess and onFail read it
     * to choose between hotItems and searchItems.
     */
    protected boolean isHotData = true;
    protected int pageSize = 10;
    /**
     * Paging cursor used when hotOnly is false: an empty string asks for the first page, otherwise
     * it holds the id of the last loaded item.
     */
    protected String sinceId = null;
    /**
     * Paging cursor used when hotOnly is true. A value of 1 makes onSuccess clear searchItems
     * before it appends.
     */
    protected int pageIndex = 1;
    protected String keyword;
    /**
     * The keyword before the latest doSearch call. It detects a repeated keyword and selects which
     * pending click traces to report.
     */
    private String previousKeyword;
    /**
     * Copied from DiscoveryMainFragment.searchEsEnabled in initView. When true, an empty keyword
     * loads recommendations and searches page by page number. When false, an empty keyword loads
     * hot data and searches page by sinceId.
     */
    protected boolean hotOnly;
    /**
     * hotItems is never cleared here. Once it holds data, later empty-keyword searches show it
     * again without a new request.
     */
    protected List<T> hotItems = new ArrayList<T>();
    protected List<T> searchItems = new ArrayList<T>();
    protected EventMonitor searchMonitor = null;
    protected EventMonitor recommendMonitor = null;

    /**
     * Builds the shared list UI and the two monitors. Subclasses call this first and then replace
     * adapter with their own, so the base adapter is only a placeholder.
     */
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_search_list, container, false);
        recyclerView = (NeoMoreRecyclerView) rootView.findViewById(R.id.neo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setLoadMoreListener(this);
        loadingView = (LoadingView) rootView.findViewById(R.id.search_loading);
        hotOnly = DiscoveryMainFragment.searchEsEnabled;

        adapter = new BaseRecyclerAdapter(getActivity());
        adapter.setMode(1);
        recyclerView.setAdapter(adapter);

        searchMonitor = new EventMonitor(getActivity(), "searchClick");
        recommendMonitor = new EventMonitor(getActivity(), "recommendClick");
        return rootView;
    }


    /**
     * Null input and whitespace-only input both become "" and therefore show the hot list. For
     * example, "  cat " is searched as "cat".
     */
    public final void onSearchClick(String search) {
        AppLog.i("SearchBaseFragment", "onSearchClick");
        doSearch(TextUtils.isEmpty(search) ? "" : search.trim());
    }

    /**
     * Cancels anything outstanding, then either shows the hot or recommended list (empty keyword)
     * or starts a fresh keyword search. Both branches record lastSearchTime, which the adapters
     * use for click intervals.
     */
    protected final void doSearch(String search) {

        AppLog.d("SearchBaseFragment", "search=" + search);
        // Must run before keyword is overwritten. The equality check and the click reporting below
        // both need the old value.
        previousKeyword = this.keyword;
        this.keyword = search;
        // Cancels outstanding requests under both tags, so the new request is the only one
        // pending.
        CircleService.INSTANCE.cancel("get_search_data");
        CircleService.INSTANCE.cancel("get_hot_data");

        if (TextUtils.isEmpty(search)) {
            // Hot data
            adapter.setMode(1);
            // The hot list is fetched only the first time. Afterwards the cached hotItems are
            // shown directly.
            if (hotItems.isEmpty()) {
                loadingView.showLoading();
                if (!hotOnly) {
                    loadHotData();
                } else {
                    AppLog.i("SearchBaseFragment", "makeHotRequest");
                    loadRecommend();
                }
            } else {
                loadingView.setVisibility(View.GONE);
                recyclerView.enableLoadMore();
                adapter.setData(hotItems);
            }
            // Returning from a non-empty keyword to the hot list sends the clicks made on the
            // previous results, tagged with the previous keyword and searchItems.
            if (!TextUtils.isEmpty(previousKeyword)) {
                if (searchMonitor != null && getMonitorInfo() != null) {
                    searchMonitor.setEventName("searchClick");
                    searchMonitor.put("eventType", "click");
                    searchMonitor.put("source", "search");
                    searchMonitor.put("searchVersion", ApiConstants.SEARCH_VERSION);
                    reportMonitor(searchMonitor, getMonitorInfo(), previousKeyword, searchItems);
                }
            }

            lastSearchTime = System.currentTimeMillis();
        } else {
            adapter.setMode(0);
            // Update/Clear result data for new search
            final String newSearch = this.keyword;

            // Check previous keyword and current keyword
            if (!newSearch.equals(previousKeyword) || loadingView.getVisibility() == View.VISIBLE) {
                recyclerView.enableLoadMore();
                loadingView.showLoading();
                if (!hotOnly) {
                    // An empty sinceId, like pageIndex 1 below, makes onSuccess clear the old
                    // results before it adds the first page.
                    sinceId = "";
                    loadSearchBySinceId(newSearch, sinceId);
                } else {
                    pageIndex = 1;
                    loadSearchPage(newSearch, pageIndex);
                }
                // Sends one "search" event per new search. The monitor is cleared first so that
                // fields left over from a click report are not carried along.
                if (searchMonitor != null) {
                    searchMonitor.clear();
                    searchMonitor.setEventName("search");
                    searchMonitor.put("eventType", "search");
                    searchMonitor.put("searchVersion", ApiConstants.SEARCH_VERSION);
                    searchMonitor.put("keyword", keyword);
                    String currentFragmentName = this.getClass().getSimpleName();
                    AppLog.i("SearchBaseFragment", "currentFragmentName: " + currentFragmentName);
                    String businessName = "";
                    // Maps the concrete subclass's simple name to a business name. Any other class
                    // sends an empty businessName.
                    if ("SearchUserFragment".equals(currentFragmentName)) {
                        businessName = "nubiaNeoShare.discover.search.user";
                    } else if ("SearchLabelFragment".equals(currentFragmentName)) {
                        businessName = "nubiaNeoShare.discover.search.label";
                    } else if ("SearchFeedFragment".equals(currentFragmentName)) {
                        businessName = "nubiaNeoShare.discover.search.feed";
                    } else if ("SearchCircleFragment".equals(currentFragmentName)) {
                        businessName = "nubiaNeoShare.discover.search.circle";
                    } else if ("SearchTopicFragment".equals(currentFragmentName)) {
                        businessName = "nubiaNeoShare.discover.search.topic";
                    }
                    searchMonitor.put("businessName", businessName);
                    searchMonitor.put("eventTime", System.currentTimeMillis());
                    AppLog.i("SearchBaseFragment", "mMonitorSearch: " + searchMonitor.toString());
                    searchMonitor.send();
                }
                // Moving from the empty keyword to a search sends the clicks made on the hot or
                // recommended list.
                if (TextUtils.isEmpty(previousKeyword) && recommendMonitor != null && getMonitorInfo() != null) {
                    recommendMonitor.put("source", "recommend");
                    recommendMonitor.put("recommendVersion", "v1.0");
                    recommendMonitor.put("eventType", "click");
                    reportMonitor(recommendMonitor, getMonitorInfo(), "", hotItems);
                }

            }
            lastSearchTime = System.currentTimeMillis();
        }
    }

    /**
     * A null list is handled like a failure: a toast appears and paging stops.
     */
    @Override
    public void onSuccess(Object object) {
        List<T> items = (List<T>) object;
        AppLog.i("SearchBaseFragment", "makeSearchRequest success");
        if (items == null) {
            ToastUtil.show(R.string.network_error);
            loadingView.hideLoading();
            recyclerView.disableLoadMore();
        } else {
            // Hot responses are appended, never replaced, and load-more stays off for the hot
            // list.
            if (isHotData) {
                AppLog.i("SearchBaseFragment", "getHotDataSuccess");
                hotItems.addAll(items);
                adapter.setData(hotItems);
                loadingView.hideLoading();
                recyclerView.disableLoadMore();
            } else {
                // The first page of a search replaces the old results. Later pages append to them.
                if (!hotOnly) {
                    if (TextUtils.isEmpty(sinceId)) {
                        searchItems.clear();
                    }
                } else {
                    if (pageIndex == 1) {
                        searchItems.clear();
                    }
                }
                searchItems.addAll(items);
                adapter.setData(searchItems);
                AppLog.i("SearchBaseFragment", "showFooter");
                int count = 0;
                if (adapter != null) {
                    count = adapter.getDataCount();
                }
                AppLog.i("SearchBaseFragment", "count is " + count);
                // Counts what the adapter holds, not the size of this response, so an empty later
                // page still keeps earlier rows on screen.
                if (count <= 0) {
                    loadingView.showEmpty(R.string.search_no_data);
                    recyclerView.disableLoadMore();
                } else {
                    loadingView.hideLoading();
                    // A short page means it is the last one. For example, with pageSize 10 a
                    // response of 7 items turns load-more off, while 10 items keep it on.
                    if (items.size() < pageSize) {
                        recyclerView.disableLoadMore();
                    } else {
                        recyclerView.enableLoadMore();
                    }
                }
            }

        }
    }

    /**
     * The view is kept across view destruction. A retained rootView is detached from its old
     * parent before it is returned, because Android refuses to add a view that already has a
     * parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = initView(inflater, container);
        }
        return rootView;
    }

    /**
     * If nothing has been loaded yet, the full error state is shown. Otherwise the rows stay and
     * an error footer appears below them.
     */
    @Override
    public void onFail(NetworkException error) {
        AppLog.i("SearchBaseFragment", "search onFail");
        if (isHotData) {
            handleLoadError(hotItems);
        } else {
            handleLoadError(searchItems);
        }
    }

    private void handleLoadError(List<T> items) {
        ToastUtil.show(R.string.network_error);
        if (items.isEmpty()) {
            loadingView.showError();
        } else {
            loadingView.hideLoading();
            recyclerView.showErrorFooter();
        }
    }

    /**
     * Applies only to keyword searches; the hot list never pages.
     */
    @Override
    public final void loadMore() {

        if (!TextUtils.isEmpty(keyword)) {
            recyclerView.showLoadingFooter();
            if (!hotOnly) {
                if (adapter != null) {
                    // Continues from the id of the last loaded item, as reported by getLastItemId.
                    sinceId = getLastItemId();
                }
                AppLog.i("SearchBaseFragment", "onLoadMore sinceId is" + sinceId);
                loadSearchBySinceId(keyword, sinceId);
            } else {
                if (adapter != null) {
                    // Integer division gives the next page number. With pageSize 10, 20 loaded
                    // items give page 3, and 25 items also give page 3.
                    pageIndex = adapter.getDataCount() / pageSize + 1;
                }
                AppLog.i("SearchBaseFragment", "onLoadMore pageIndex" + pageIndex);
                loadSearchPage(keyword, pageIndex);
            }

        }

    }

    /**
     * Puts the shared fields once, then overwrites the per-click fields and sends one event for
     * each trace. An empty info list sends nothing, and info must not be null. Clearing info
     * afterwards empties the adapter's own list, which the subclass getMonitorInfo returns, so
     * clicks are not reported a second time.
     */
    private void reportMonitor(EventMonitor monitor, ArrayList<ClickTrace> info, String keyword, List<T> items) {
        if (items != null) {
            monitor.put("count", items.size());
            monitor.put("result", serializeResults(items));
        }
        monitor.put("keyword", keyword);
        AppLog.i("SearchBaseFragment", "info.size: " + info.size());
        for (int i = 0; i < info.size(); i++) {
            monitor.put("eventTime", info.get(i).getEventTime());
            // Trace positions are zero-based, so 1 is added to match the one-based positions in
            // the serialized results.
            monitor.put("position", info.get(i).getPosition() + 1);
            monitor.put("resourceId", info.get(i).getResourceId());
            monitor.put("businessName", info.get(i).getBusinessName());
            monitor.put("clickType", info.get(i).getClickType());
            monitor.put("intervalTime", info.get(i).getIntervalTime());
            monitor.put("resultType", "noIntervention");
            AppLog.i("SearchBaseFragment", "mMonitorHot: " + monitor.toString());
            monitor.send();
        }
        info.clear();
    }

    /**
     * Sends whatever clicks are still pending for the current mode: the hot list if the keyword is
     * empty, otherwise the search results.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (TextUtils.isEmpty(keyword) && recommendMonitor != null && getMonitorInfo() != null) {
            recommendMonitor.put("eventType", "click");
            recommendMonitor.put("source", "recommend");
            recommendMonitor.put("recommendVersion", "v1.0");
            reportMonitor(recommendMonitor, getMonitorInfo(), "", hotItems);
        }

        if (!TextUtils.isEmpty(keyword) && searchMonitor != null && getMonitorInfo() != null) {
            searchMonitor.setEventName("searchClick");
            searchMonitor.put("eventType", "click");
            searchMonitor.put("source", "search");
            searchMonitor.put("searchVersion", ApiConstants.SEARCH_VERSION);
            reportMonitor(searchMonitor, getMonitorInfo(), keyword, searchItems);
        }
    }

    /**
     * Every loader must set isHotData and pass this fragment as the callback so that the response
     * reaches onSuccess or onFail.
     */
    public abstract void loadHotData();

    public abstract void loadRecommend();

    /**
     * pageIndex is one-based. doSearch starts at 1 and loadMore derives the next value.
     */
    public abstract void loadSearchPage(String keyword, int pageIndex);

    public abstract void loadSearchBySinceId(String keyword, String sinceId);

    /**
     * Returns null when the adapter holds no items.
     */
    protected abstract String getLastItemId();

    protected abstract String serializeResults(List<T> items);

    /**
     * Must return the adapter's live trace list, or null; reportMonitor clears it after sending.
     */
    protected abstract ArrayList<ClickTrace> getMonitorInfo();

    /**
     * The lifecycle overrides pass the class name to ActivityInfo, pairing pause and resume with
     * the framework calls.
     */
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();
    }

    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
