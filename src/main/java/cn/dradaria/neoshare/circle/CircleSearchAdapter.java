package cn.dradaria.neoshare.circle;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.view.ManageCirclesLayout;

import java.util.List;

/**
 * The circles that a name search found (CircleSearchActivity), each in a circle row
 * (manage_circle_item, filled by CircleItemBinder: a tap opens the circle), with the searched
 * words of its name in red.
 */
public class CircleSearchAdapter extends BaseAdapter {

    private final Context context;
    private final List<CircleItem> circles;
    private final String keyword;

    public CircleSearchAdapter(Context context, List<CircleItem> circles, String keyword) {
        this.context = context;
        this.circles = circles;
        this.keyword = keyword == null ? "" : keyword.trim();
    }

    @Override
    public int getCount() {
        return circles.size();
    }

    @Override
    public Object getItem(int position) {
        return circles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ManageCirclesLayout.CircleViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.manage_circle_item, parent, false);
            holder = new ManageCirclesLayout.CircleViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ManageCirclesLayout.CircleViewHolder) convertView.getTag();
        }
        CircleItem item = circles.get(position);
        CircleItemBinder.bind(context, holder, item, position == circles.size() - 1, this);
        String name = item.getCircleName();
        int at = TextUtils.isEmpty(keyword) || name == null ? -1 : name.toLowerCase().indexOf(keyword.toLowerCase());
        if (at != -1) {
            SpannableStringBuilder marked = new SpannableStringBuilder(name);
            marked.setSpan(new ForegroundColorSpan(Color.RED), at, at + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.titleView.setText(marked);
        }
        return convertView;
    }
}
