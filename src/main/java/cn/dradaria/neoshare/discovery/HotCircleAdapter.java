package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of hot circles under the promoted one on the square's header: each cell names a
 * circle, and a tap opens that circle.
 */
public class HotCircleAdapter extends BaseAdapter {

    private final Context context;
    private final List<CircleItem> circles = new ArrayList<CircleItem>();

    public HotCircleAdapter(Context context) {
        this.context = context;
    }

    /** Shows these circles instead of the ones before; null shows none. */
    public void setCircles(List<CircleItem> items) {
        circles.clear();
        if (items != null) {
            circles.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return circles.size();
    }

    @Override
    public CircleItem getItem(int position) {
        return circles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            cell.setPadding(padding, padding, padding, padding);
        }
        final CircleItem item = getItem(position);
        cell.setText(item.getCircleName());
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleDetailActivity.class);
                intent.putExtra("circle_id", item.getCircleId());
                context.startActivity(intent);
            }
        });
        return cell;
    }
}
