/*
 * Binds the following feed into a RecyclerView of three card kinds, picked by view type when
 * holders are created and bound: sponsored ad slots, regular feed cards and curated selected
 * cards. Ad cards start collapsed and grow only once the ad SDK returns an item. Selected cards
 * send a click to a screen chosen by the card's action type. Regular cards are filled by a chain
 * of bind steps for content, images, counts, actions and comments; their clicks go to the action
 * listener, open the feed detail screen, or send favorite, collect and comment-retry requests. The
 * context passed in must be an Activity, because several handlers cast it to one.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.discovery.label.LabelDetailActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.view.YaChangMallActivity;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.SelectedData;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.feed.widget.CardCommentMovementMethod;
import cn.dradaria.neoshare.feed.widget.CardCommentPopWindow;
import cn.dradaria.neoshare.feed.widget.CardCommentTextView;
import cn.dradaria.neoshare.feed.widget.WaterFallItemView;
import cn.dradaria.neoshare.homepage.widget.FollowingStickyView;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.request.CommentSender;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.web.H5WebActivity;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.zendalia.ssp.sdk.listener.AdDataListener;
import com.zendalia.ssp.sdk.ad.NativeAdLoader;

import java.util.List;

public class FollowingListAdapter extends FollowingBaseAdapter implements PullToRefreshListView.PlayingPositionProvider {

    /**
     * Receives title clicks through the sticky header, plus share and more clicks from the action
     * bar; the share and more calls are skipped when it is null.
     */
    private FollowingStickyView.FeedActionListener actionListener;
    /**
     * Reported to the list view through getPlayingPosition2; -1 is its starting value.
     */
    private int position = -1;
    /**
     * Fallback topic for bindLabel when a feed has no subject id or name of its own; null turns
     * the fallback off.
     */
    private CircleTopicItem currentTopic = null;

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param listener 卡片操作监听者
     */
    public FollowingListAdapter(Context context, View headerView, View emptyView, View loadingView, View footerView,
            FollowingStickyView.FeedActionListener listener) {
        super(context);
        this.headerView = headerView;
        this.emptyView = emptyView;
        this.loadingView = loadingView;
        this.footerView = footerView;
        actionListener = listener;
        // 4 is also the view type this adapter creates and binds as an ad card.
        setItemType(4);
        initAdapter();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder3(ViewGroup parent, int viewType) {

        View view;
        RecyclerView.ViewHolder holder = null;
        // View type 4 is an ad card, 3 a regular feed card and 5 a selected card; any other type
        // falls through and returns a null holder.
        if (viewType == 4) {
            // The holder class made here for each view type is the one both onBindViewHolder
            // methods cast to, so these branches and the bind branches must stay in step.
            view = LayoutInflater.from(XApplication.getContext())
                    .inflate(R.layout.following_item_view_card_ad, parent, false);
            holder = new FollowingCardAdViewHolder(view);
        } else if (viewType == 3) {
            view = LayoutInflater.from(XApplication.getContext())
                    .inflate(R.layout.item_following_card, parent, false);
            holder = new FollowingCardViewHolder(view);
        } else if(viewType == 5) {
            view = LayoutInflater.from(XApplication.getContext())
                    .inflate(R.layout.following_item_view_card_selected, parent, false);
            holder = new FollowingCardSelectedViewHolder(view);
        }

        return holder;
    }

    /**
     * 此方法决定假设需要更新的情况
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payloads) {
        // The base bind runs first for every type. With this payload variant, ad and selected
        // cards rebind fully. A regular card rebinds only when the payload list is non-empty; an
        // empty list leaves it as the base bind left it.
        super.onBindViewHolder(holder, viewType, position, payloads);
        if (viewType == 4) {
            bindAdCard(getFeed(position),(FollowingCardAdViewHolder)holder);
        } else if(viewType == 3){
            if(payloads.isEmpty()) {
                return;
            }
            bindCard(position, getFeed(position), (FollowingCardViewHolder) holder);
        } else if(viewType == 5) {
            bindSelectedCard(getFeed(position), (FollowingCardSelectedViewHolder)holder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        // Full bind without payloads: each of the three card types is bound from scratch.
        super.onBindViewHolder(holder, viewType, position);
        if (viewType == 4) {
            NeoLog.debug("FollowingListAdapter","----onBindItemViewHolder Ad");
            bindAdCard(getFeed(position),(FollowingCardAdViewHolder)holder);
        } else if(viewType == 3){
            bindCard(position, getFeed(position), (FollowingCardViewHolder) holder);
        } else if(viewType == 5) {
            bindSelectedCard(getFeed(position), (FollowingCardSelectedViewHolder)holder);
        }
    }

    /**
     * 设置广告显示内容
     * @param feed
     * @param holder
     */
    private void bindAdCard(final Feed feed, final FollowingCardAdViewHolder holder) {

        // The slot shrinks to 1x1 pixel before loading, so an empty or failed ad takes almost no
        // room. This also resets a recycled holder that an earlier ad had expanded.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if(params == null) {
            params = new ViewGroup.LayoutParams(1, 1);
        } else {
            params.width = 1;
            params.height = 1;
        }
        holder.itemView.setLayoutParams(params);
        // A new loader is made on every bind, keyed by the feed's content. The adapter context is
        // cast to Activity here, so it must be one or a ClassCastException is thrown.
        new NativeAdLoader((Activity) getContext(), feed.getContent()).setFrameListener(new AdDataListener() {
            @Override
            public void onAdLoaded(List<NativeAdLoader.NativeAdItem> nativeAdItems) {
                // An empty or null result leaves the slot collapsed at 1x1.
                if(nativeAdItems==null || nativeAdItems.size()==0){
                    return;
                }
                NeoLog.debug("Ad","onAdReach size: "+nativeAdItems.size());
                // Once an ad exists, the slot expands to full width and content height.
                ViewGroup.LayoutParams temParams = holder.itemView.getLayoutParams();
                if (temParams == null) {
                    temParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    temParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    temParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                holder.itemView.setLayoutParams(temParams);
                // Only the first returned ad is shown; any others are ignored.
                final NativeAdLoader.NativeAdItem adItem = nativeAdItems.get(0);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view,FollowingListAdapter.class);
                        adItem.handleClick(view);
                    }
                });

                // Scales the cover to the device width while keeping the ad's aspect ratio, using
                // integer math. Example: a 600x300 ad on a device 1080 pixels wide gives 1080 *
                // 300 / 600 = 540. Requiring both sides to be positive also keeps the division
                // away from zero.
                int viewHeight = 0;
                if(adItem.getHeight() > 0 && adItem.getWidth() >0) {
                  viewHeight = XApplication.getDeviceWidth() * adItem.getHeight() /  adItem.getWidth();
                  NeoLog.debug("Ad","viewHeight: " + viewHeight);
                  LinearLayout.LayoutParams linearLayoutParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
                  holder.cover.setLayoutParams(linearLayoutParams);
                } else {
                    // Otherwise the cover keeps whatever height its layout gives it.
                    NeoLog.error("FollowingListAdapter", "Ad with illegal width or height.");
                }

                holder.subTitle.setText(adItem.getDesc());
                // The SDK hands over the title text and gets back the view it was put in.
                adItem.bindTitleMapper(new NativeAdLoader.NativeMapper<View, String>() {
                    @Override
                    public View map(String s) {
                        holder.title.setText(s);
                        return holder.title;
                    }
                });
                adItem.bindClickViews(new NativeAdLoader.NativeMapper<View[], String[]>() {
                    @Override
                    public View[] map(String[] strings) {
                        // Types 1, 2 and 3 all map to the single cover view. Any other type maps to
                        // it too, as the ad SDK throws when no view is returned.
                        int type = adItem.getAdType();
                        ImageView[] imageViews;
                        switch (type){
                            case 1:
                                imageViews = new ImageView[] {holder.cover};
                                break;
                            case 2:
                            case 3:
                                imageViews = new ImageView[] {holder.cover};
                                break;
                            default:
                                imageViews = new ImageView[] {holder.cover};
                                break;
                        }
                        // strings must have an entry for each image view, here at least one, or
                        // strings[i] throws ArrayIndexOutOfBoundsException.
                        for (int i = 0; i < imageViews.length; i++) {
                            ImageLoader.INSTANCE.displayImage(context, imageViews[i], strings[i], ImageOptions.configOptions(null),
                                    null);
                        }
                        return imageViews;
                    }
                });
                // Registers the whole card with the ad item after the title and click-view mappers
                // are set.
                adItem.bindView(holder.itemView);
            }
            @Override
            public void onAdFailed(String s, int i) {
                // Failure is only logged, and the slot stays at 1x1.
                NeoLog.debug("Ad","onAdError s:"+s+" i:"+i);
            }
        });
    }

    private void bindSelectedCard(final Feed feed, FollowingCardSelectedViewHolder holder) {
        // The action type and type code are read once at bind time, while the click target is read
        // again from the feed when the click happens.
        final SelectedData data = feed.getSelectedContent().getSelectedData();
        final int actionType = data.getActionType();
        final String typeCode = data.getTypeCode();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, FollowingListAdapter.class);
                // The target is a string. Types 1, 3 and 5 parse it with Integer.parseInt, so a
                // non-numeric target throws NumberFormatException for them.
                String data = feed.getSelectedContent().getSelectedData().getTarget();

                // The action type picks the screen: 1 album detail, 2 circle topic, 3 contest, 4
                // profile, 5 label detail, 6 circle detail, 7 H5 web page, 8 mall, 9 credit, 10 my
                // credit. Any other value opens the generic web view with the target as url.
                switch (actionType) {
                    case 1:
                        Intent intent = new Intent(context, AlbumDetailActivity.class);
                        intent.putExtra("neo_album_id", Integer.parseInt(data));
                        context.startActivity(intent);
                        break;
                    case 2:
                        Intent intent2 = new Intent(context, CircleTopicDetailActivity.class);
                        intent2.putExtra("subject", data);
                        context.startActivity(intent2);
                        break;
                    case 3:
                        Intent intent3 = new Intent(context, ContestActivity.class);
                        intent3.putExtra("action_id", Integer.parseInt(data));
                        context.startActivity(intent3);
                        break;
                    case 4:
                        ProfileInfoFragmentActivity.start(context, data);
                        break;
                    case 5:
                        Intent intent4 = new Intent(context, LabelDetailActivity.class);
                        NeoLabel label = new NeoLabel();
                        // The feed's cover source becomes the label cover only when it is
                        // non-empty.
                        final String covers = feed.getCoverSource();
                        if (!TextUtils.isEmpty(covers)) {
                            label.setCover(covers);
                        }
                        label.setId(Integer.parseInt(data));
                        intent4.putExtra("data", label);
                        context.startActivity(intent4);
                        break;
                    case 6:
                        Intent intent5 = new Intent(context, CircleDetailActivity.class);
                        intent5.putExtra("circle_id", data);
                        context.startActivity(intent5);
                        break;
                    case 7:
                        // Types 7, 8 and 10 need a signed-in user. With the default uid, the login
                        // prompt is shown and the click ends without navigating.
                        if (AccountPrefs.isAppUidDefault(context)) {
                            AccountPrefs.checkLoginAndNotify(null);
                            return;
                        }
                        H5WebActivity.start(context, data, false);
                        break;
                    case 8:
                        if (AccountPrefs.isAppUidDefault(context)) {
                            AccountPrefs.checkLoginAndNotify(null);
                            return;
                        }
                        Intent intent7 = new Intent(context, YaChangMallActivity.class);
                        context.startActivity(intent7);
                        break;
                    case 9:
                        // Type 9 opens with no login check.
                        Intent intent8 = new Intent(context, CreditActivity.class);
                        intent8.putExtra("url", data);
                        context.startActivity(intent8);
                        break;
                    case 10:
                        if (AccountPrefs.isAppUidDefault(context)) {
                            AccountPrefs.checkLoginAndNotify(null);
                            return;
                        }
                        Intent intent6 = new Intent(context, MyCreditActivity.class);
                        intent6.putExtra("url", data);
                        // The feed user's visitors value is passed as the wealth extra.
                        intent6.putExtra("wealth", feed.getUser().getVisitors());
                        context.startActivity(intent6);
                        break;
                    default:
                        Intent intent9 = new Intent(context, WebviewActivity.class);
                        intent9.putExtra("url", data);
                        context.startActivity(intent9);

                }


            }
        });

        // The cover's layout params must be MarginLayoutParams, or this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams)(holder.cover.getLayoutParams()));

        // The width fills the screen minus the side margins, and the height keeps a 1056:600
        // ratio. Example: a 1080-pixel screen with 24-pixel margins gives width 1032 and height
        // 1032 * 600 / 1056 = 586 after truncation.
        params.width = context.getResources().getDisplayMetrics().widthPixels - params.leftMargin - params.rightMargin;
        params.height = (int) ((params.width) * 600 * 1.00f / 1056);
        holder.cover.setLayoutParams(params);
        ImageLoader.INSTANCE.displayImage(context, holder.cover, data.getCover(), ImageOptions.configOptions(null),
                null);
        holder.subTitle.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.dimen_4_67));
        holder.title.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.dimen_4_67));
        holder.title.setText(data.getTitle());
        holder.subTitle.setText(data.getSubTitle());
        int picResource = -1;
        // typeCode must be non-null, because a switch on a null String throws
        // NullPointerException. Each known code maps to a badge drawable; "110" and unknown codes
        // keep -1.
        switch (typeCode) {
            case "10":
                picResource = R.drawable.ic_select_specialtopic_card;
                break;
            case "20":
                picResource = R.drawable.ic_gold_topic_card;
                break;
            case "21":
                picResource = R.drawable.ic_reward_topic_card;
                break;
            case "22":
                picResource = R.drawable.ic_select_focustopic_card;
                break;
            case "30":
                picResource = R.drawable.ic_contest_card;
                break;
            case "40":
                picResource = R.drawable.ic_select_card;
                break;
            case "70":
                picResource = R.drawable.ic_active_card;
                break;
            case "110":
            default:
                break;
        }

        // -1 means no badge, so the icon is hidden. Otherwise it is made visible again, which
        // matters for a recycled holder whose icon was hidden.
        if(-1 == picResource){
            holder.icon.setVisibility(View.GONE);
        }else{
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(picResource);
        }

    }

    /**
     * 绑定事件
     */
    private void bindCard(int position, Feed feed, FollowingCardViewHolder cardViewHolder) {
        cardViewHolder.itemView.setTag(feed.getAddress());

        // Content, images, counts, actions and comments are bound in that order from the same feed
        // and position.
        bindCardContent(position, feed, cardViewHolder);
        bindWaterFall(feed, cardViewHolder);
        bindCounts(feed, cardViewHolder);
        bindActions(feed, cardViewHolder, position);
        bindCommentList(feed, cardViewHolder);
        // feedId is stored only after every view shows this feed.
        cardViewHolder.feedId = feed.getAddress();

    }

    private void bindCardContent(int position, Feed feed, FollowingCardViewHolder cardViewHolder) {
        // The sticky header shows the feed with its position and forwards title clicks to the
        // action listener.
        cardViewHolder.stickyView.bindFeed(feed, position);
        cardViewHolder.stickyView.setTitleClickListener(actionListener);
    }

    private void bindWaterFall(Feed feed, FollowingCardViewHolder cardViewHolder) {
        cardViewHolder.feedDisplayer.displayFeed(feed, true);
        cardViewHolder.feedDisplayer.setDataStaticsListener(new WaterFallItemView.DataStatisticsListener() {
            @Override
            public void onFeedClick(Feed feed) {
                // Tapping an image in the waterfall records a big-photo view event for the
                // following list.
                EventTracker.ViewPhotoEvents.trackViewBigPhoto(context,
                        EventTracker.ViewPhotoEvents.followingListEvent);
            }
        });
        bindLabel(feed, cardViewHolder);
        // The collect button's selected state follows the feed's top flag.
        cardViewHolder.collectAction.setSelected(feed.getTop());
    }

    private void bindLabel(Feed feed, FollowingCardViewHolder cardViewHolder) {
        // Label source, in order: the feed's own topic when both its subject id and name are set;
        // then currentTopic when it has both; else only tags and at-users are shown, with no
        // label.
        String subjectId = feed.getTopic().getSubjectId();
        String topicName = feed.getTopic().getName();
        if (!TextUtils.isEmpty(subjectId) && !TextUtils.isEmpty(topicName)) {
            NeoLabel label = new NeoLabel();
            label.setSubjectId(subjectId);
            label.setName(topicName);
            cardViewHolder.description.setLabelContent(label, feed.getTags(), feed.getAtUsers());
        } else if (currentTopic != null && !TextUtils.isEmpty(currentTopic.getTopic().getSubjectId())
                && !TextUtils.isEmpty(currentTopic.getTopic().getName())) {
            NeoLabel label = new NeoLabel();
            label.setSubjectId(currentTopic.getTopic().getSubjectId());
            label.setName(currentTopic.getTopic().getName());
            cardViewHolder.description.setLabelContent(label, feed.getTags(), feed.getAtUsers());
        } else {
            LogUtil2.logDebugTag("feedContent", feed.getAddress() + "no subject");
            cardViewHolder.description.setAtContent(feed.getTags(), feed.getAtUsers());
        }
    }

    /**
     * 打开详情页
     */
    public void openFeedDetail(Feed feed, boolean scrollToComment, int position) {
        String feedId = feed.getAddress();

        Intent intent = new Intent();
        // With scrollToComment, a feed that already has comments gets the comment-list action, and
        // one with none gets the add-comment action. Without scrollToComment, no action is set.
        if (scrollToComment) {
            if (feed.getForwardCount() > 0) {
                intent.setAction("cn.dradaria.neoshare.comment");
            } else {
                intent.setAction("cn.dradaria.neoshare.addcomment");
            }
        }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, FeedDetailActivity.class);
        intent.putExtra("source", "follow_page");
        // The id is sent as a string; a null address becomes the text "null" through
        // concatenation.
        intent.putExtra("feed_id", "" + feedId);

        // The swipe bundle is added only when the adapter holds feed ids, so the detail screen can
        // page through them from the last feed id, or -1 when there is none. curId must be
        // numeric, or Integer.valueOf throws NumberFormatException.
        List<String> feeds = getFeedIds();
        if (feeds != null && feeds.size() > 0) {
            String curId = getLastFeedId();
            Bundle bundle = FeedBundles.createSinceIdBundle(15, feeds,
                    Integer.valueOf(TextUtils.isEmpty(curId) ? "-1" : curId));
            // headCount goes along as follow_option.
            bundle.putInt("follow_option", headCount);
            intent.putExtra("swipe", bundle);
            // type is copied out of the bundle, with 0 when the bundle has none.
            intent.putExtra("type", bundle.getInt("type", 0));
            intent.putExtra("feed_detail_swap_index", position);//用户获取上次点击的feed位置。
        }
        context.startActivity(intent);
    }

    private void bindCounts(Feed feed, FollowingCardViewHolder cardViewHolder) {
        // The forward count is shown as the comment count. Example: 12 fills all_comments with 12
        // and shows the row, while 0 hides the row.
        cardViewHolder.favView.setLikeCount(feed.getThumbCount());
        if (feed.getForwardCount() != 0) {
            String allComments = context.getString(R.string.all_comments, feed.getForwardCount());
            cardViewHolder.commentCountParent.setVisibility(View.VISIBLE);
            cardViewHolder.commentCountText.setText(allComments);
        } else {
            cardViewHolder.commentCountParent.setVisibility(View.GONE);
        }
    }

    private void bindActions(final Feed feed, final FollowingCardViewHolder cardViewHolder, final int position) {
        // One listener serves every action view and branches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v,FollowingListAdapter.class);
                switch (v.getId()) {
                    // 底部点评
                    case R.id.tv_action_comment: {
                        // A true result from checkLoginAndNotify blocks the action, as in the
                        // other handlers here.
                        if (!AccountPrefs.checkLoginAndNotify((Activity) context)) {
                            // The comment popup needs the foreground activity. It opens only when
                            // that activity exists, is not finishing and has a content view.
                            Activity activity = ActivityStack.getInstance().getCurrentActivity();
                            // Type 1 feeds are tracked with the follow-recommend events and others
                            // with the general comment event; the following-page comment event is
                            // sent in both cases.
                            if (1 == feed.getFeedType()) {
                                ReYunTracker.trackFollowingRecommendComment(context, feed.getAddress());
                                UmengEventTracker.FollowRecommendEvents.clickComment();
                            } else {
                                UmengEventTracker.trackCommentOnFeed();
                            }
                            EventTracker.CommentEvents.trackCommentFeed(context,
                                    EventTracker.CommentEvents.followingPageFeed,
                                    feed.getAddress());
                            if (activity != null && !activity.isFinishing()) {
                                View decorView = activity.getWindow().findViewById(android.R.id.content);
                                if (decorView != null) {
                                    CardCommentPopWindow popWindow = new CardCommentPopWindow(activity, decorView, feed);
                                    popWindow.toggleShowing();
                                    popWindow.showKeyboard();
                                }
                            }
                        }
                    }
                    break;
                    // 收藏
                    case R.id.tv_action_collect: {
                        // 检查登录状态
                        if (AccountPrefs.checkLoginAndNotify((Activity) context)) {
                            break;
                        }
                        sendFeedRequest(feed);
                    }
                    break;
                    // 分享
                    case R.id.tv_action_share: {
                        // Share and more are passed to the action listener with the feed and its
                        // position.
                        if (actionListener != null) actionListener.onItemClick(feed, position);
                    }
                    break;
                    case R.id.tv_action_more: {
                        if (actionListener != null) actionListener.onMoreClick(feed, position);
                    }
                    break;
                    //全文布局,正文,评论,留点评布局
                    case R.id.full_text_layout:
                    case R.id.description_tv:
                    case R.id.ll_comment_count_parent:
                    case R.id.ll_actions:
                        // These areas open the detail without scrolling to comments; for type 1
                        // feeds the detail open is also tracked.
                        if (1 == feed.getFeedType()) {
                            ReYunTracker.trackFollowingRecommendFeedDetail(context, feed.getAddress());
                        }
                        openFeedDetail(feed, false, position);
                        break;
                    //评论数
                    case R.id.tv_count_comment:
                        // Tapping the comment count opens the detail scrolled to the comments.
                        openFeedDetail(feed, true, position);
                        break;
                    default:
                        break;
                }
            }

        };
        // The view shows the feed's current like state before the like tap is wired.
        bindLikeStatus(feed, cardViewHolder);
        cardViewHolder.favView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override
            public void onLike(View view) {
                // When not signed in, nothing is tracked and no request is sent.
                if (AccountPrefs.checkLoginAndNotify((Activity) context)) {
                    return;
                }
                if (1 == feed.getFeedType()) {
                    UmengEventTracker.FollowRecommendEvents.clickPraise();
                    ReYunTracker.trackFollowingRecommendFavorite(context, feed.getAddress());
                } else {
                    UmengEventTracker.UserFavoriteEvents.photoFeed();
                }
                EventTracker.FavorEvents.trackToggleFavor(context, EventTracker.FavorEvents.followingPageFeed,
                        feed.getAddress());
                toggleFeedLike(feed);
            }
        });
        // Each of these views shares the one listener above, so its branch depends only on the
        // view's id.
        cardViewHolder.commentAction.setOnClickListener(listener);
        cardViewHolder.commentCountText.setOnClickListener(listener);
        cardViewHolder.actionsLayout.setOnClickListener(listener);
        cardViewHolder.commentCountParent.setOnClickListener(listener);
        cardViewHolder.description.setOnClickListener(listener);
        cardViewHolder.fullTextLayout.setOnClickListener(listener);
        cardViewHolder.collectAction.setOnClickListener(listener);
        cardViewHolder.shareAction.setOnClickListener(listener);
        cardViewHolder.moreAction.setOnClickListener(listener);
    }

    /**
     * 发收藏请求
     */
    private void sendFeedRequest(Feed feed) {
        // A null feed shows the sending toast and no network shows the network error; in either
        // case no request is sent.
        if (feed == null) {
            ToastUtil.showToast(R.string.sending_msg);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
            return;
        }
        // Collect requests always pass status 0 to updateStoreState.
        int requestStatus = 0;
        FavoriteToggler feedRequestHelper = new FavoriteToggler(context, feed);
        feedRequestHelper.updateStoreState(requestStatus);
    }

    /**
     * 发点赞请求
     */
    private void toggleFeedLike(Feed feed) {
        if (feed == null) {
            ToastUtil.showToast(R.string.sending_msg);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
            return;
        }
        // The like is flipped locally and the row refreshed first, and only then is the request
        // sent, so the view changes before the server answers. Example: an unliked feed gets
        // requestStatus true and shows as liked at once.
        boolean requestStatus = !feed.getLiked();
        toggleFavorList(feed, requestStatus);
        notifyDataItemChanged(indexOfFeed(feed.getFeedId()));
        FavoriteToggler feedRequestHelper = new FavoriteToggler(context, feed);
        feedRequestHelper.toggleFavorite();
    }

    /**
     * 绑定点赞信息
     */
    private void bindLikeStatus(Feed feed, FollowingCardViewHolder cardViewHolder) {
        cardViewHolder.favView.setLikeStatus(feed.getLiked());
    }

    /**
     * 绑定评论列表
     */
    private void bindCommentList(Feed feed, FollowingCardViewHolder cardViewHolder) {
        // Comment views are cleared on every bind so a recycled holder doesn't keep an earlier
        // feed's comments. A null or empty list also hides the whole section.
        List<Comment> commentList = feed.getComments();
        if (commentList == null || commentList.isEmpty()) {
            cardViewHolder.commentsLayout.removeAllViews();
            cardViewHolder.commentsParent.setVisibility(View.GONE);
        } else {
            cardViewHolder.commentsLayout.removeAllViews();
            cardViewHolder.commentsParent.setVisibility(View.VISIBLE);
            // One view is added per comment, in list order.
            for (Comment comment : commentList) {
                cardViewHolder.commentsLayout.addView(createCommentView(feed, comment));
            }
        }
    }

    /**
     * 创建评论View
     */
    private View createCommentView(final Feed feed, final Comment comment) {
        // Inflated with no parent, so the root layout attributes in the XML are dropped and the
        // container's default params apply when the view is added.
        View commentItem = LayoutInflater.from(context).inflate(R.layout.layout_card_comment_item, null);
        CardCommentTextView commentText = (CardCommentTextView) commentItem.findViewById(R.id.comment_content);
        commentText.setMovementMethod(CardCommentMovementMethod.getInstance());
        ImageView commentFailed = (ImageView) commentItem.findViewById(R.id.comment_failed);
        commentText.setFeed(feed);
        commentText.setContent(comment);
        // The comment is also stored as the view's tag, and the click handler reads it back from
        // there.
        commentText.setTag(comment);

        commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view,FollowingListAdapter.class);
                Activity activity = ActivityStack.getInstance().getCurrentActivity();
                Comment viewComment = (Comment) view.getTag();
                NeoLog.info(FollowingListAdapter.class.getSimpleName(), "parentView" + " onClick");
                // A reply popup opens only for a signed-in user, on a comment whose sending state
                // is 0 and that the user did not write; otherwise the tap does nothing.
                if (AccountPrefs.checkLoginAndNotify((Activity) context)) {
                    return;
                }
                if (viewComment.getSendingState() != 0) {
                    return;
                }
                String appUid = AccountPrefs.getAppUid(activity);
                String commentAppUid = viewComment.getUserName();
                if (appUid.equals(commentAppUid)) {
                    return;
                }
                View decorView = activity.getWindow().findViewById(android.R.id.content);
                if (decorView != null) {
                    CardCommentPopWindow popWindow = new CardCommentPopWindow(activity, decorView, feed,
                            viewComment);
                    popWindow.toggleShowing();
                    popWindow.showKeyboard();
                }
            }
        });
        // Sending state 2 shows a retry icon that resends the reply with the comment's reply id,
        // content, comment id, at-users and photo. Any other state hides the icon and clears its
        // listener.
        if (comment.getSendingState() == 2) {
            commentFailed.setVisibility(View.VISIBLE);
            commentFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view,FollowingListAdapter.class);
                    CommentSender sender = new CommentSender();
                    sender.sendReply(feed, comment.getReplyId(), comment.getContent(), comment.getCommentId(),
                            comment.getAtUsers(), comment.getCommentPhoto());
                }
            });
        } else {
            commentFailed.setVisibility(View.GONE);
            commentFailed.setOnClickListener(null);
        }
        return commentItem;
    }

    @Override
    public int getPlayingPosition2() {
        // Returns the position field unchanged.
        return position;
    }
}
