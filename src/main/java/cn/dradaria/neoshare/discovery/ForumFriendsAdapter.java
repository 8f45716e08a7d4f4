package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

/**
 * The rows of the forum friends list: each friend's avatar and nickname, and the signature when
 * showSign is set. A row's id is the friend's user id, which the list opens as a profile.
 */
public class ForumFriendsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<User> friends;
    private final Context context;
    private final boolean showSign;

    public ForumFriendsAdapter(LayoutInflater inflater, List<User> friends, Context context,
            boolean showSign) {
        this.inflater = inflater;
        this.friends = friends;
        this.context = context;
        this.showSign = showSign;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.parseLong(friends.get(position).getUserId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            convertView.findViewById(R.id.follow).setVisibility(View.GONE);
            convertView.findViewById(R.id.follow_status).setVisibility(View.GONE);
        }
        User friend = friends.get(position);
        ((TextView) convertView.findViewById(R.id.txt_title)).setText(friend.getNickname());
        TextView signView = (TextView) convertView.findViewById(R.id.txt_title_sign);
        signView.setText(friend.getSign());
        signView.setVisibility(showSign ? View.VISIBLE : View.GONE);
        ImageLoader.INSTANCE.displayImage(context, (ImageView) convertView.findViewById(R.id.img),
                friend.getAvatarUrl(), ImageOptions.avatarOptions(), null);
        return convertView;
    }
}
