/*
 * Supplies the rows of a share or action menu: the constructor picks a fixed list of entries by
 * type, and getView draws each entry as an optional icon with a title. A divider sits above every
 * row but the first. Each entry carries an action number that callers read back through getItem.
 */
package cn.dradaria.neoshare.feed.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

import java.util.ArrayList;

public class ShareMenuAdapter extends BaseAdapter {
    private ArrayList<MenuItem> items;
    private final LayoutInflater inflater;
    private Context context;

    /**
     * One menu row; an iconRes of -1 means the row is text only.
     */
    public class MenuItem {
        public final int iconRes;
        public final int titleRes;
        public final int actionType;

        public MenuItem(int iconRes, int titleRes, int actionType) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.actionType = actionType;
        }
    }

    public ShareMenuAdapter(Context c, int type_share) {
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<MenuItem>();
        // Type 1 builds the six icon-backed share targets, and types 2 to 5 build text-only copy
        // and report entries; any other type leaves the list empty, so the menu shows no rows.
        if (type_share == 1) {
            items.add(new MenuItem(R.drawable.wx_selected, R.string.more_share_weixin, 4));
            items.add(new MenuItem(R.drawable.wx_friend_selected, R.string.more_share_weixin_friend, 7));
            items.add(new MenuItem(R.drawable.weibo_selected, R.string.more_share_sina, 5));
            items.add(new MenuItem(R.drawable.qq_selected, R.string.more_share_qzone, 6));
            items.add(new MenuItem(R.drawable.qq_selected2, R.string.more_share_qq, 12));
            items.add(new MenuItem(R.drawable.copy_link, R.string.copy_link, 9));
        } else if (type_share == 2) {
            items.add(new MenuItem(-1, R.string.report, 12));
        } else if (type_share == 3) {
        	items.add(new MenuItem(-1, R.string.copy, 8));
        } else if (type_share == 4) {
        	items.add(new MenuItem(-1, R.string.copy, 11));
        	items.add(new MenuItem(-1, R.string.report, 10));
        } else if (type_share == 5){
        	items.add(new MenuItem(-1, R.string.copy, 8));
        	items.add(new MenuItem(-1, R.string.report, 12));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MenuItem data = (MenuItem) getItem(position);
        View menu_view = null;
        // No holder is cached, so the child views are looked up on every call, whether the row is
        // new or recycled.
        if (convertView == null) {
            menu_view = inflater.inflate(R.layout.share_menu_item, null);
        } else {
            menu_view = convertView;
        }
        ImageView icon = (ImageView) menu_view.findViewById(R.id.share_icon);
        TextView title = (TextView) menu_view.findViewById(R.id.share_title);
        // Every row sets the divider one way or the other because a recycled view may have been
        // the first row before.
        if(position == 0){
            menu_view.findViewById(R.id.line).setVisibility(View.GONE);
        } else {
            menu_view.findViewById(R.id.line).setVisibility(View.VISIBLE);
        }

        Resources r = context.getResources();
        // The icon is set as the background resource rather than the image, and it is hidden with
        // GONE so a text-only row's title takes the space.
        if (data.iconRes != -1) {
            icon.setVisibility(View.VISIBLE);
            icon.setBackgroundResource(data.iconRes);
        } else {
            icon.setVisibility(View.GONE);
        }
        title.setText(r.getString(data.titleRes));
        return menu_view;
    }
}
