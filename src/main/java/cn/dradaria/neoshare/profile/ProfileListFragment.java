package cn.dradaria.neoshare.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.GetUserFriendsRequest;
import cn.dradaria.neoshare.network.feed.SearchUsersRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of a user's fans (type 0) or of the users the user follows (type 1) under the user page's
 * tabs, by nickname, the first page of each. It loads again when the page says that fans or
 * follows changed ("UPDATE_FANS_AND_FOLLOWERS").
 */
public class ProfileListFragment extends ProfileTab {
    private static final int PAGE_SIZE = 20;

    private String userId;
    private int type;
    private ListView listView;
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    public static ProfileListFragment newInstance(String userId, int type) {
        ProfileListFragment fragment = new ProfileListFragment();
        fragment.userId = userId;
        fragment.type = type;
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        Bundle args = getArguments();
        if (args != null) {
            args.putString("userId", userId);
        }
    }

    @Override
    public View getContentView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("userId");
            type = args.getInt("type");
        }
        listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
        getActivity().registerReceiver(updateReceiver, new IntentFilter("UPDATE_FANS_AND_FOLLOWERS"));
        load();
        return listView;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(updateReceiver);
        listView = null;
        super.onDestroyView();
    }

    private void load() {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (type == 0) {
            new SearchUsersRequest(ApiUrls.systemFansUrl(),
                    AccountPrefs.getAppTokenId(XApplication.getContext()), userId, 1, PAGE_SIZE, null,
                    new ResultCallback<ApiResponse<List<User>>>() {
                        @Override
                        public void onSuccess(ApiResponse<List<User>> value) {
                            show(value == null ? null : value.getData());
                        }

                        @Override
                        public void onFail(NetworkException error) {
                        }
                    }).execute();
        } else {
            new GetUserFriendsRequest(userId, 1, PAGE_SIZE, new ResultCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> value) {
                    show(value);
                }

                @Override
                public void onFail(NetworkException error) {
                }
            }).execute();
        }
    }

    private void show(List<User> users) {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        if (users != null) {
            for (User user : users) {
                adapter.add(user.getNickName());
            }
        }
    }
}
