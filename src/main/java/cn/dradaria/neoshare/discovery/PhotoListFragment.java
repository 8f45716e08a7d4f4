package cn.dradaria.neoshare.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.UserFeedsRequest;
import cn.dradaria.neoshare.network.UserPostsRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserMonthPostsRequest;
import cn.dradaria.neoshare.profile.ProfileTab;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of a user's photos under the user page's tabs: type 7 the user's posts, 8 the posts the
 * user stored, 9 the posts the user likes, the first page of each, newest first. It loads again
 * when the page says that posts, stores or likes changed ("UPDATE_POST", "UPDATE_POST_STORE_FAVOR").
 */
public class PhotoListFragment extends ProfileTab {
    private static final int PAGE_SIZE = 18;

    private int type;
    private int columns;
    private String userId;
    private GridView gridView;
    private final List<SimplePost> posts = new ArrayList<SimplePost>();
    private final PhotoAdapter adapter = new PhotoAdapter();

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    public static PhotoListFragment newInstance(int type, int columns, String userId) {
        PhotoListFragment fragment = new PhotoListFragment();
        fragment.type = type;
        fragment.columns = columns;
        fragment.userId = userId;
        return fragment;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public View getContentView() {
        return gridView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new GridView(getActivity());
        gridView.setNumColumns(columns);
        gridView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter("UPDATE_POST");
        filter.addAction("UPDATE_POST_STORE_FAVOR");
        getActivity().registerReceiver(updateReceiver, filter);
        load();
        return gridView;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(updateReceiver);
        gridView = null;
        super.onDestroyView();
    }

    private void load() {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        ResultCallback<List<SimplePost>> callback = new ResultCallback<List<SimplePost>>() {
            @Override
            public void onSuccess(List<SimplePost> value) {
                posts.clear();
                if (value != null) {
                    posts.addAll(value);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
            }
        };
        if (type == 7) {
            new UserMonthPostsRequest(AccountPrefs.getAppTokenId(XApplication.getContext()), userId,
                    0, 0, 1, PAGE_SIZE, callback).execute();
        } else if (type == 8) {
            new UserFeedsRequest(userId, 1, PAGE_SIZE, callback).execute();
        } else if (type == 9) {
            new UserPostsRequest(userId, 1, PAGE_SIZE, callback).execute();
        }
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public SimplePost getItem(int position) {
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return posts.get(position).getPostId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int size = parent.getResources().getDisplayMetrics().widthPixels / Math.max(columns, 1);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            ImageLoaderHolder.getImageLoader().displayImage(getItem(position).getThumbnailUrl(), image);
            return image;
        }
    }
}
