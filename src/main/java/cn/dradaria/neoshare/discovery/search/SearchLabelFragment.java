/*
 * Runs label searches for the shared search screen. It installs the label adapter and answers
 * SearchBaseFragment's hooks for hot, recommended and keyword loads. It also turns results and
 * click records into reporting data. Hot and recommended loads share the get_hot_data tag and set
 * isHotData; keyword loads cancel both tags first and clear it. Subscription changes made on a
 * label's detail screen come back through onActivityResult and are applied to whichever list is
 * showing.
 */
package cn.dradaria.neoshare.discovery.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.net.LabelHotRequest;
import cn.dradaria.neoshare.net.core.Request;
import cn.dradaria.neoshare.net.api.search.LabelIdRequest;
import cn.dradaria.neoshare.net.api.search.LabelRecommendRequest;
import cn.dradaria.neoshare.net.api.search.LabelSearchRequest;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLabelFragment extends SearchBaseFragment<ContestDetail> {


    public static SearchLabelFragment newInstance() {
        SearchLabelFragment fragment = new SearchLabelFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        AppLog.debug("SearchLabelFragment", "onCreateView");
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected final View initView(LayoutInflater layoutInflater, ViewGroup container) {
        super.initView(layoutInflater, container);
        // Results are requested 18 at a time.
        pageSize = 18;
        adapter = new SearchLabelAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public final void loadHotData() {
        // Hot and recommended requests share one tag, so a later keyword search can cancel either
        // of them by that tag.
        isHotData = true;
        Request<List<ContestDetail>> request =
                new LabelHotRequest(getActivity(), this);
        request.setTag("get_hot_data");
        request.execute();
    }

    @Override
    public final void loadRecommend() {
        isHotData = true;
        Request<List<ContestDetail>> request = new LabelRecommendRequest(getActivity(), this);
        request.setTag("get_hot_data");
        request.execute();
    }


    @Override
    public final void loadSearchBySinceId(String keyword, String lastId) {
        AppLog.info("SearchLabelFragment", "makeSearchRequest = " + keyword);
        // CircleService is asked to cancel any pending search or hot-list request before this one
        // is sent.
        CircleService.INSTANCE.cancelRequest("get_search_data");
        CircleService.INSTANCE.cancelRequest("get_hot_data");
        isHotData = false;
        // Fetches the page after lastId, which is the since-id from getLastItemId; this fragment
        // receives the response.
        Request<List<ContestDetail>> request =
                new LabelSearchRequest(getActivity(), keyword, pageSize, lastId, this);
        request.setTag("get_search_data");
        request.execute();
    }

    @Override
    public final void loadSearchPage(String keyword, int page) {
        CircleService.INSTANCE.cancelRequest("get_search_data");
        CircleService.INSTANCE.cancelRequest("get_hot_data");
        isHotData = false;
        // Page-number form of the keyword search. It uses LabelIdRequest under the same search
        // tag.
        Request<List<ContestDetail>> request = new LabelIdRequest(getActivity(), keyword, page, pageSize, this);
        request.setTag("get_search_data");
        request.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            // Only request code 16 is handled. The label is looked up in the hot list when no
            // keyword is set, and in the search results otherwise.
            if (16 == requestCode) {
                int labelId = data.getIntExtra("label_id", -1);
                // A missing action reads as -1, which matches neither branch below, so the label's
                // state is left unchanged.
                int action = data.getIntExtra("action", -1);
                ContestDetail label;
                if (TextUtils.isEmpty(keyword)) {
                    label = findLabelById(labelId, hotItems);
                } else {
                    label = findLabelById(labelId, searchItems);
                }
                if (label != null) {
                    // 66 marks the label as unsubscribed, 65 as subscribed
                    if (action == 66) {
                        label.setSubscribed(false);
                    } else if (action == 65) {
                        label.setSubscribed(true);
                    }
                    adapter.notifyDataSetChanged();
                    // Passes the change on to this activity's own caller.
                    getActivity().setResult(Activity.RESULT_OK);
                }
            }
        }
    }

    /**
     * Linear scan that returns the first label with the given id, or null when none matches.
     */
    private static ContestDetail findLabelById(int id, List<ContestDetail> labelList) {
        AppLog.debug("SearchLabelFragment", "labelList size is " + labelList.size());
        for (int i = 0; i < labelList.size(); i++) {
            ContestDetail label = labelList.get(i);
            if (label.getId() == id) {
                return label;
            }
        }
        return null;
    }

    @Override
    protected final String getLastItemId() {
        // The id of the last loaded label becomes the since-id for the next page; a null or empty
        // list gives null.
        String sinceId = null;
        List<ContestDetail> labels = adapter.getData();
        if (labels != null && labels.size() > 0) {
            sinceId = String.valueOf(labels.get(labels.size() - 1).getId());
        }
        return sinceId;
    }

    @Override
    protected final ArrayList<ClickTrace> getMonitorInfo() {
        // Returns the adapter's own list, not a copy, after stamping every trace with the
        // label-search event id. Returns null if no adapter exists yet.
        ArrayList<ClickTrace> labels = null;
        if (adapter != null) {
            labels = ((SearchLabelAdapter) adapter).labels;
            for (int i = 0; i < labels.size(); i ++) {
                labels.get(i).setEventId("nubiaNeoShare.discover.search.label");
            }
        }
        return labels;
    }

    @Override
    protected final String serializeResults(List<ContestDetail> items) {
        // Builds one JSON object per label with a 1-based position. For example, labels with ids 7
        // and 9 give [{"resourceId":"7",...,"position":1},{"resourceId":"9",...,"position":2}].
        // Null input returns null, an empty list gives "[]", and an item whose put throws is left
        // out.
        String jsonString = null;
        if (items == null) {
            return jsonString;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            ContestDetail label = items.get(i);
            try {
                JSONObject object = new JSONObject();
                object.put("resourceId", String.valueOf(label.getId()));
                object.put("resourceName", label.getName());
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
    public void onDestroyView() {
        AppLog.debug("SearchLabelFragment", "onDestroyView");
        super.onDestroyView();
    }
}
