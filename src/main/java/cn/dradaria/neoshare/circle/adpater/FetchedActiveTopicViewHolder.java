/*
 * Holds the views of one fetched-topic card, each found once by id so that binding does not search
 * the layout again.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

class FetchedActiveTopicViewHolder extends RecyclerView.ViewHolder {
    FrameLayout coverLayout;
    ImageView coverImage;
    TextView topicNameView;
    TextView eventTimeView;
    TextView activeStateView;
    TextView activeTypeView;
    TextView organizerView;
    TextView awardDescView;


    /**
     * Each view is cast to the type the adapter uses it as; if the layout's view with that id has
     * another type, construction throws ClassCastException.
     */
    public FetchedActiveTopicViewHolder(View itemView) {
        super(itemView);
        coverLayout = (FrameLayout) itemView.findViewById(R.id.fl_cover_root);
        coverImage = (ImageView) itemView.findViewById(R.id.tv_cover);
        topicNameView = (TextView) itemView.findViewById(R.id.tv_topic_name);
        eventTimeView = (TextView) itemView.findViewById(R.id.tv_event_time);
        activeStateView = (TextView) itemView.findViewById(R.id.tv_active_state);
        activeTypeView = (TextView) itemView.findViewById(R.id.tv_active_type);
        organizerView = (TextView) itemView.findViewById(R.id.tv_organizer_circle);
        awardDescView = (TextView) itemView.findViewById(R.id.tv_short_award_desc);

    }
}
