/*
 * Shows the user's topics in a vertical section filled by a CircleTopicsLoader that calls back
 * into this view. Each load rebuilds the item views, then reports success or failure to the
 * CircleListCallback set through setListener. A see-more link opens MyCircleTopicsActivity.
 */
package cn.dradaria.neoshare.circle.trend.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.CircleListCallback;
import cn.dradaria.neoshare.circle.CircleTopic;
import cn.dradaria.neoshare.circle.CircleTopicsLoader;
import cn.dradaria.neoshare.circle.MyCircleTopicsActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicItemView;

import java.util.List;

/**
 * "参与的话题"视图容器
 */
public class ParticipateInTopicsLayout extends LinearLayout implements
        CircleTopicsLoader.CircleTopicsListener {
    private LinearLayout topicsContainer;
    private View seeMoreView;
    private CircleTopicsLoader topicsLoader;
    private CircleListCallback refreshListener;
    private int itemWidth = 0;

    public ParticipateInTopicsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ParticipateInTopicsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.circle_my_topics_view, this);
        this.setOrientation(LinearLayout.VERTICAL);
        topicsContainer = (LinearLayout) findViewById(R.id.topics_layout);
        seeMoreView = findViewById(R.id.my_topic_see_more);
        seeMoreView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), MyCircleTopicsActivity.class);
                getContext().startActivity(it);
            }
        });
        // Splits the device width into three equal items after two dimen_24 margins and two
        // dimen_36 gaps. For example, a 1080 px width with values of 72 and 108 px gives (1080 -
        // 144 - 216) / 3 = 240 px; integer division drops any remainder.
        itemWidth = (XApplication.getDeviceWidth() - XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_24) * 2
                - XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36) * 2) / 3;
        topicsLoader = new CircleTopicsLoader(this, true);
    }

    public final void setListener(CircleListCallback listener) {
        this.refreshListener = listener;
    }

    @Override
    public void onTopicsLoaded(int code) {
        if (topicsLoader != null) {
            setVisibility(VISIBLE);
            List<CircleTopic> topics = topicsLoader.getTopics();
            // Old items are removed first, so a repeated load does not append duplicates.
            topicsContainer.removeAllViews();
            if (topics != null && topics.size() != 0) {
                for (int i = 0; i < topics.size(); i++) {
                    CircleTopic td = topics.get(i);
                    CircleTopicItemView topicItem = new CircleTopicItemView(getContext());
                    topicItem.setItemWidth(itemWidth);
                    topicItem.setTopic(i, td);
                    topicsContainer.addView(topicItem.getView());
                }
                // The see-more link appears only when at least 10 topics were returned; an empty
                // or null list hides the whole section instead.
                if (topics.size() < 10) {
                    seeMoreView.setVisibility(View.GONE);
                } else {
                    seeMoreView.setVisibility(View.VISIBLE);
                }
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
        // The listener is told of completion even when topicsLoader is null or the list is empty,
        // and the loader's code is passed through unchanged.
        if (refreshListener != null) {
            refreshListener.onChildRefreshComplete(this, code);
        }
    }

    @Override
    public void onTopicsError(String message, String code) {
        // A failure leaves the current items and visibility as they are and only notifies the
        // listener, without passing on the message or code.
        if (refreshListener != null) {
            refreshListener.onChildRefreshFail(this);
        }
    }


}
