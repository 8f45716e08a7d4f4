package cn.dradaria.neoshare.circle;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.repository.CircleRepository;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.view.ManageCirclesLayout;

/**
 * Fills one row of a managed circle (layout manage_circle_item): cover, name, member and topic
 * counts, the creator or master badge, and the divider that the last row leaves out. A tap opens
 * the circle and marks it read; the list that holds the row, when there is one, is then redrawn.
 */
public final class CircleItemBinder {

    private CircleItemBinder() {
    }

    public static void bind(final Context context, ManageCirclesLayout.CircleViewHolder holder,
            final CircleItem item, boolean isLast, final BaseAdapter adapter) {
        holder.coverView.setImageBitmap(null);
        ImageLoader.INSTANCE.displayImage(context, holder.coverView, item.getCircle().getCover(), null, null);
        holder.titleView.setText(item.getCircleName());
        holder.trendView.setText(XApplication.getXResource().getString(R.string.circle_users_and_topics_num_desc,
                item.getTotalUserCount() + "", item.getTotalTopicCount() + ""));
        int role = item.getUser().getRole();
        if (role == 1) {
            holder.roleView.setVisibility(View.VISIBLE);
            holder.roleView.setImageResource(R.drawable.circle_creator);
        } else if (role == 2) {
            holder.roleView.setVisibility(View.VISIBLE);
            holder.roleView.setImageResource(R.drawable.circle_master);
        } else {
            holder.roleView.setVisibility(View.INVISIBLE);
        }
        holder.lineView.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleDetailActivity.class);
                intent.putExtra("circle_id", item.getCircleId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                new CircleRepository(context).updateCircle(item.getCircle());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
