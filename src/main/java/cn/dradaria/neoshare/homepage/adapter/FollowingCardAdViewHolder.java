/*
 * Looks up the cover image, title and subtitle views of an ad card row once when the holder is
 * built, so binding code fills them without searching again.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

/**
 * 关注页选题广告类型列表数据展示
 */
public class FollowingCardAdViewHolder extends RecyclerView.ViewHolder {
    public ImageView cover;
    public TextView title, subTitle;

    public FollowingCardAdViewHolder(View view) {
        super(view);
        cover = (ImageView) view.findViewById(R.id.iv_card_ad_cover);
        title = (TextView) view.findViewById(R.id.tv_card_ad_title);
        subTitle = (TextView) view.findViewById(R.id.tv_card_ad_sub_title);
    }
}
