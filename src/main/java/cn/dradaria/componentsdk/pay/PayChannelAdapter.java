package cn.dradaria.componentsdk.pay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the pay screen: one per way to pay, with its icon, title, subtitle and a mark on the
 * chosen one.
 */
class PayChannelAdapter extends BaseAdapter {

    private final Context context;
    private final List<PayChannel> channels;
    private int selectedPosition;

    PayChannelAdapter(Context context, List<PayChannel> channels) {
        this.context = context;
        this.channels = channels;
    }

    void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public PayChannel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 24, 24, 24);
            holder = new PayViewHolder();
            holder.iconView = new ImageView(context);
            row.addView(holder.iconView, new LinearLayout.LayoutParams(64, 64));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(24, 0, 24, 0);
            holder.titleView = new TextView(context);
            holder.titleView.setTextColor(Color.BLACK);
            holder.subtitleView = new TextView(context);
            holder.subtitleView.setTextColor(Color.DKGRAY);
            texts.addView(holder.titleView);
            texts.addView(holder.subtitleView);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            holder.checkView = new ImageView(context);
            row.addView(holder.checkView, new LinearLayout.LayoutParams(40, 40));
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (PayViewHolder) convertView.getTag();
        }
        PayChannel channel = channels.get(position);
        holder.iconView.setImageDrawable(new ColorDrawable(channel.iconColor));
        holder.titleView.setText(channel.title);
        holder.subtitleView.setText(channel.subtitle);
        holder.checkView.setImageDrawable(new ColorDrawable(
                position == selectedPosition ? Color.rgb(0xE6, 0x3B, 0x2E) : Color.LTGRAY));
        return convertView;
    }
}
