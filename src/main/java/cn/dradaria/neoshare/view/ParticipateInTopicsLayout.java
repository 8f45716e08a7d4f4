/*
 * Shows topics from a CircleTopicsLoader as CircleTopicItemView items, with a see-more link to
 * MyCircleTopicsActivity. initViews creates the loader with this view as its listener. refresh
 * calls load on it, and the loader answers through onTopicsLoaded or onTopicsLoadFailed. Both
 * callbacks forward the outcome to the CircleListCallback.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.CircleListCallback;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.CircleTopicsLoader;
import cn.dradaria.neoshare.circle.MyCircleTopicsActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicItemView;

import java.util.List;

public class ParticipateInTopicsLayout extends LinearLayout implements
        CircleTopicsLoader.CircleTopicsListener {

    private LinearLayout topicsLayout;
    private View seeMoreView;
    private CircleTopicsLoader topicLoader;

    /**
     * Pixel width given to each topic item; it is computed once in initViews.
     */
    private int itemWidth;

    private CircleListCallback listener;

    public final void setListener(CircleListCallback listener) {
        this.listener = listener;
    }

    public final boolean isEmpty() {
        return topicsLayout == null || topicsLayout.getChildCount() == 0;
    }

    /**
     * Starts a load. Every constructor creates the loader through initViews, and results arrive
     * through the two callbacks below.
     */
    public final void refresh() {
        if (topicLoader != null) {
            topicLoader.load();
        }
    }

    public ParticipateInTopicsLayout(Context context) {
        super(context);
        initViews();
    }

    public ParticipateInTopicsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ParticipateInTopicsLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.circle_my_topics_view, this);
        setOrientation(VERTICAL);
        topicsLayout = (LinearLayout) findViewById(R.id.topics_layout);
        seeMoreView = findViewById(R.id.my_topic_see_more);
        seeMoreView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),
                        MyCircleTopicsActivity.class);
                getContext().startActivity(intent);
            }
        });
        // One third of the device width left after subtracting two dimen_24 and two dimen_36
        // spacings. With width 1080, dimen_24 of 24px and dimen_36 of 36px, this gives (1080 - 48
        // - 72) / 3 = 320. Integer division drops any remainder.
        itemWidth = (XApplication.getDeviceWidth() - XApplication
                .getXResource()
                .getDimensionPixelSize(R.dimen.dimen_24) * 2 - 2 * XApplication
                .getXResource().getDimensionPixelSize(R.dimen.dimen_36)) / 3;
        // Passing this registers the view for the loader's callbacks.
        topicLoader = new CircleTopicsLoader(this, true);
    }

    @Override
    public void onTopicsLoaded(int itemCount) {
        if (topicLoader != null) {
            setVisibility(VISIBLE);
            List<CircleTopic> topics = topicLoader.getTopics();
            topicsLayout.removeAllViews();
            // A null or empty topic list hides the whole view, overriding the VISIBLE set just
            // above.
            if (topics == null || topics.size() == 0) {
                setVisibility(GONE);
            } else {
                for (int i = 0; i < topics.size(); i++) {
                    final CircleTopic topic = topics.get(i);
                    CircleTopicItemView topicViewBuilder = new CircleTopicItemView(
                            getContext());
                    topicViewBuilder.setItemWidth(itemWidth);
                    // Each item is bound with its index as well as its topic.
                    topicViewBuilder.bind(i, topic);
                    View topicView = topicViewBuilder.getView();
                    topicsLayout.addView(topicView);
                }
                // The see-more link appears at 10 or more topics; 9 hides it.
                if (topics.size() < 10) {
                    seeMoreView.setVisibility(View.GONE);
                } else {
                    seeMoreView.setVisibility(View.VISIBLE);
                }
                setVisibility(VISIBLE);
            }
        }
        if (listener != null) {
            listener.onLoaded(this, itemCount);
        }
    }

    @Override
    public void onTopicsLoadFailed(String code, String message) {
        if (listener != null) {
            listener.onLoadFailed(this);
        }
    }

}
