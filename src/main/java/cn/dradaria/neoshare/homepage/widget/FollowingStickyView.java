/*
 * Renders the author row of a feed card: the avatar with its level, the nickname, the publish time
 * or a recommendation label, a more button and a follow button. Clicks on those parts are reported
 * to a FeedActionListener together with the bound feed and its position. bindFeed must be called
 * before clicks matter, because it both fills the views and attaches this view as their click
 * listener. Until setTitleClickListener sets a listener, clicks do nothing.
 */
package cn.dradaria.neoshare.homepage.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.widget.AvatarView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FollowingStickyView extends RelativeLayout implements View.OnClickListener {
    private Feed feed;
    /**
     * The index passed back to the listener. The sticky decoration supplies the data-list index,
     * which excludes header rows.
     */
    private int position;
    private FeedActionListener titleClickListener;

    private View occupyView;
    private AvatarView userPhoto;
    private TextView usernameView;
    private TextView publishTimeView;
    private ImageView moreButton;
    private View followButton;


    public FollowingStickyView(Context context) {
        super(context);
        // In the layout preview the children are never looked up, so the view fields stay null
        // there.
        if(!isInEditMode()) {
            initViews();
        }
    }

    public FollowingStickyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            initViews();
        }
    }

    public FollowingStickyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(!isInEditMode()) {
            initViews();
        }
    }

    @TargetApi(21)
    public FollowingStickyView(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if(!isInEditMode()) {
            initViews();
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_sticky_following, this);

        // Opaque white hides the list underneath wherever this header is drawn over it.
        setBackgroundColor(Color.parseColor("#ffffffff"));

        occupyView = findViewById(R.id.view_occupy);
        userPhoto = (AvatarView) findViewById(R.id.user_photo_iv);
        usernameView = (TextView) findViewById(R.id.username_tv);
        publishTimeView = (TextView) findViewById(R.id.publish_time_tv);
        moreButton = (ImageView) findViewById(R.id.iv_more);
        followButton = findViewById(R.id.iv_follow);
    }

    public void setTitleClickListener(FeedActionListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    public void bindFeed(Feed feed, int position) {
        this.feed = feed;
        this.position = position;
        // Both feed and its user must be non-null, because they are dereferenced without checks.
        userPhoto.setLevel(feed.getUser().getLevel());
        ImageLoader.INSTANCE.displayImage(getContext(), userPhoto, feed.getUser().getAvatarUrl(),
                ImageOptions.avatarOptions(), null);

        usernameView.setText(feed.getUser().getNickName());
        // With an empty publish time, neither the time text nor the follow button is changed, so
        // both keep what an earlier bind set.
        if(!TextUtils.isEmpty(feed.getPublishTime())) {
            // Source type 1 shows the recommendation label in place of the time. Its follow button
            // appears only when the follow status string is "0". Other source types show the
            // formatted time and always hide the button.
            if(feed.getSourceType() == 1) {
                if("0".equals(feed.getUser().getFollowStatus())) {
                    followButton.setVisibility(VISIBLE);
                } else {
                    followButton.setVisibility(GONE);
                }
                publishTimeView.setText(getContext().getString(R.string.recommend_post));
            } else {
                publishTimeView.setText(DateUtils2.formatPublishTimeText(feed.getPublishTime(), getContext()));
                followButton.setVisibility(GONE);
            }
        }

        // Listeners are attached here rather than in initViews, so no part reacts to clicks before
        // the first bind. Attaching them again on a later bind replaces them with the same
        // listener.
        occupyView.setOnClickListener(this);
        userPhoto.setOnClickListener(this);
        usernameView.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, FollowingStickyView.class);
        // Without a listener every click is ignored. The avatar and the name both lead to
        // onProfileClick.
        if (titleClickListener != null) {
            switch (v.getId()) {
                case R.id.user_photo_iv:
                case R.id.username_tv:
                    titleClickListener.onProfileClick(feed, position);
                    break;
                case R.id.iv_more:
                    titleClickListener.onMoreClick(feed, position);
                    break;
                case R.id.view_occupy:
                    titleClickListener.onOccupyClick(feed, position);
                    break;
                case R.id.iv_follow:
                    // A follow on a recommended post is tracked with the feed id and the author's
                    // id before the listener is told.
                    if(feed != null && feed.getSourceType() == 1) {
                        ReYunTracker.trackFollowingRecommendAuthorFollow(getContext(), feed.getFeedId(),
                                feed.getUser().getUserId());
                    }
                    titleClickListener.onFollowClick(feed, position);
                    break;
            }
        }
    }

    public interface FeedActionListener {
        void onProfileClick(Feed feed, int index);

        void onOccupyClick(Feed feed, int index);

        void onFollowClick(Feed feed, int index);

        void onItemClick(Feed feed, int index);

        void onMoreClick(Feed feed, int index);
    }
}
