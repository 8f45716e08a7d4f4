/*
 * Looks up the cover, icon, title and subtitle views of a selected card once; the cover and text
 * views share their ids with the ad card layout, and the extra icon comes from iv_ic.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

/**
 * 关注页选题列表数据展示
 */
public class FollowingCardSelectedViewHolder extends RecyclerView.ViewHolder {
    public ImageView cover, icon;
    public TextView title, subTitle;

    public FollowingCardSelectedViewHolder(View view) {
        super(view);
        cover = (ImageView) view.findViewById(R.id.iv_card_ad_cover);
        icon =(ImageView)view.findViewById(R.id.iv_ic);
        title = (TextView) view.findViewById(R.id.tv_card_ad_title);
        subTitle = (TextView) view.findViewById(R.id.tv_card_ad_sub_title);
    }
}
