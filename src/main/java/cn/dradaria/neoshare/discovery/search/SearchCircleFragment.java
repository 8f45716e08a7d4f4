/*
 * Circle version of the search fragment. It installs SearchCircleAdapter, raises the page size to
 * 18, and builds the circle request tasks tagged "get_search_data" or "get_hot_data" so that the
 * base doSearch can cancel them. It also turns circles into JSON for reporting and labels the
 * adapter's click traces with the circle business name.
 */
package cn.dradaria.neoshare.discovery.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.circle.CircleItem;
import cn.dradaria.neoshare.net.core.Request;
import cn.dradaria.neoshare.net.api.search.KeywordCircleTask;
import cn.dradaria.neoshare.net.api.search.PagedCircleTask;
import cn.dradaria.neoshare.net.api.search.RecommendCircleTask;
import cn.dradaria.neoshare.net.HotCircleTask;
import cn.dradaria.neoshare.service.CircleService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCircleFragment extends SearchBaseFragment<CircleItem> {

    public static SearchCircleFragment newInstance() {
        Bundle args = new Bundle();
        SearchCircleFragment fragment = new SearchCircleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final View initView(LayoutInflater inflater, ViewGroup container) {
        super.initView(inflater, container);
        // Set after super.initView, which leaves 10. loadMore uses this value for paging: 36
        // loaded circles give page 36 / 18 + 1 = 3, and a response shorter than 18 ends paging.
        pageSize = 18;
        // Replaces the placeholder adapter created by the base class.
        adapter = new SearchCircleAdapter(getContext());
        recyclerView.setAdapter(adapter);
        return rootView;
    }


    @Override
    public final void loadSearchBySinceId(String keyword, String sinceId) {
        // The search loaders cancel both tags themselves, because loadMore calls them without
        // going through doSearch.
        CircleService.INSTANCE.cancel("get_search_data");
        CircleService.INSTANCE.cancel("get_hot_data");
        this.isHotData = false;
        Request<List<CircleItem>> keywordTask = new KeywordCircleTask(keyword, pageSize, sinceId, this);
        keywordTask.setTag("get_search_data");
        keywordTask.execute();
    }

    @Override
    public final void loadSearchPage(String keyword, int pageIndex) {
        CircleService.INSTANCE.cancel("get_search_data");
        CircleService.INSTANCE.cancel("get_hot_data");
        this.isHotData = false;
        Request<List<CircleItem>> keywordTask = new PagedCircleTask(getActivity(), keyword, pageIndex,
                pageSize, this);
        keywordTask.setTag("get_search_data");
        keywordTask.execute();
    }


    @Override
    public final void loadHotData() {
        // The hot loaders do not cancel. doSearch, their only caller here, has already cancelled
        // both tags.
        this.isHotData = true;
        Request<List<CircleItem>> task = new HotCircleTask(this);
        task.setTag("get_hot_data");
        task.execute();
    }

    @Override
    public final void loadRecommend() {
        this.isHotData = true;
        Request<List<CircleItem>> task = new RecommendCircleTask(getActivity(), this);
        task.setTag("get_hot_data");
        task.execute();
    }

    @Override
    public final String getLastItemId() {
        // Returns the id of the last circle shown, or null when the list is empty. onSuccess
        // treats null like a first page, because TextUtils.isEmpty(null) is true.
        List<CircleItem> items = adapter.getItems();
        if (items != null && items.size() > 0) {
            return items.get(items.size() - 1).getCircleId();
        }
        return null;
    }

    @Override
    protected final String serializeResults(List<CircleItem> items) {
        // Builds an array of {resourceId, resourceName, position} with one-based positions. An
        // entry that throws JSONException is skipped, so positions can have gaps.
        if (items == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            CircleItem circle = items.get(i);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("resourceId", circle.getCircleId());
                jsonObject.put("resourceName", circle.getName());
                jsonObject.put("position", i + 1);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    @Override
    protected final ArrayList<ClickTrace> getMonitorInfo() {
        // Returns the adapter's live list, not a copy, so that reportMonitor clears the adapter's
        // traces. Every trace is tagged with the circle business name first.
        ArrayList<ClickTrace> info = null;
        if (adapter != null) {
            info = ((SearchCircleAdapter) adapter).clickTraces;
            String businessName = "nubiaNeoShare.discover.search.circle";
            for (int i = 0; i < info.size(); i++) {
                info.get(i).setBusinessName(businessName);
            }
        }
        return info;
    }
}
