/*
 * Binds one feed post into a card in a RecyclerView: the author's avatar and nickname, a publish
 * time or fixed subtitle, tag labels parsed from a JSON string, text framed by a topic or shown
 * plain, like and comment counts, and recent comments parsed from another JSON string. bindFeed
 * drives the whole bind, and it calls bindLabels and bindComments along the way. Most click
 * handlers it installs first run checkLoginRequired, which opens the login screen and blocks the
 * action when the user is not logged in. The topicItem field is read inside bindFeed, so
 * setTopicItem has to be called before bindFeed for a circle topic to frame the text.
 */
package cn.dradaria.neoshare.credit;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.CircleTopicItem;
import cn.dradaria.neoshare.discovery.contest.ThirdContestActivity;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.feed.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedDisplayer;
import cn.dradaria.neoshare.feed.FeedMoreMenu;
import cn.dradaria.neoshare.feed.task.CommentReplyRequest;
import cn.dradaria.neoshare.feed.task.FeedLikeRequest;
import cn.dradaria.neoshare.feed.view.CardCommentTextView;
import cn.dradaria.neoshare.feed.view.FeedActionPopup;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.LogUtil;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used for inflation, resources and starting activities. checkLoginRequired casts it to
     * Activity, so the holder has to be built with an Activity context.
     */
    Context context;
    /**
     * Stays null until setTopicItem is called. bindFeed uses it as the fallback topic source and
     * passes it on to FeedMoreMenu.
     */
    CircleTopicItem topicItem;

    public RelativeLayout userInfoLayout;
    public ImageView userPhoto;
    public TextView username;
    public TextView publishTime;
    public ImageView moreButton;
    public CustomTextView description;
    public LinearLayout fullTextLayout;
    public FeedDisplayer feedDisplayer;
    public View labelParent;
    public LinewrapLayout labelLayout;
    public View divider;
    public View commentsParent;
    public LinearLayout commentsLayout;

    public View actionsLayout;
    public ImageView favIcon;
    public ImageView commentIcon;
    public TextView favCount;
    public TextView commentCount;
    /**
     * May be null, and then clicks on the card body do nothing.
     */
    OnFeedClickListener feedClickListener;

    /**
     * Looks up every child view once per holder. Label spacing is set here rather than in bindFeed
     * because it is the same for every feed bound to this holder.
     */
    public FeedCardViewHolder(Context context, View v) {
        super(v);
        topicItem = null;
        this.context = context;
        this.userInfoLayout = (RelativeLayout) v.findViewById(R.id.user_info_ll);
        this.userPhoto = (ImageView) v.findViewById(R.id.user_photo_iv);
        this.username = (TextView) v.findViewById(R.id.username_tv);
        this.publishTime = (TextView) v.findViewById(R.id.publish_time_tv);
        this.moreButton = (ImageView) v.findViewById(R.id.iv_more);
        this.description = (CustomTextView) v.findViewById(R.id.description_tv);
        this.fullTextLayout = (LinearLayout) v.findViewById(R.id.full_text_layout);
        this.feedDisplayer = (FeedDisplayer) v.findViewById(R.id.feed_displayer);
        this.labelParent = v.findViewById(R.id.label_parent);
        this.labelLayout = (LinewrapLayout) v.findViewById(R.id.label_ll);
        this.labelLayout.setHorizontalSpacing(context.getResources().getDimensionPixelSize(R.dimen.label_view_horizontal_margin));
        this.labelLayout.setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.margin_36));
        this.divider = v.findViewById(R.id.divider);
        this.commentsParent = v.findViewById(R.id.ll_comments_parent);
        this.commentsLayout = (LinearLayout) v.findViewById(R.id.ll_comments);
        this.actionsLayout = v.findViewById(R.id.ll_actions);
        this.favIcon = (ImageView) v.findViewById(R.id.iv_action_fav);
        this.commentIcon = (ImageView) v.findViewById(R.id.iv_action_comment);
        this.favCount = (TextView) v.findViewById(R.id.tv_count_fav);
        this.commentCount = (TextView) v.findViewById(R.id.tv_count_comment);
    }

    /**
     * Called on each bind, including for recycled holders. For that reason it resets the
     * visibility of the label, divider and comment sections on every call.
     */
    public final void bindFeed(final Feed feed) {
        // 显示用户信息
        View.OnClickListener startProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If login is needed, the login screen opens and the profile is not opened.
                if (!checkLoginRequired()) {
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", feed.getUser().getIdentityValue());
                    intent.setClass(context, ProfileInfoFragmentActivity.class);
                    context.startActivity(intent);
                }
            }
        };
        ((CircleView) userPhoto).setBadgeType(feed.getUser().getBadgeType());
        ImageLoaderHolder.getImageLoader().displayImage(feed.getUser().getAvatarUrl(), userPhoto, CommonUtils.getAvatarOptions(), null);
        userPhoto.setOnClickListener(startProfileListener);
        username.setText(feed.getUser().getNickname());
        username.setOnClickListener(startProfileListener);
        // 显示时间或者推荐副标题
        if (!TextUtils.isEmpty(feed.getCreateTime())) {
            // A rank of 0 shows the formatted creation time. Any other rank shows the fixed
            // subtitle. Nothing is written when the creation time is empty.
            if (feed.getRank() == 0) {
                publishTime.setText(TimeFormatter.format(feed.getCreateTime(), context));
            } else {
                publishTime.setText("推荐");
            }
        }
        // Hidden up front, and made visible again only when at least one tag parses.
        labelParent.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(feed.getTags())) {
            AppLog.info("FeedCardViewHolder", "bindLabelInfo getTags not null" + feed.getTags());
            List<ContestDetail> arrayList = new ArrayList<ContestDetail>();
            if (!TextUtils.isEmpty(feed.getTags())) {
                try {
                    // Tags are a JSON array whose elements are each read as a string and parsed by
                    // ContestDetail.parseJson. If the array itself is malformed, the exception is
                    // caught, the list stays empty and the labels remain hidden.
                    JSONArray array = new JSONArray(feed.getTags());
                    for (int i = 0; i < array.length(); i++) {
                        ContestDetail detail = new ContestDetail();
                        String string = array.getString(i);
                        detail.parseJson(string);
                        arrayList.add(detail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (arrayList.size() > 0) {
                labelParent.setVisibility(View.VISIBLE);
                bindLabels(labelLayout, arrayList);
            }
        }
        // 绑定并显示标题/内容
        new HashMap<>();
        // The lock listener passed here does nothing, so lock changes reported by the displayer
        // are ignored.
        feedDisplayer.bind(feed, true, new PullToRefreshListView.PullLockListener() {
            @Override
            public void onLockChanged(boolean lock) {

            }
        });

        // Picks the topic framing in order. First comes the feed's own topic info, used only if
        // both title and description are non-empty. Next comes topicItem's topic under the same
        // test. Plain text is the last choice. For example, a feed title "A" with an empty
        // description falls through to topicItem.
        String title = feed.getTopicInfo().getTitle();
        String desc = feed.getTopicInfo().getDescription();
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(desc)) {
            // 来自Home-CardList
            AppLog.debug("FeedCardViewHolder", "bindFeedContent: from Home-CardList");
            ContestDetail contestDetail = new ContestDetail();
            contestDetail.setTitle(title);
            contestDetail.setDescription(desc);
            description.setTopicContent(contestDetail, feed.getContent());
        } else if (topicItem != null && !TextUtils.isEmpty(topicItem.getTopic().getTitle()) && !TextUtils.isEmpty(topicItem.getTopic().getDescription())) {
            // 来自Circle-Topic-CardList
            AppLog.debug("FeedCardViewHolder", "bindFeedContent: from Circle-Topic-CardList");
            ContestDetail contestDetail = new ContestDetail();
            contestDetail.setTitle(topicItem.getTopic().getTitle());
            contestDetail.setDescription(topicItem.getTopic().getDescription());
            description.setTopicContent(contestDetail, feed.getContent());
        } else {
            // 无话题,直接显示文字
            AppLog.debug("FeedCardViewHolder", "bindFeedContent: no Topic Info");
            description.setPlainContent(feed.getContent());
        }
        // 处理点赞数量显示
        String likeCount = feed.getLikeCount() != 0 ? feed.getLikeCount() + "" : "";
        favCount.setText(likeCount);
        // 处理评论数量显示
        String commentCnt = feed.getCommentCount() != 0 ? feed.getCommentCount() + "" : "";
        commentCount.setText(commentCnt);
        // 处理点击事件
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.info("FeedCardViewHolder", "bindOperateInfo onClick");
                if (!checkLoginRequired()) {
                    switch (v.getId()) {
                        case R.id.iv_more:
                            UmengEventTracker.DetailMoreEvents.detailMoreFeed();
                            // The menu is anchored to the tapped view and gets the current
                            // activity from AppManager, not this holder's context.
                            new FeedMoreMenu(AppManager.getInstance().getCurrentActivity(), feed, 0, topicItem).show(v);
                            break;
                        case R.id.iv_action_fav:
                        case R.id.tv_count_fav:
                            Statistics.feedLike.onEvent();
                            toggleFavorite(feed);
                            break;
                        case R.id.iv_action_comment:
                        case R.id.tv_count_comment:
                            // The popup needs the window's content root from the current activity.
                            // If that root is not found, nothing is shown.
                            final Activity activity = AppManager.getInstance().getCurrentActivity();
                            Statistics.onCommentClick();
                            View activityRootView = activity.getWindow().findViewById(
                                    android.R.id.content);
                            if (activityRootView != null) {
                                FeedActionPopup p = new FeedActionPopup(activity, activityRootView,
                                        feed);
                                p.prepare();
                                p.show();
                            }
                            break;
                        case R.id.user_info_ll:
                        case R.id.label_parent:
                        case R.id.description_tv:
                        case R.id.full_text_layout:
                        case R.id.divider:
                        case R.id.ll_actions:
                            // Taps on the body areas are forwarded to feedClickListener, which
                            // decides what opening the feed means.
                            if (!checkLoginRequired()) {
                                if (feedClickListener != null) {
                                    feedClickListener.onFeedClick(feed);
                                }
                            }
                            break;
                    }
                }
            }
        };
        // The icon shows the pinned state as it is at bind time.
        favIcon.setImageResource(feed.isPinned() ? R.drawable.ic_card_fav_active : R.drawable.ic_card_fav);
        description.setOnClickListener(clickListener);
        fullTextLayout.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        favIcon.setOnClickListener(clickListener);
        favCount.setOnClickListener(clickListener);
        commentIcon.setOnClickListener(clickListener);
        commentCount.setOnClickListener(clickListener);
        userInfoLayout.setOnClickListener(clickListener);
        actionsLayout.setOnClickListener(clickListener);
        labelParent.setOnClickListener(clickListener);
        divider.setOnClickListener(clickListener);

        // Has to run after the labels are bound, because bindComments decides the divider's
        // visibility from labelParent's visibility.
        bindComments(feed, this);
    }

    /**
     * Must be called before bindFeed to take effect on that bind.
     */
    public final void setTopicItem(CircleTopicItem topicItem) {
        this.topicItem = topicItem;
    }


    /**
     * Clears the container and inflates one label view per tag, so rebinding does not stack up old
     * labels.
     */
    private void bindLabels(LinewrapLayout laParent, List<ContestDetail> tags) {
        laParent.removeAllViews();
        laParent.setVisibility(View.VISIBLE);
        for (int i = 0; i < tags.size(); i++) {
            final ContestDetail contest = tags.get(i);
            View view = LayoutInflater.from(context).inflate(R.layout.feeddetail_label_item, null);
            TextView label = (TextView) view.findViewById(R.id.label);
            int margin60 = context.getResources().getDimensionPixelSize(R.dimen.margin_60);
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int labelMargin = context.getResources().getDimensionPixelSize(R.dimen.label_view_horizontal_margin);
            // Caps each label at half the width left after the side margins and one gap. For
            // example, a screen 1080 px wide with margin60 = 60 and labelMargin = 20 gives (1080 -
            // 120 - 20) / 2 = 470 px.
            label.setMaxWidth((screenWidth - margin60 * 2 - labelMargin) / 2);
            label.setText(contest.getName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengEventTracker.LabelEvents.openLabelDetail();
                    if (!checkLoginRequired()) {
                        // A type of "external_activity" opens ThirdContestActivity with the name,
                        // status and id. Otherwise the tag opens as an activity when isActivity is
                        // true, or as a label page in any other case.
                        if (contest.getType() != null && contest.getType().equals("external_activity")) {
                            Intent intent = new Intent();
                            intent.setClass(context, ThirdContestActivity.class);
                            intent.putExtra("action_name", contest.getName());
                            intent.putExtra("action_status", contest.getStatus());
                            intent.putExtra("action_id", contest.getId());
                            context.startActivity(intent);
                        } else if (contest.isActivity()) {
                            contest.openActivity((Context) context);
                        } else {
                            contest.openLabel(context);
                        }
                    }
                }
            });
            laParent.addView(view);
        }
    }

    /**
     * Returns true, after launching the login screen, when login is needed. Callers carry on only
     * when it returns false.
     */
    final boolean checkLoginRequired() {
        boolean flag = LoginHelper.needLogin(context);
        if (flag) {
            CommonUtils.startLogin((Activity) context);
        }
        return flag;
    }

    public final void setOnFeedClickListener(OnFeedClickListener feedClickListener) {
        this.feedClickListener = feedClickListener;
    }

    /**
     * A null feed shows the sending-message toast, and no network shows the network-error toast.
     * Otherwise the pinned flag is flipped locally before the like request is sent.
     */
    final synchronized void toggleFavorite(Feed feed) {
        if (feed == null) {
            ToastUtil.show(R.string.sending_msg);
        } else if (!NetworkUtils.isConnected()) {
            ToastUtil.show(R.string.network_error);
        } else {
            feed.setPinned(!feed.isPinned());
            new FeedLikeRequest(context, feed).send();
        }
    }

    /**
     * bindFeed passes this holder as the holder argument.
     */
    private void bindComments(Feed feed, FeedCardViewHolder holder) {
        LogUtil.debug("FeedCardViewHolder", "getRecentComments: " + feed.getLocationName());
        List<Comment> comments = parseComments(feed.getLocationName());
        // With no comments, the divider and comment section are hidden and any old rows are
        // cleared, so a recycled card shows none.
        if (comments == null || comments.isEmpty()) {
            holder.divider.setVisibility(View.GONE);
            holder.commentsLayout.removeAllViews();
            holder.commentsParent.setVisibility(View.GONE);
            return;
        }
        // The divider is shown only when both the labels and the comments are visible.
        if (holder.labelParent.getVisibility() == View.VISIBLE) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // Old rows are removed before the new ones are added, so rebinding a recycled holder does
        // not duplicate comments.
        holder.commentsLayout.removeAllViews();
        holder.commentsParent.setVisibility(View.VISIBLE);
        for (Comment comment : comments) {
            AppLog.debug("kexin", comment.toString());
            addOneComment(feed, comment, holder.commentsLayout);
        }
    }
    /**
     * Parses a JSON array of comment objects. Empty input returns an empty list, never null. If an
     * exception occurs part way through, the comments parsed before it are kept. Fields are read
     * with optString/optInt, so a missing key does not throw, and sending_state defaults to 0. The
     * comment content passes through StringUtils.decode.
     */
    private static List<Comment> parseComments(String commentsInfo) {
        List<Comment> comments = new ArrayList<>();
        if (!TextUtils.isEmpty(commentsInfo)) {
            try {
                JSONArray array = new JSONArray(commentsInfo);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Comment comment = new Comment();
                    comment.setId(object.optString("id"));
                    comment.setUserName(object.optString("user_name"));
                    comment.setUserNickname(object.optString("user_nickname"));
                    comment.setContent(StringUtils.decode(object.optString("comment_content")));
                    comment.setOriginUrls(object.optString("origin_urls"));
                    comment.setThumbUrls(object.optString("thumb_urls"));
                    comment.setUserId(object.optString("user_id"));
                    comment.setCreateTime(object.optString("comment_createtime"));
                    comment.setReplyUserName(object.optString("reply_user_name"));
                    comment.setSendingState(object.optInt("sending_state", 0));
                    comments.add(comment);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return comments;
    }

    /**
     * Inflates a new row for each comment and appends it to parent.
     */
    private void addOneComment(final Feed feed, final Comment comment, LinearLayout parent) {
        AppLog.debug("kexin", comment.toString());
        View commentView = LayoutInflater.from(context).inflate(R.layout.layout_card_comment_item, null);
        CardCommentTextView replyText = (CardCommentTextView) commentView.findViewById(R.id.comment_content);
        ImageView commentFailed = (ImageView) commentView.findViewById(R.id.comment_failed);
        replyText.setComment(comment);
        // The comment is stored as the view's tag, and the click handler reads it back from the
        // view.
        replyText.setTag(comment);
        replyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = AppManager.getInstance().getCurrentActivity();
                Comment tag = (Comment) v.getTag();
                if (LoginHelper.needLogin(activity)) {
                    CommonUtils.startLogin(activity);
                } else if (tag.getSendingState() == 0 && !LoginHelper.getUserName((Context) activity).equals(tag.getUserName())) {
                    View activityRootView = activity.getWindow().findViewById(android.R.id.content);
                    if (activityRootView != null) {
                        FeedActionPopup p = new FeedActionPopup(activity, activityRootView, feed, tag);
                        p.prepare();
                        p.show();
                    }
                }
            }
        });
        // Only sending state 2 shows the failed icon. Tapping that icon resends the comment
        // through CommentReplyRequest using its send content, create time and user id.
        if (comment.getSendingState() == 2) {
            commentFailed.setVisibility(View.VISIBLE);
            commentFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentReplyRequest replyRequest = new CommentReplyRequest(context);
                    replyRequest.resend(feed, comment.getSendContent(), comment.getCreateTime(), comment.getUserId());
                }
            });
        } else {
            commentFailed.setVisibility(View.GONE);
            commentFailed.setOnClickListener(null);
        }
        parent.addView(commentView);
    }

    /**
     * Implemented by the screen that hosts the cards. It receives taps on the card body areas.
     */
    public interface OnFeedClickListener {
        void onFeedClick(Feed feed);
    }

}
