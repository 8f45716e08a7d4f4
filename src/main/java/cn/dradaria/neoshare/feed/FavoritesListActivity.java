/*
 * Shows the users who favorited one feed item, whose id comes from the "feed_id" intent extra. On
 * create and on pull-to-refresh it asks CircleService for page 1 under the tag "getFavorListNew";
 * load-more asks for the next page under "getFavorListMore". The service callback turns each reply
 * into a Message with what 0 for success or 1 for failure and posts it to a Handler. The Handler
 * then updates the shared favoriteUsers list, the loading view and the pull mode. A page of fewer
 * than 18 users is treated as the last one. Tapping a row opens that user's profile.
 */
package cn.dradaria.neoshare.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.FavorListResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView.RefreshListener;

import java.util.ArrayList;
import java.util.List;

public class FavoritesListActivity extends AbstractActivity {

    private PullToRefreshListView listView;
    private FavoritesAdapter adapter;
    private CircleService feedService;
    private String feedId;
    private LoadingView loadingView;

    /**
     * The adapter shows this same list, so the handler changes it in place and then calls
     * notifyDataSetChanged.
     */
    private List<User> favoriteUsers = new ArrayList<User>();

    private String TAG = "abc";

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.favorites_list);
        showBackView();
        setTitleText(R.string.all_favorite);
        feedService = CircleService.INSTANCE;
        listView = (PullToRefreshListView) findViewById(R.id.list_like);
        listView.setOnRefreshListener(refreshListener);
        adapter = new FavoritesAdapter(this, favoriteUsers);
        listView.setAdapter(adapter);
        feedId = getIntent().getStringExtra("feed_id");
        loadingView = (LoadingView) findViewById(R.id.favor_loading);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions include header rows, so the header count is taken off; with
                // one header, tapping position 1 gives index 0.
                int fakePosition = position - listView.getHeaderViewsCount();
                if (fakePosition >= 0 && favoriteUsers != null
                        && fakePosition <= (favoriteUsers.size() - 1)) {
                    String userId = favoriteUsers.get(fakePosition).getUserId();
                    if (userId != null) {
                        Intent i = new Intent();
                        i.putExtra("profile_identity_type", 0);
                        i.putExtra("profile_identity_value", userId);
                        i.setClass(FavoritesListActivity.this, ProfileInfoFragmentActivity.class);
                        startActivity(i);
                    }
                }                
            }            
        });

        // Pulling stays disabled until the first reply sets a mode in the handler.
        loadingView.showLoading();
        listView.setMode(Mode.DISABLED);
        loadFavoriteList();
    }

    private RefreshListener refreshListener = new RefreshListener() {
		
		@Override
        public void onRefresh() {
			// The full-screen loading view appears only when there are no rows yet; otherwise the
			// pull indicator is enough.
			if(adapter.getCount() == 0){
				loadingView.showLoading();
			}
            loadFavoriteList();
        }

        @Override
        public void onLoadMore() {
            // The page number comes from CommonUtils.getNextPageIndex using the current row count
            // and the page size of 18.
            int pageNumber = CommonUtils.getNextPageIndex(adapter.getCount(), 18);
            feedService.requestFavorList(FavoritesListActivity.this, feedId, "getFavorListMore",
                    pageNumber, requestCallback);            
            
        }
    };
		
    private void loadFavoriteList() {
        AppLog.debug(TAG, "getFavoriteUserList");
        // The tag travels with the request and comes back as the method argument in onSuccess,
        // which uses it to tell a refresh from a load-more.
        feedService.requestFavorList(FavoritesListActivity.this, feedId, "getFavorListNew",
                1, requestCallback);       

    }

    /**
     * The reply is posted to the handler rather than applied here, so list and view changes run on
     * the thread whose looper the handler was created on.
     */
    private ServiceCallback requestCallback = new ServiceCallback() {
        @Override
        public void onError(ServiceError error, String content) {
            // Posts what 1 with the error content as its object.
            handler.obtainMessage(1, content).sendToTarget();
        }

        @Override
        public void onSuccess(String content, String method) {
            Message msg = new Message();
            FavorListResponse response = new FavorListResponse();
            response.parse(content);
            // A response code of 1 counts as success; any other code is sent as what 1 with the
            // method tag attached.
            if (response.getCode() == 1) {// sucess
                msg.what = 0;
                // A tag that matches neither name leaves arg1 at 0, so the handler neither clears
                // the list nor sets the refresh mode.
                if(method.equals("getFavorListNew")){
                    msg.arg1 = MSG_REFRESH;
                } else if(method.equals("getFavorListMore")){
                    msg.arg1 = MSG_LOADMORE;
                }
                msg.obj = response.getData();
            } else {
                msg.what = 1;
                msg.obj = method;
            }
            handler.sendMessage(msg);
        }
    };
    
    /**
     * These travel in arg1 and are separate from the what codes 0 and 1.
     */
    private static final int MSG_REFRESH = 3;
    private static final int MSG_LOADMORE = 2;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    listView.onRefreshComplete();
                    loadingView.hideLoading();
                    List<User> responseData = (List<User>)msg.obj;
                    // Runs before the null check below, so a null response list is logged as 0.
                    AppLog.debug("abc", "favorite-->" + (responseData == null ? 0 : responseData.size()));
                    
                    int msgTYPE = msg.arg1;
                    if(msgTYPE == MSG_REFRESH){
                        // A refresh replaces the list, while a load-more adds to it.
                        favoriteUsers.clear();
                    }
                    if(responseData != null){
                        for(User user : responseData){
                            // contains uses User.equals, so users already in the list are skipped
                            // instead of added again.
                            if(!favoriteUsers.contains(user)){
                            	favoriteUsers.add(user);
                            }
                        }
                        // A short page means there is nothing more to load; for example, 7 users
                        // marks no more data and, after a refresh, allows only pull-from-start. A
                        // full page of 18 turns on both directions so load-more can run.
                        if (responseData.size() < 18) {
                            listView.setNoMoreData();
                            if(msgTYPE == MSG_REFRESH){
                                listView.setMode(Mode.PULL_FROM_START);
                            }
                        } else {
                            listView.setMode(Mode.BOTH);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case 1:
                    listView.onRefreshComplete();
                    String method = (String)msg.obj;
                    // With no rows the full-screen failure view is shown; with existing rows, only
                    // a failed load-more shows its own footer error.
                    if(adapter.getCount() == 0){
                        loadingView.showLoadFailed();
                    }else if("getFavorListMore".equals(method)){
                        listView.showLoadMoreFailed();
                    }
                    // With fewer than 18 rows, load-more is turned off and only pull-to-refresh
                    // remains.
                    if(adapter.getCount() < 18){
                        listView.setMode(Mode.PULL_FROM_START);
                    }
                    break;
                default:
                    break;
            }
        };
    };

	@Override
	protected void onTitleDoubleClick() {
		listView.scrollToTop();
	}

}
