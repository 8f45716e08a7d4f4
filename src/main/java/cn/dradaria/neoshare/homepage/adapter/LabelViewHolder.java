/*
 * Holds the views of one label row. Each view is looked up once by id in the constructor, so
 * binding code can read them directly as package-private fields.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

public class LabelViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView subscribeCountView;
    TextView postsCountView;
    TextView subscribeView;
    ImageView subscribeStatusView;
    LinearLayout postParent;
    LinearLayout labelParent;

    /**
     * Each lookup is cast to its widget class; a missing id leaves that field null, and a wrong
     * widget type throws ClassCastException.
     */
    public LabelViewHolder(View view) {
        super(view);
        labelParent = (LinearLayout) view.findViewById(R.id.label_parent);
        nameView = (TextView) view.findViewById(R.id.label_name);
        subscribeCountView = (TextView) view.findViewById(R.id.subscribe_count);
        postsCountView = (TextView) view.findViewById(R.id.posts_count);
        subscribeView = (TextView) view.findViewById(R.id.subscribe);
        subscribeStatusView = (ImageView) view.findViewById(R.id.subscribe_status);
        postParent = (LinearLayout) view.findViewById(R.id.post_parent);
    }
}
