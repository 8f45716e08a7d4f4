/*
 * Feeds a sticky-header list in which each feed gets a header row and a card row, and routes their
 * clicks. The header row shows avatar, nickname, time or a fixed label and a follow button. The
 * card row shows tag labels, media, description, like and comment counts and inline comments.
 * getHeaderId maps each non-header, non-footer position to a feed index; bindHeaderViewHolder
 * reaches the same index by subtracting getHeaderSize. playingPosition is written by the
 * FeedDisplayer lock callback and read by the pull-to-refresh list through
 * PlayingPositionProvider. Most taps check the login state first, then open a profile, the detail
 * screen or a popup, or send a follow or like request.
 */
package cn.dradaria.neoshare.feed.follow;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.CircleTopicItem;
import cn.dradaria.neoshare.discovery.contest.ThirdContestActivity;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.feed.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.feed.FeedDisplayer;
import cn.dradaria.neoshare.feed.FeedMoreMenu;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.request.CommentReplyRequest;
import cn.dradaria.neoshare.feed.request.FeedLikeRequest;
import cn.dradaria.neoshare.feed.view.CardCommentTextView;
import cn.dradaria.neoshare.feed.view.FeedActionPopup;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.net.api.user.FollowRequest;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.StickyHeadersAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StickyHeadersAdapter to supply the per-feed header rows and PlayingPositionProvider
 * to report which card currently holds the playback lock.
 */
public class FollowingListAdapter extends FollowingBaseAdapter implements PullToRefreshListView.PlayingPositionProvider,
        StickyHeadersAdapter {
    /**
     * Section index of the card whose displayer holds the pull lock, or -1 when none does; only
     * the lock callback in bindCardViewHolder and setPlayingPosition change it.
     */
    private int playingPosition = -1;
    /**
     * Fallback topic for card descriptions, used only when the feed's own topic lacks a title or
     * content; while it is null, such cards show the plain description.
     */
    private CircleTopicItem circleTopic = null;

    /**
     * One shared listener for the header's avatar, nickname and more icon. It finds its feed
     * through the view tag set by HeaderViewHolder.setFeedTags, so views without that tag do
     * nothing.
     */
    private View.OnClickListener feedClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            final Feed feed = (Feed) v.getTag();
            if (feed == null) {
                return;
            }

            switch (v.getId()) {
            case R.id.iv_more:
                UmengEventTracker.DetailMoreEvents.detailMoreFeed();
                FeedMoreMenu menu = new FeedMoreMenu(AppManager.getInstance()
                        .getCurrentActivity(), feed);
                // The current activity may not be an AbstractActivity; the failed cast is caught
                // and the menu is simply not shown. The isActivityActive check keeps the menu from
                // opening over an inactive screen.
                try {
                    AbstractActivity activity = (AbstractActivity) AppManager
                            .getInstance().getCurrentActivity();
                    if (activity.isActivityActive()) {
                        menu.show(v);
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.username_tv:
            case R.id.user_photo_iv:
                // Opening a profile requires login; if it is needed, the login screen is shown and
                // the click stops here.
                if (showLoginIfNeeded()) {
                    return;
                }
                Intent intent = new Intent();
                // The profile screen is addressed by identity type 0 with the feed author's user
                // id as the value.
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value",
                        feed.getUser().getUserId());
                intent.setClass(context,
                        ProfileInfoFragmentActivity.class);
                context.startActivity(intent);
                break;
            }
        }
    };

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the header view itself.
     */
    @Override
    public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View header = inflater.inflate(R.layout.item_header_sticky,
                parent, false);
        return new HeaderViewHolder(header);
    }

    @Override
    public final void bindHeaderViewHolder(RecyclerView.ViewHolder holder,
            final int position) {
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        AppLog.debug("FollowingListAdapter",
                "position is: " + position + "HeadSize is: " + getHeaderSize()
                        + "FeedList.size = " + feedList.size());
        AppLog.debug("FollowingListAdapter", "getItemcount = " + getItemCount());
        // Subtracting the header count turns the adapter position into a feed index. With no feed
        // there, nothing is bound and the recycled views keep their old content.
        final Feed feed = getFeed(position - getHeaderSize());
        if (feed == null) {
            return;
        }
        // user icon
        viewHolder.avatarView.setBadgeType(feed.getUser().getBadgeType());
        ImageLoaderHolder.getImageLoader().displayImage(feed.getUser().getAvatarUrl(),
                viewHolder.avatarView, CommonUtils.getAvatarDisplayOptions(),
                null);
        // user nick name
        viewHolder.usernameView.setText(feed.getUser().getNickname());

        // follow date
        if (!TextUtils.isEmpty(feed.getCreateTime())) {
            // Feed type 1 is a recommended feed: it shows a fixed label instead of a time, and the
            // follow button appears only while the author's follow state is "0". Other feeds
            // always hide the button.
            if (feed.getFeedType() == 1) {
                // follow
                if ("0".equals(feed.getUser().getFollowState())) {
                    viewHolder.followView.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.followView.setVisibility(View.GONE);
                }
                viewHolder.publishTimeView.setText("推荐");
            } else {
                viewHolder.publishTimeView.setText(TimeFormatter.format(
                        feed.getCreateTime(), this.context));
                viewHolder.followView.setVisibility(View.GONE);
            }
        }
        // Must run before any click, since every header listener reads the feed back from its
        // view's tag.
        viewHolder.setFeedTags(feed);
        // Opens the detail screen for this feed. The swipe bundle is built from all loaded feed
        // ids, and the last id is parsed as an int, so it must be numeric text. For ids
        // ["12","57"], 57 is passed. The swap index is the feed's index without headers.
        viewHolder.occupyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String feedId = feed.getFeedId();
                Intent intent = new Intent();
                // NEW_TASK lets startActivity work even when the context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context,
                        FeedDetailActivity.class);
                intent.putExtra("feed_id", "" + feedId);
                List<String> feedids = getFeedIds();
                if (feedids != null && feedids.size() > 0) {
                    Bundle bundle = FeedBundleFactory.createSwipeBundle(
                            feedids,
                            Integer.valueOf(feedids.get(feedids.size() - 1))
                                    .intValue());
                    intent.putExtra("swipe", bundle);
                    intent.putExtra("type",
                            bundle.getInt("type", 0));
                    intent.putExtra("feed_detail_swap_index",
                            position - getHeaderSize());
                }
                context.startActivity(intent);
            }
        });
        // Checks the network before the login state, so an offline tap only shows a toast.
        viewHolder.followView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                AppLog.debug("FollowingListAdapter", "onClick follow");// if
                                                                   // there
                                                                   // is
                                                                   // no
                                                                   // netwrok
                if (!CommonUtils.isNetworkAvailable(context)) {
                    ToastUtil.show(getContext().getResources()
                            .getString(R.string.detail_network_error));
                    return;
                }
                // if not login
                if (LoginHelper.needLogin(context)) {
                    CommonUtils.showLogin((Activity) context);
                    return;
                }
                UmengEventTracker.FollowRecommendEvents.clickFollow();
                // The feed comes from the tag setFeedTags placed on followView.
                final Feed tag = (Feed) v.getTag();
                AppLog.debug("FollowingListAdapter",
                        "feedId: " + tag.getFeedId());
                // The follow state is set to "1" before the request is sent. onFail only logs, so
                // after a failure the local state stays "1".
                tag.getUser().setFollowState("1");
                FollowRequest req = new FollowRequest(tag.getUser().getUserId(),
                        context);

                req.send(new ResultCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // The response is taken as a User. A null response skips the update, the
                        // toast and the database write.
                        User res = (User) response;
                        AppLog.debug("FollowingListAdapter",
                                "onAnimationEnd onSuccess");
                        if (res != null) {
                            AppLog.debug("FollowingListAdapter",
                                    "response not null");
                            updateUser(res);
                            ToastUtil.show(R.string.follow_success);
                            // Stores the follow state returned by the server, not the locally set
                            // "1", for the author's user id.
                            UserDao
                                    .updateFollowState(context,
                                            tag.getUser().getUserId(),
                                            res.getFollowState());
                        }
                    }

                    @Override
                    public void onFail(NetworkException error) {
                        AppLog.debug("FollowingListAdapter",
                                "onAnimationEnd onFail");
                    }
                });
            }
        });
        // click the icon to the personal info page
        viewHolder.avatarView.setOnClickListener(feedClickListener);
        viewHolder.usernameView
                .setOnClickListener(feedClickListener);
        // set more icon click listener
        viewHolder.moreView.setOnClickListener(feedClickListener);

    }

    /**
     * Binds to whatever activity is current at construction and stores the header, footer and
     * empty views on the base class fields before setMode and init run.
     */
    public FollowingListAdapter(View headerView, View footerView,
            View emptyView) {
        super(AppManager.getInstance().getCurrentActivity());
        this.headerView = headerView;
        this.footerView = footerView;
        this.emptyView = emptyView;
        setMode(3);
        init();
    }

    /**
     * The inflater comes from the application context rather than from the parent, so card layouts
     * inflate with the application's theme.
     */
    @Override
    public final RecyclerView.ViewHolder createCardViewHolder(ViewGroup parent,
            int viewType) {
        LayoutInflater inflater = LayoutInflater.from(XApplication
                .getContext());
        View cardView = inflater.inflate(R.layout.item_following_card,
                parent, false);
        FollowingCardViewHolder vh = new FollowingCardViewHolder(
                cardView);
        return vh;
    }

    /**
     * Runs the base binding first, then loads the feed by section index, which matches the
     * header's feed index.
     */
    @Override
    public final void bindCardViewHolder(RecyclerView.ViewHolder holder,
            final int position, final int section) {
        super.bindCardViewHolder(holder, position, section);

        final Feed feed = getFeed(section);
        FollowingCardViewHolder viewHolder = (FollowingCardViewHolder) holder;
        // Hidden by default because holders are recycled; it is shown again only when at least one
        // label parses.
        viewHolder.labelParent.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(feed.getTags())) {
            DebugLog.info("FollowingListAdapter",
                    "bindLableInfo getTags not null" + feed.getTags());
            List<ContestDetail> labels = new ArrayList<ContestDetail>();
            if (!TextUtils.isEmpty(feed.getTags())) {
                // Each array element is read as a string and parsed into a ContestDetail. A
                // JSONException stops the loop but keeps the labels already added; tags ["a","b"]
                // yield two labels.
                try {
                    JSONArray tagsArray = new JSONArray(feed.getTags());
                    for (int i = 0; i < tagsArray.length(); i++) {
                        ContestDetail label = new ContestDetail();
                        label.parse(tagsArray.getString(i));
                        labels.add(label);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (labels.size() > 0) {
                viewHolder.labelParent.setVisibility(View.VISIBLE);
                addLabels(viewHolder.labelsLayout, labels);
            }
        }

        final FeedDisplayer displayer = viewHolder.feedDisplayer;
        final HashMap<String, Object> data = new HashMap<String, Object>();
        // Lock true marks this section as playing. Unlock clears the mark only if this section
        // still holds it, so if section 3 is playing and section 5 unlocks, playingPosition stays
        // 3.
        displayer.display(feed, true, new PullToRefreshListView.PullLockListener() {

            @Override
            public void onLockChanged(boolean isLock) {
                DebugLog.debug("FollowingListAdapter", "position: " + section
                        + " isPlaying: " + isLock);
                if (isLock) {
                    setPlayingPosition(section);
                } else {
                    if (getPlayingPosition() == section) {
                        setPlayingPosition(-1);
                    }
                }
            }
        });
        // set tite or circle subject
        String topicTitle = feed.getTopic().getTitle();
        String topicContent = feed.getTopic().getContent();
        if (!TextUtils.isEmpty(topicTitle) && !TextUtils.isEmpty(topicContent)) {
            // set title
            ContestDetail title = new ContestDetail();
            title.setTitle(topicTitle);
            title.setContent(topicContent);
            viewHolder.descriptionView.setDescription(title,
                    feed.getDescription());
        } else if (circleTopic == null
                || TextUtils.isEmpty(circleTopic.getTopic().getTitle())
                || TextUtils.isEmpty(circleTopic.getTopic().getContent())) {
            DebugLog.debug("feedContent", feed.getFeedId() + "no subject");
            viewHolder.descriptionView.setDescription(feed.getDescription());

        } else {
            ContestDetail title = new ContestDetail();
            title.setTitle(circleTopic.getTopic().getTitle());
            title.setContent(circleTopic.getTopic().getContent());
            viewHolder.descriptionView.setDescription(title,
                    feed.getDescription());
        }
        // Zero counts show empty text rather than "0".
        String likeStr = "";
        if (feed.getLikeCount() != 0) {
            likeStr = "" + feed.getLikeCount();
        }
        viewHolder.favCountView.setText(likeStr);
        String commentStr = "";
        if (feed.getCommentCount() != 0) {
            commentStr = "" + feed.getCommentCount();
        }
        viewHolder.commentCountView.setText(commentStr);
        // One listener serves every action view of the card and dispatches on view id; login is
        // checked before any branch.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DebugLog.info("FollowingListAdapter", "bindOperateInfo onClick");
                if (showLoginIfNeeded()) {
                    return;
                }
                switch (v.getId()) {
                case R.id.iv_action_fav:
                case R.id.tv_count_fav:
                    // Feed type 1 (recommended) logs a different analytics event from followed
                    // feeds, in both the like and the comment branches.
                    if (1 == feed.getFeedType()) {
                        UmengEventTracker.FollowRecommendEvents.clickPraise();
                    } else {
                        UmengEventTracker.FollowEvents.favorite();
                    }
                    // Toggles the like state and sends the like request.
                    indexOfFeed(feed);
                    break;
                case R.id.iv_action_comment:
                case R.id.tv_count_comment:
                    Activity activity = AppManager.getInstance().getCurrentActivity();
                    if (1 == feed.getFeedType()) {
                        UmengEventTracker.FollowRecommendEvents.clickComment();
                    } else {
                        Statistics.clickFollowingComment();
                    }
                    // No popup is shown when there is no current activity or it is finishing; the
                    // analytics event above has already been logged.
                    if (activity == null || activity.isFinishing()) {
                        break;
                    }
                    // The activity's content view is the anchor for the comment popup.
                    View decorView = activity.getWindow().findViewById(
                            android.R.id.content);
                    if (decorView != null) {
                        FeedActionPopup popup = new FeedActionPopup(
                                activity, decorView, feed);
                        popup.init();
                        popup.show();
                    }
                    break;

                case R.id.full_text_layout:
                case R.id.description_tv:
                case R.id.ll_actions:
                case R.id.divider:
                case R.id.label_parent:
                    // Same detail launch as the header's, with the section index as the swap
                    // index.
                    String feedId = feed.getFeedId();
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(context,
                            FeedDetailActivity.class);
                    intent.putExtra("feed_id", "" + feedId);
                    List<String> feedids = getFeedIds();
                    if (feedids != null && feedids.size() > 0) {
                        Bundle bundle = FeedBundleFactory.createSwipeBundle(
                                feedids,
                                Integer.valueOf(feedids.get(feedids.size() - 1))
                                        .intValue());
                        intent.putExtra("swipe",
                                bundle);
                        intent.putExtra("type",
                                bundle.getInt("type", 0));
                        intent.putExtra(
                                "feed_detail_swap_index",
                                section);
                    }
                    context.startActivity(intent);
                    break;
                default:
                    break;
                }
            }
        };

        // The icon reflects the liked state at bind time.
        if (feed.isLiked()) {
            viewHolder.favIcon
                    .setImageResource(R.drawable.ic_card_fav_active);
        } else {
            viewHolder.favIcon.setImageResource(R.drawable.ic_card_fav);
        }
        viewHolder.favIcon.setOnClickListener(listener);
        viewHolder.favCountView.setOnClickListener(listener);
        viewHolder.commentIcon.setOnClickListener(listener);
        viewHolder.commentCountView.setOnClickListener(listener);
        viewHolder.actionsLayout.setOnClickListener(listener);
        viewHolder.labelParent.setOnClickListener(listener);
        viewHolder.dividerView.setOnClickListener(listener);
        viewHolder.descriptionView.setOnClickListener(listener);
        viewHolder.fullTextLayout.setOnClickListener(listener);

        // Must come after label binding, since bindComments shows the divider only when
        // labelParent is visible.
        bindComments(feed, viewHolder);
        viewHolder.feedId = feed.getFeedId();
    }
    
    /**
     * Clears the container first, so rebinding a recycled card never stacks labels.
     */
    private void addLabels(LinewrapLayout labelsLayout,
            List<ContestDetail> labels) {
        labelsLayout.removeAllViews();
        labelsLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < labels.size(); i++) {
            final ContestDetail detail = labels.get(i);
            // Inflating with a null root ignores the item layout's root layout params.
            View labelView = LayoutInflater.from(context).inflate(
                    R.layout.feeddetail_label_item, null);
            TextView labelText = (TextView) labelView
                    .findViewById(R.id.label);
            int margin = context.getResources()
                    .getDimensionPixelSize(R.dimen.margin_60);
            int paddingWidth = context.getResources()
                    .getDisplayMetrics().widthPixels - margin * 2;
            int labelMargin = context
                    .getResources()
                    .getDimensionPixelSize(
                            R.dimen.label_view_horizontal_margin);
            // Caps each label at half the usable width so two fit on one row. For example, on a
            // 1080px screen with a 60px side margin and a 20px label margin, (1080 - 120 - 20) / 2
            // = 470px.
            int maxWidth = (paddingWidth - labelMargin) / 2;
            labelText.setMaxWidth(maxWidth);
            labelText.setText(detail.getName());
            // add click listener
            labelView.setOnClickListener(new View.OnClickListener() {

                // The analytics event is logged before the login check, so taps by users who are
                // not logged in are counted too.
                @Override
                public final void onClick(View v) {
                    UmengEventTracker.LabelEvents.openLabelDetail();
                    if (showLoginIfNeeded()) {
                        return;
                    }
                    // Labels typed "external_activity" open ThirdContestActivity with the label's
                    // name, status and id. Others open a topic or a detail page depending on
                    // isTopic.
                    if (detail.getType() != null
                            && detail.getType().equals(
                                    "external_activity")) {
                        Intent intent = new Intent();
                        intent.setClass(context,
                                ThirdContestActivity.class);
                        intent.putExtra("action_name",
                                detail.getName());
                        intent.putExtra("action_status",
                                detail.getStatus());
                        intent.putExtra("action_id",
                                detail.getId());
                        context.startActivity(intent);
                    } else {
                        if (detail.isTopic()) {
                            detail.openTopic(context);
                        } else {
                            detail.openDetail(context);
                        }
                    }
                }
            });
            labelsLayout.addView(labelView);
        }
    }

    /**
     * Synchronized on the adapter. A null feed only shows a sending-message toast, and with no
     * connection nothing changes.
     */
    private synchronized void indexOfFeed(final Feed feed) {
        if (feed == null) {
            ToastUtil.show(R.string.sending_msg);
            return;
        }

        if (!NetworkUtils.isConnected()) {
            ToastUtil.show(R.string.network_error);
            return;
        }

        // update local feed data first
        feed.setLiked(!feed.isLiked());
        FeedLikeRequest req = new FeedLikeRequest(context, feed);
        req.send();
    }

    /**
     * Returns true after showing the login screen when login is needed; callers return on true.
     * The context must be an Activity for the cast.
     */
    private boolean showLoginIfNeeded() {
        boolean showLogin = LoginHelper.needLogin(context);
        if (showLogin) {
            CommonUtils.showLogin((Activity) context);
        }
        return showLogin;
    }

    /**
     * Rebuilds the card's comment rows from the feed's comments JSON.
     */
    private void bindComments(final Feed feed,
            FollowingCardViewHolder viewHolder) {
        List<Comment> comments = parseComments(feed.getCommentsJson());
        // With no comments, the divider, the rows and the comment container are all cleared or
        // hidden, so a recycled card shows none.
        if (comments == null || comments.isEmpty()) {
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.commentsLayout.removeAllViews();
            viewHolder.commentsParent.setVisibility(View.GONE);
            return;
        } else {
            // some labels are displayed above comments, so show a divider
            if (viewHolder.labelParent.getVisibility() == View.VISIBLE) {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dividerView.setVisibility(View.GONE);
            }
            // Old rows are removed before the new ones are added.
            viewHolder.commentsLayout.removeAllViews();
            viewHolder.commentsParent.setVisibility(View.VISIBLE);
        }

        for (final Comment comment : comments) {
            DebugLog.debug("rowan", comment.toString());
            addOneComment(viewHolder.commentsLayout, comment, feed);
        }
    }

    /**
     * Returns a new list every time; null input gives an empty list. Missing keys read as empty
     * strings through optString, and sending_state defaults to 0. A parse error at any element
     * keeps the comments parsed before it.
     */
    private static List<Comment> parseComments(String comments) {
        List<Comment> parsedComments = new ArrayList<Comment>();
        if (comments != null) {
            try {
                JSONArray commentsArray = new JSONArray(comments);
                for (int i = 0; i < commentsArray.length(); i++) {
                    JSONObject comment = commentsArray.getJSONObject(i);
                    Comment newComment = new Comment();
                    newComment.setId(comment.optString("id"));
                    newComment.setUserName(comment
                            .optString("user_name"));
                    newComment.setUserAvatar(comment
                            .optString("user_nickname"));
                    // Comment text is unescaped before display.
                    newComment.setContent(StringUtils
                            .unescape(comment
                                    .optString("comment_content")));
                    newComment.setOriginUrls(comment
                            .optString("origin_urls"));
                    newComment.setThumbUrls(comment
                            .optString("thumb_urls"));
                    newComment.setUserId(comment
                            .optString("user_id"));
                    newComment.setTime(comment
                            .optString("comment_createtime"));
                    newComment.setReplyUserName(comment
                            .optString("reply_user_name"));
                    newComment.setSendingState(comment.optInt("sending_state", 0));
                    parsedComments.add(newComment);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsedComments;
    }

    /**
     * Inflates one comment row, tags it with its comment and appends it to the given layout.
     */
    private void addOneComment(LinearLayout commentLayout,
            final Comment comment, final Feed feed) {
        DebugLog.debug("rowan", comment.toString());
        LayoutInflater inflater = LayoutInflater.from(context);
        View commentView = inflater.inflate(
                R.layout.layout_card_comment_item, null);
        final CardCommentTextView cardCommentView = (CardCommentTextView) commentView
                .findViewById(R.id.comment_content);
        final ImageView failedIcon = (ImageView) commentView
                .findViewById(R.id.comment_failed);

        cardCommentView.setComment(comment);
        cardCommentView.setTag(comment);
        cardCommentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = AppManager.getInstance().getCurrentActivity();
                Comment comment = (Comment) v.getTag();
                // Login is checked on each tap against the activity current at tap time.
                if (LoginHelper.needLogin(activity)) {
                    CommonUtils.showLogin(activity);
                } else {
                    // The reply popup opens only for a comment in sending state 0 whose author
                    // name differs from the logged-in user's, so pending, failed and own comments
                    // get no popup.
                    if (comment.getSendingState() == 0
                            && !LoginHelper.getUserName(activity).equals(
                                    comment.getUserName())) {
                        View decorView = activity.getWindow().findViewById(
                                android.R.id.content);
                        if (decorView != null) {
                            FeedActionPopup popup = new FeedActionPopup(
                                    activity, decorView, feed, comment);
                            popup.init();
                            popup.show();
                        }
                    }
                }
            }

        });

        commentLayout.addView(commentView);
        // Sending state 2 shows the failed icon; tapping it resends the content with the original
        // reply target. Any other state hides the icon and removes its listener.
        if (comment.getSendingState() == 2) {
            failedIcon.setVisibility(View.VISIBLE);
            failedIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommentReplyRequest commentReplyRequest = new CommentReplyRequest(
                            context);
                    commentReplyRequest.resend(feed, comment.getContent(),
                            comment.getReplyCommentId(), comment.getReplyUserId());
                }
            });
        } else {
            failedIcon.setVisibility(View.GONE);
            failedIcon.setOnClickListener(null);
        }

    }

    // header and footer rows get no sticky header
    @Override
    public final long getHeaderId(int pos) {
        if (isHeader(pos) || isFooter(pos)) {
            return -1;
        }
        // Every content row maps to its own header id, its feed index. With one list header,
        // position 4 gets id 3.
        return pos - getHeaderSize();
    }

    /**
     * Called from the lock callback with a section index, or with -1 to clear.
     */
    public final void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    @Override
    public final int getPlayingPosition() {
        return playingPosition;
    }
}
