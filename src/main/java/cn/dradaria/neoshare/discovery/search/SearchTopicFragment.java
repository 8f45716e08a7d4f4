/*
 * Runs topic searches for the shared search screen in the same way as the label search. It
 * installs SearchTopicAdapter and answers SearchBaseFragment's hooks for hot, recommended and
 * keyword loads. It also turns results and click records into reporting data. Hot and recommended
 * loads share the get_hot_data tag and set isHotData; keyword loads cancel both tags first and
 * clear it.
 */
package cn.dradaria.neoshare.discovery.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.circle.CircleTopic;
import cn.dradaria.neoshare.net.core.Request;
import cn.dradaria.neoshare.net.api.search.TopicHotRequest;
import cn.dradaria.neoshare.net.api.search.TopicIdRequest;
import cn.dradaria.neoshare.net.api.search.TopicRecommendRequest;
import cn.dradaria.neoshare.net.api.search.TopicSearchRequest;
import cn.dradaria.neoshare.service.CircleService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTopicFragment extends SearchBaseFragment<CircleTopic> {

    public static SearchTopicFragment newInstance() {
        SearchTopicFragment fragment = new SearchTopicFragment();
        return fragment;
    }

    @Override
    protected final View initView(LayoutInflater layoutInflater, ViewGroup container) {
        super.initView(layoutInflater, container);
        // Results are requested 18 at a time.
        pageSize = 18;
        adapter = new SearchTopicAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public final void loadHotData() {
        // Hot and recommended requests share one tag, so a keyword search can cancel either of
        // them by that tag.
        isHotData = true;
        Request<List<CircleTopic>> request = new TopicHotRequest(getActivity(), this);
        request.setTag("get_hot_data");
        request.execute();
    }

    @Override
    public final void loadRecommend() {
        isHotData = true;
        Request<List<CircleTopic>> request = new TopicRecommendRequest(getActivity(), this);
        request.setTag("get_hot_data");
        request.execute();
    }

    @Override
    public final void loadSearchBySinceId(String keyword, String lastId) {
        // CircleService is asked to cancel any pending search or hot-list request before this one
        // is sent.
        CircleService.INSTANCE.cancelRequest("get_search_data");
        CircleService.INSTANCE.cancelRequest("get_hot_data");
        isHotData = false;
        Request<List<CircleTopic>> request =
                new TopicSearchRequest(getActivity(), pageSize, keyword, lastId, this);
        request.setTag("get_search_data");
        request.execute();
    }

    @Override
    public final void loadSearchPage(String keyword, int page) {
        CircleService.INSTANCE.cancelRequest("get_search_data");
        CircleService.INSTANCE.cancelRequest("get_hot_data");
        isHotData = false;
        // Page-number form of the keyword search. It uses TopicIdRequest under the same search
        // tag.
        Request<List<CircleTopic>> request = new TopicIdRequest(getActivity(), keyword, page, pageSize, this);
        request.setTag("get_search_data");
        request.execute();
    }

    @Override
    protected final String getLastItemId() {
        // Topic ids are already strings, so the last topic's id is used as the since-id unchanged;
        // a null or empty list gives null.
        String sinceId = null;
        List<CircleTopic> circleTopics = adapter.getData();
        if (circleTopics != null && circleTopics.size() > 0) {
            sinceId = circleTopics.get(circleTopics.size() - 1).getId();
        }
        return sinceId;
    }

    @Override
    protected final String serializeResults(List<CircleTopic> items) {
        // Builds one JSON object per topic with a 1-based position. Null input returns null, an
        // empty list gives "[]", and a topic whose put throws is skipped.
        String jsonString = null;
        if (items == null) {
            return jsonString;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            CircleTopic topic = items.get(i);
            try {
                JSONObject object = new JSONObject();
                object.put("resourceId", topic.getId());
                object.put("resourceName", topic.getName());
                object.put("position", (i + 1));
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        jsonString = array.toString();
        return jsonString;
    }

    @Override
    protected final ArrayList<ClickTrace> getMonitorInfo() {
        // Returns the adapter's live list after stamping every trace with the topic-search event
        // id. Returns null before the adapter exists.
        ArrayList<ClickTrace> labels = null;
        if (adapter != null) {
            labels = ((SearchTopicAdapter) adapter).labels;
            for (int i = 0; i < labels.size(); i ++) {
                labels.get(i).setEventId("nubiaNeoShare.discover.search.topic");
            }
        }
        return labels;
    }
}
