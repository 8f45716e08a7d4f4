/*
 * Loads the signed-in user's forum friends into a pull-to-refresh list and opens a profile when a
 * row is tapped. The refresh listener sends a request tagged "requestForumFriends". Its callback
 * parses the reply and posts message 0 to a handler, which calls showForumFriends. That method
 * updates the shared friends list, the adapter and the loading view. onCreate shows the loading
 * view and calls setRefreshing with pulling disabled; pull-from-start is enabled only after a
 * result, an empty reply or an error has been shown.
 */
package cn.dradaria.neoshare.discovery;

import cn.dradaria.neoshare.service.callback.ServiceError;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.parser.ForumFriendsParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.request.RequestResult;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ForumFriendsActivity for show forum friends.
 */
public class ForumFriendsActivity extends AbstractActivity {

    private List<User> friends;

    private ForumFriendsAdapter adapter;

    private PullToRefreshListView listView;

    private LayoutInflater inflater;

    private LoadingView loadingView;

    private Handler handler;

    private NetworkService networkService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_friends_layout);
        inflater = LayoutInflater.from(this);
        networkService = NetworkService.getInstance();
        showBackView();
        setTitleText(R.string.add_bbs_friends);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setOnRefreshListener(refreshListener);
        // showForumFriends clears and refills this same list instance and then notifies the
        // adapter, rather than handing the adapter a new list.
        friends = new ArrayList<User>();
        adapter = new ForumFriendsAdapter(inflater, friends, this, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
        loadingView = (LoadingView) findViewById(R.id.forum_friends_loading);
        // The handler is created on the main thread in onCreate, so the messages posted from the
        // request callback are handled on that thread.
        handler = new ResponseHandler();
        loadingView.showLoading();
        // Pulling stays off until the first reply arrives; showForumFriends switches it to
        // pull-from-start in every outcome.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setRefreshing();

    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            String tokenID = LoginHelper.getTokenId(ForumFriendsActivity.this);
            // The tag passed here must match the string the callback checks, or the reply is
            // ignored.
            networkService.requestForumFriends(tokenID, "requestForumFriends",
                    requestCallback);
        }

        @Override
        public void onLoadMore() {
        }
    };

    private RequestCallback requestCallback = new RequestCallback() {

        @Override
        public void onStart(String result) {

        }

        @Override
        public void onSuccess(String data, String tag) {
            // The parsed RequestResult travels to the handler in msg.obj, so all view updates
            // happen in handleMessage.
            Message msg = handler.obtainMessage();

            if ("requestForumFriends".equals(tag)) {
                DebugLog.debug("qrx", "forum friend:" + data);
                ForumFriendsParser response = new ForumFriendsParser();
                response.parse(data);
                msg.obj = response.getResult();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onProgress(float percent, String tag) {

        }

        @Override
        public void onError(ServiceError errorType, String tag) {
            Message msg = handler.obtainMessage();
            if ("requestForumFriends".equals(tag)) {
                // Errors use the same what code 0 but leave obj null, which the handler turns into
                // the error view.
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }
    };

    private class ResponseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // A null obj (request error) and a parsed result both go through showForumFriends;
                // null selects its error branch.
                if (msg.obj == null) {
                    showForumFriends(null);
                } else {
                    showForumFriends((RequestResult) msg.obj);
                }
                break;
            default:
                break;
            }
        }
    }

    private void showForumFriends(RequestResult response) {
        if (response != null) {
            // Unchecked cast: the parser's result data is treated as a list of User.
            List<User> list = (List<User>) response.getData();
            // Only a non-empty list replaces the friends shown. A null or empty list shows the
            // no-friends message and leaves the existing rows untouched.
            if (list != null && list.size() > 0) {
                loadingView.hide();
                friends.clear();
                friends.addAll(list);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            } else {
                loadingView.showEmpty(R.string.no_bbs_friends_string);
                listView.onRefreshComplete();
            }

        } else {
            loadingView.showError();
            listView.onRefreshComplete();
        }
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Taps on header rows, whose positions come before the header count, are ignored.
            if (position - listView.getHeaderViewsCount() >= 0) {
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                // The row id is narrowed to int and passed as a decimal string with identity type
                // 0; for example, id 1234 becomes "1234".
                intent.putExtra("profile_identity_value", (int) id + "");
                intent.setClass(ForumFriendsActivity.this,
                        ProfileInfoFragmentActivity.class);
                startActivity(intent);
            }
        }

    }
}
