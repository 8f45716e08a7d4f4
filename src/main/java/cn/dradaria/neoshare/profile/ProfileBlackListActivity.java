/*
 * Lists the user's blocked accounts in a pull-to-refresh list backed by one shared users list.
 * onCreate builds a FollowRequest from the saved login info, binds BlackListAdapter over users and
 * sets the list refreshing after 500 ms. Pull-down reloads the first page and replaces the list.
 * Pull-up appends the next page, using a page size of 15, and any page shorter than 15 marks the
 * end of the data.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.net.request.user.FollowRequest;
import cn.dradaria.neoshare.profile.adapter.BlackListAdapter;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ProfileBlackListActivity extends AbstractActivity implements AdapterView.OnItemClickListener {
    /**
     * The adapter holds this same list, so callbacks change it in place and then call
     * notifyDataSetChanged.
     */
    List<User> users;
    PullToRefreshListView listView;
    BlackListAdapter adapter;
    LoadingView loadingView;
    private FollowRequest loader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.showBackView();
        super.setTitleText(R.string.black_list_title);
        this.setContentView(R.layout.profile_blacklist_activity);
        this.users = new ArrayList<User>();
        loader = new FollowRequest(LoginHelper.getLoginInfo(XApplication.getContext()),this);
        listView = (PullToRefreshListView)findViewById(R.id.refresh_list_view);
        // Only pull-down is allowed until a full page of 15 has loaded.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        adapter = new BlackListAdapter(this,users);
        listView.setAdapter(adapter);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // The Handler is created in onCreate on the main thread, so setRefreshing runs there 500
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setRefreshing();
            }
        }, 500L);
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onPullDownToRefresh() {
            loader.loadBlackList(new ResultCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // A null response is treated as an empty page.
                    List<User> newUsers = (List) resp;
                    listView.onRefreshComplete();
                    loadingView.dismiss();
                    users.clear();
                    if(newUsers != null) {
                        users.addAll(newUsers);
                    }
                    int size = newUsers == null ? 0 : newUsers.size();
                    // Page size decides the mode. 0 users shows the empty view; 8 users keeps
                    // pull-down only and marks no more data; 15 users enables BOTH so pull-up can
                    // load more.
                    if(size < 15) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if(size == 0) {
                            loadingView.showEmpty(R.string.black_list_empty);
                        }else {
                            listView.setNoMoreData();
                        }
                    } else{
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(NetworkException e) {
                    listView.onRefreshComplete();
                    loadingView.dismiss();
                    // With nothing on screen a failure shows retry; otherwise the old list stays
                    // and a toast reports the error.
                    if (users.size() == 0) {
                        loadingView.showRetry();
                    } else {
                        ToastUtil.show(R.string.network_error);
                    }
                }
            });
		}

		@Override
		public void onPullUpToRefresh() {
            // The page to request comes from CommonUtils.getPageIndex, using the number of users
            // already loaded and the page size of 15.
            loader.loadMoreBlackList(CommonUtils.getPageIndex(users.size(),15), new ResultCallback() {
                @Override
                public void onSuccess(Object resp) {
                    List<User> newUsers = (List) resp;
                    listView.onRefreshComplete();
                    loadingView.dismiss();
                    if(newUsers != null) {
                        users.addAll(newUsers);
                    }
                    // A null or short page marks the end. The mode is left unchanged here.
                    if(newUsers == null || newUsers.size() < 15) {
                        listView.setNoMoreData();
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(NetworkException e) {
                    listView.onRefreshComplete();
                    loadingView.dismiss();
                    ToastUtil.show(R.string.network_error);
                }
            });
		}
	};

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
