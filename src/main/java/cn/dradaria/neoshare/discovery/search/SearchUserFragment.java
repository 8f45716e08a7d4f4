/*
 * Runs the user tab of search. It builds a SearchUserAdapter, loads hot or ranked users, and loads
 * keyword results either by page number or after a last item id; each request calls back into this
 * fragment. Hot and search requests carry separate tags, and each new search cancels both kinds
 * before it is sent. The fragment also copies follow changes made on the profile screen, which the
 * adapter opens, back into its lists. It supplies the base class with the last item id, a JSON
 * summary of results and the adapter's click traces.
 */
package cn.dradaria.neoshare.discovery.search;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.net.request.user.HotUserListRequest;
import cn.dradaria.neoshare.net.request.user.HotUserRankRequest;
import cn.dradaria.neoshare.net.request.user.SearchUsersByCategoryRequest;
import cn.dradaria.neoshare.net.request.user.SearchUsersRequest;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserFragment extends SearchBaseFragment<User> {
    public static SearchUserFragment newInstance() {
        return new SearchUserFragment();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        super.initView(inflater, container);
        // The page size is set before doSearch runs, so even the first request asks for 18 items.
        pageSize = 18;
        adapter = new SearchUserAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        doSearch("");
        return rootView;
    }

    @Override
    public void loadHotData() {
        // isHotData marks the next response as hot data; both search loaders set it to false.
        isHotData = true;
        HotUserListRequest request = new HotUserListRequest(getActivity(), this);
        request.setTag("get_hot_data");
        request.execute();
    }

    @Override
    public void loadRecommend() {
        isHotData = true;
        HotUserRankRequest request = new HotUserRankRequest(getActivity(), this);
        request.setTag("get_hot_data");
        request.execute();
    }

    @Override
    public void loadSearchBySinceId(String keyword, String lastItemId) {
        // Any pending hot or search request is cancelled first, so only the newest request remains
        // to deliver results.
        CircleService.INSTANCE.cancelRequests("get_search_data");
        CircleService.INSTANCE.cancelRequests("get_hot_data");
        isHotData = false;
        SearchUsersRequest request = new SearchUsersRequest(getActivity(), keyword, pageSize, lastItemId, this);
        request.setTag("get_search_data");
        request.execute();

    }

    @Override
    public void loadSearchPage(String keyword, int pageNo) {
        CircleService.INSTANCE.cancelRequests("get_search_data");
        CircleService.INSTANCE.cancelRequests("get_hot_data");
        isHotData = false;
        SearchUsersByCategoryRequest request = new SearchUsersByCategoryRequest(getActivity(), keyword, pageNo,
                pageSize, this);
        request.setTag("get_search_data");
        request.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d("SearchUserFragment", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is updated unless the profile screen returned data together with RESULT_OK.
        if (null == data) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else {
            AppLog.d("SearchUserFragment", "resultCode is OK");
        }

        switch (requestCode) {
            // 1 is the request code the adapter uses when it opens a profile.
            case 1:
                String userId = data.getStringExtra("userId");
                // The relation defaults to "0" when the profile reports no follow. If it reports a
                // follow but sends no relation extra, the value is empty and the method returns
                // without changes.
                String userRelation = "0";
                if (data.getBooleanExtra("isFollowed", false)) {
                    userRelation = data.getStringExtra("relation");
                }
                AppLog.d("SearchUserFragment", "userRelation: " + userRelation);
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userRelation)) {
                    return;
                }

                if (adapter == null) {
                    return;
                }

                AppLog.d("SearchUserFragment", "userId is: " + userId);
                // An empty keyword means the hot list is showing, so that list is updated instead
                // of the search results.
                if (TextUtils.isEmpty(keyword)) {
                    updateUserRelation(userId, hotItems, userRelation);
                } else {
                    updateUserRelation(userId, searchItems, userRelation);
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }

    /**
     * Only the first user with a matching id is changed, and the loop then stops.
     */
    private static void updateUserRelation(String userId, List<User> items, String userRelation) {
        AppLog.d("SearchUserFragment", "updateUserRelationById");
        for (int i = 0; i < items.size(); i++) {
            User user = items.get(i);
            if (user.getUserId().equals(userId)) {
                user.setRelation(userRelation);
                break;
            }
        }
    }

    @Override
    protected String getLastItemId() {
        // Returns the last adapter item's user id, or null when there are no items.
        List<User> list = adapter.getItems();
        if (null != list && list.size() > 0) {
            return list.get(list.size() - 1).getUserId();
        } else {
            return null;
        }
    }

    @Override
    protected String serializeResults(List<User> userList) {
        // A null list gives null and an empty list gives "[]". Positions are 1-based, so the third
        // user gets position 3. A user whose put throws is left out of the array.
        if (null == userList) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < userList.size(); i++) {
            User user = userList.get(i);
            try {
                JSONObject obj = new JSONObject();
                obj.put("resourceId", user.getUserId());
                obj.put("resourceName", user.getDisplayName());
                obj.put("position", i + 1);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    @Override
    protected ArrayList<ClickTrace> getMonitorInfo() {
        // The adapter's own list is returned, not a copy, so the page tag stays on each trace and
        // later clicks are added to the same list. Without an adapter the result is null.
        if (adapter != null) {
            ArrayList<ClickTrace> clickRecords = ((SearchUserAdapter)adapter).clickRecords;
            for (int i = 0; i < clickRecords.size(); i++) {
                clickRecords.get(i).setPageTag("nubiaNeoShare.discover.search.user");
            }
            return clickRecords;
        }
        return null;
    }
}
