/*
 * Builds the cards of a two-column staggered grid on top of FollowingBaseAdapter, which holds the
 * header, empty, loading and footer views, the feed list and the position lookups.
 * onCreateItemViewHolder inflates one of three layouts by view type. Both onBindItemViewHolder
 * overloads then send the Feed at that position to bindAdCard, bindGridCard or bindSelectedCard.
 * Grid cards are bound in three steps: user info, media (cover, overlays and label text) and
 * actions, whose listeners open a profile or FeedDetailActivity or toggle a like. itemWidth is
 * computed once in the constructor and sets the height of every cover, so images keep their aspect
 * ratio inside a column.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.discovery.label.LabelDetailActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.view.YaChangMallActivity;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.SelectedData;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.web.H5WebActivity;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.zendalia.ssp.sdk.listener.AdDataListener;
import com.zendalia.ssp.sdk.ad.NativeAdLoader;

import java.util.ArrayList;
import java.util.List;

public class FollowingGridAdapter extends FollowingBaseAdapter {
    private static final String TAG = FollowingGridAdapter.class.getSimpleName();

    /**
     * Number of grid columns. The constructor sets it to 2, and it is only used to derive
     * itemWidth.
     */
    private int columnCount;
    /**
     * Pixel width of one column after padding. Ad, selected and grid cover heights are all scaled
     * from it.
     */
    private int itemWidth;

    public FollowingGridAdapter(Context context, View header, View empty, View loading, View footer) {
        super(context);
        this.headerView = header;
        this.emptyView = empty;
        this.loadingView = loading;
        this.footerView = footer;
        setItemType(4);
        initAdapter();
        columnCount = 2;
        int gridPadding = (int) XApplication.getXResource().getDimension(R.dimen.dimen_36);
        // One padding gap sits before, between and after the columns, hence columnCount + 1 gaps.
        // For a device width of 1080 px and a gridPadding of 36 px: (1080 - 36 * 3) / 2 = 486 px,
        // the width used in the examples below.
        itemWidth = (XApplication.getDeviceWidth() - gridPadding * (columnCount + 1)) / columnCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the three handled below.
        RecyclerView.ViewHolder vh = null;
        // 4: ad card, 3: grid feed card, 5: selected content card
        if (viewType == 4) {
            View view = LayoutInflater.from(XApplication.getContext()).inflate(
                    R.layout.following_item_view_grid_ad, parent, false);
            vh = new FollowingCardAdViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(XApplication.getContext()).inflate(
                    R.layout.item_following_grid, parent, false);
            vh = new FollowingGridViewHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(XApplication.getContext()).inflate(
                    R.layout.following_item_view_grid_selected, parent, false);
            vh = new FollowingCardSelectedViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        super.onBindItemViewHolder(holder, viewType, position);
        if (viewType == 4) {
            bindAdCard(getFeed(position), (FollowingCardAdViewHolder) holder);
        } else if (viewType == 3) {
            bindGridCard(getFeed(position), holder, position);
        } else if (viewType == 5) {
            bindSelectedCard(getFeed(position), (FollowingCardSelectedViewHolder) holder);
        }
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int viewType, final int position,
            List<Object> payloads) {
        super.onBindItemViewHolder(holder, viewType, position, payloads);
        // With no payloads, this overload returns after the base call and binds no card itself.
        // With payloads, it rebinds the whole card exactly as the three-argument overload does.
        if (payloads.isEmpty()) {
            return;
        }
        if (viewType == 4) {
            bindAdCard(getFeed(position), (FollowingCardAdViewHolder) holder);
        } else if (viewType == 3) {
            bindGridCard(getFeed(position), holder, position);
        } else if (viewType == 5) {
            bindSelectedCard(getFeed(position), (FollowingCardSelectedViewHolder) holder);
        }
    }

    /**
     * Collapses the card to 1x1 px, then asks NativeAdLoader for an ad using the feed's content.
     * The card is restored to full width only in onAdLoaded, so a failed or empty load leaves it
     * at 1x1 and it takes almost no room in the grid.
     */
    private void bindAdCard(final Feed feed, final FollowingCardAdViewHolder holder) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(1, 1);
        } else {
            params.width = 1;
            params.height = 1;
        }
        holder.itemView.setLayoutParams(params);
        // getContext() must return an Activity, or this cast throws ClassCastException.
        NativeAdLoader loader = new NativeAdLoader((Activity) getContext(), feed.getContent());
        loader.setFrameListener(new AdDataListener() {
            @Override
            public void onAdFailed(String s, int i) {
                NeoLog.debug("Ad", "onAdError s:" + s + " i:" + i);
            }

            @Override
            public void onAdLoaded(List<NativeAdLoader.NativeAdItem> list) {
                // A null or empty result list leaves the card collapsed and binds nothing.
                if (list == null || list.size() == 0) {
                    return;
                }
                NeoLog.debug("Ad", "onAdReach size: " + list.size());
                // Undoes the 1x1 collapse: full width, with height wrapping the content.
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();

                if (params == null) {
                    params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                holder.itemView.setLayoutParams(params);

                // Only the first ad of the list is shown; any further items are ignored.
                final NativeAdLoader.NativeAdItem item = list.get(0);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, FollowingGridAdapter.class);
                        // Clicks anywhere on the card are passed to the ad item's own click
                        // handling.
                        item.handleClick(v);
                    }
                });

                // Scales the cover to the ad's aspect ratio at column width. For getHeight()=300, getWidth()=600
                // and itemWidth=486: 486*300/600 = 243 px. If either value is zero or negative,
                // the height is left unchanged.
                if (item.getHeight() > 0 && item.getWidth() > 0) {
                    int viewHeight = itemWidth * item.getHeight() / item.getWidth();
                    NeoLog.debug("Ad", "viewHeight: " + viewHeight);
                    holder.cover.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            viewHeight));
                } else {
                    NeoLog.error(TAG, "Ad with illegal width or height.");
                }
                holder.subTitle.setText(item.getDesc());
                // The loader passes the title string to this mapper, which sets it on the title
                // view and returns that view to the loader.
                item.bindTitleMapper(new NativeAdLoader.NativeMapper<View, String>() {
                    @Override
                    public View map(String s) {
                        holder.title.setText(s);
                        return holder.title;
                    }
                });

                item.bindClickViews(new NativeAdLoader.NativeMapper<View[], String[]>() {
                    @Override
                    public View[] map(String[] s) {
                        ImageView[] views;
                        switch (item.getAdType()) {
                            case 1:
                                views = new ImageView[]{holder.cover};
                                break;
                            case 2:
                            case 3:
                                views = new ImageView[]{holder.cover};
                                break;
                            default:
                                views = new ImageView[]{holder.cover};
                                break;
                        }
                        // Any other item.getAdType() also maps to the cover, as the ad SDK throws
                        // when no view is returned. Each image URL s[i] is paired with views[i], so
                        // s must have at least as many entries as views.
                        for (int i = 0; i < views.length; i++) {
                            ImageLoader.INSTANCE.displayImage(context, views[i], s[i],
                            ImageOptions.configOptions(null), null);

                        }
                        return views;
                    }
                });
                // Registers the whole card view with the ad item, after the title and click views
                // have been mapped.
                item.bindView(holder.itemView);
            }
        });
    }

    /**
     * Binds a selected-content card. A click opens a screen chosen by the jump type, with the jump
     * content as its parameter. The cover gets a fixed height derived from itemWidth, and a badge
     * icon is chosen by the type id.
     */
    private void bindSelectedCard(final Feed feed, final FollowingCardSelectedViewHolder holder) {
        SelectedData selectedData = feed.getSelectedContent().getData();
        // The jump type is captured at bind time. The jump content is read again from the feed
        // when the click happens.
        int type = selectedData.getJumpType();
        String typeId = selectedData.getTypeId();

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FollowingGridAdapter.class);
                SelectedData data = feed.getSelectedContent().getData();
                String content = data.getJumpContent();

                switch (type) {
                    case 1:
                        // For jump types 1, 3 and 5, the content must be a decimal integer, or
                        // Integer.parseInt throws NumberFormatException inside the click handler.
                        int albumId = Integer.parseInt(content);
                        Intent intent_album_detail = new Intent(context, AlbumDetailActivity.class);
                        intent_album_detail.putExtra("neo_album_id", albumId);
                        context.startActivity(intent_album_detail);
                        break;
                    case 2:
                        Intent intentTopic = new Intent(context, CircleTopicDetailActivity.class);
                        intentTopic.putExtra("subject", content);
                        context.startActivity(intentTopic);
                        break;
                    case 3:
                        int activityId = Integer.parseInt(content);
                        Intent contestIntent = new Intent(context, ContestActivity.class);
                        contestIntent.putExtra("action_id", activityId);
                        context.startActivity(contestIntent);
                        break;
                    case 4:
                        ProfileInfoFragmentActivity.start(context, content);
                        break;
                    case 5:
                        NeoLabel label = new NeoLabel();
                        String cover = feed.getCoverSource();
                        // The label gets the feed's cover only when one is present; otherwise the
                        // cover is not set.
                        if (!TextUtils.isEmpty(cover)) {
                            label.setCover(cover);
                        }
                        label.setId(Integer.parseInt(content));
                        Intent intentLabel = new Intent(context, LabelDetailActivity.class);
                        intentLabel.putExtra("data", label);
                        context.startActivity(intentLabel);
                        break;
                    case 6:
                        Intent intentCircle = new Intent(context,CircleDetailActivity.class);
                        intentCircle.putExtra("circle_id", content);
                        context.startActivity(intentCircle);
                        break;
                    case 7:
                        // For jump types 7, 8 and 10, when AccountPrefs reports the default app
                        // uid, the login check is run instead of opening the page.
                        if (AccountPrefs.isAppUidDefault(context)) {
                            AccountPrefs.checkLoginAndNotify((Activity) null);
                        } else {
                            H5WebActivity.start(context, content, false);
                        }
                        break;
                    case 8:
                        if (AccountPrefs.isAppUidDefault(context)) {
                            AccountPrefs.checkLoginAndNotify((Activity) null);
                        } else {
                            Intent intentShop = new Intent(context, YaChangMallActivity.class);
                            context.startActivity(intentShop);
                        }
                        break;
                    case 9:
                        Intent intentCredit = new Intent(context, CreditActivity.class);
                        intentCredit.putExtra("url", content);
                        context.startActivity(intentCredit);
                        break;
                    case 10:
                        if (AccountPrefs.isAppUidDefault(context)) {
                            AccountPrefs.checkLoginAndNotify((Activity) null);
                        } else {
                            Intent intentMyCredit = new Intent(context, MyCreditActivity.class);
                            intentMyCredit.putExtra("url", content);
                            // The user's visitors count is passed under the "wealth" extra.
                            intentMyCredit.putExtra("wealth", feed.getUser().getVisitors());
                            context.startActivity(intentMyCredit);
                        }
                        break;
                    // Any jump type not listed above opens the content as a URL in
                    // WebviewActivity.
                    default:
                        Intent intentWebview = new Intent(context, WebviewActivity.class);
                        intentWebview.putExtra("url", content);
                        context.startActivity(intentWebview);
                        break;
                }
            }
        });
        float ratio = 1.76f;
        // The height is itemWidth divided by a fixed 1.76, truncated to an int: 486 / 1.76 =
        // 276.1, so the cover is 276 px high.
        int coverHeight = (int) (itemWidth / ratio);
        // This cast assumes the cover's existing params are LinearLayout ones. When none exist,
        // new params are built, where -1 is MATCH_PARENT.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.cover.getLayoutParams();
        if (params == null)  {
            params = new LinearLayout.LayoutParams(-1, coverHeight);
        } else {
            params.height = coverHeight;
        }
        holder.cover.setLayoutParams(params);
        ImageLoader.INSTANCE.displayImage(context, holder.cover, selectedData.getCover(), ImageOptions.configOptions(null), null);
        holder.title.setText(selectedData.getTitle());
        holder.subTitle.setText(selectedData.getSubTitle());
        int iconId = -1;
        // typeId must be non-null, because a switch on a null String throws NullPointerException.
        // Unknown ids and "110" fall through to no icon.
        switch (typeId) {
            case "10":
                iconId = R.drawable.ic_select_specialtopic_grid;
                break;
            case "20":
                iconId = R.drawable.ic_gold_topic_grid;
                break;
            case "21":
                iconId = R.drawable.ic_reward_topic_grid;
                break;
            case "22":
                iconId = R.drawable.ic_select_focustopic_grid;
                break;
            case "30":
                iconId = R.drawable.ic_contest_grid;
                break;
            case "40":
                iconId = R.drawable.ic_select_grid;
                break;
            case "70":
                iconId = R.drawable.ic_active_grid;
                break;
            case "110":
            default:
                iconId = -1;
        }
        // -1 marks "no badge". GONE removes the icon from the layout, so a recycled holder does
        // not keep an earlier card's badge.
        if (iconId == -1) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconId);
        }
    }

    /**
     * Headers and footers span both columns. Without full span, the header would take the width of
     * a single column.
     */
    @Override
    public void onBindHeaderFooterViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setFullSpan(true);
        holder.itemView.setLayoutParams(lp);
        super.onBindHeaderFooterViewHolder(holder, viewType, position);
    }

    /**
     * Tags the card with its feed id, then binds the user row, the media and the click actions, in
     * that order.
     */
    void bindGridCard(Feed feed, RecyclerView.ViewHolder holder, int position) {
        FollowingGridViewHolder gridViewHolder = (FollowingGridViewHolder) holder;
        gridViewHolder.itemView.setTag(feed.getFeedId());
        bindUserInfo(feed, gridViewHolder);
        bindMedia(feed, gridViewHolder);
        bindActions(feed, gridViewHolder, position);
    }

    /**
     * The avatar and the nickname share one listener. It opens ProfileInfoFragmentActivity with
     * identity type 0 and the feed author's user id.
     */
    private void bindUserInfo(final Feed feed, FollowingGridViewHolder holder) {
        View.OnClickListener userInfoOnclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FollowingGridAdapter.class);
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value",
                        feed.getUser().getUserId());
                intent.setClass(context, ProfileInfoFragmentActivity.class);
                context.startActivity(intent);
            }
        };
        final ImageView userPhoto = holder.userPhoto;
        ((CircleView) userPhoto).setLevel(feed.getUser().getLevel());
        ImageLoader.INSTANCE.displayImage(context, userPhoto, feed
                .getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);
        userPhoto.setOnClickListener(userInfoOnclick);

        TextView username = holder.username;
        username.setText(feed.getUser()
                .getNickname());
        username.setOnClickListener(userInfoOnclick);

        // The time view is always made visible, but its text is only set when the feed description
        // is non-empty. The description is the value passed to formatPublishTimeText.
        holder.publishTime.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(feed.getDescription())) {
            // Feeds with source type 1 show a fixed label instead of a formatted time.
            if (feed.getSourceType() == 1) {
                holder.publishTime.setText("\u63a8\u8350");
            } else {
                String time = DateUtils2.formatPublishTimeText(
                        feed.getDescription(), context);
                holder.publishTime.setText(time);
            }
        }
    }

    /**
     * Hides all four overlays first, so a recycled holder starts clean. bindCover's load callback
     * then shows the overlays that apply once the image is ready.
     */
    private void bindMedia(Feed feed, FollowingGridViewHolder holder) {
        holder.gifIcon.setVisibility(View.GONE);
        holder.videoDuration.setVisibility(View.GONE);
        holder.videoIcon.setVisibility(View.GONE);
        holder.photoCount.setVisibility(View.GONE);

        bindCover(feed, holder);
        bindLabel(feed, holder);
    }

    private void bindCover(final Feed feed, final FollowingGridViewHolder holder) {
        // The photo count is shown only for feeds of a type other than 2 with more than one photo.
        // For example, 3 photos shows "3", while 1 or 0 photos hides it.
        if (2 == feed.getType()
                || 1 >= feed.getPhotoCount()) {
            holder.photoCount.setVisibility(View.GONE);
        } else {
            holder.photoCount.setVisibility(View.VISIBLE);
            holder.photoCount.setText(feed.getPhotoCount() + "");
        }
        // Height over width, clamped to [0.4, 3.4]. The thumbnail height is itemWidth * ratio. For
        // a 1000x500 cover, the ratio is 0.5 and the height at 486 wide is 243 px.
        float ratio = computeRatio(feed.getCoverHeight(), feed.getCoverWidth());
        int coverHeight = (int) (itemWidth * ratio);
        // The thumb's existing params must be FrameLayout ones, or this cast throws.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.thumb.getLayoutParams();
        if (params == null)  {
            params = new FrameLayout.LayoutParams(-1, coverHeight);
        } else {
            params.height = coverHeight;
        }
        holder.thumb.setLayoutParams(params);
        // The image is requested at exactly the thumbnail size, itemWidth by coverHeight.
        ImageLoader.INSTANCE.displayImage(context, holder.thumb, feed.getCoverUrl(),
        ImageOptions.sizedOptions3(itemWidth, coverHeight, null),
                new LoadCallback() {

                    @Override
                    public void onStart2() {

                    }

                    @Override
                    public void onResourceReady(Object drawable) {
                        // The overlays are set only when the image is ready. If loading fails,
                        // they stay hidden as bindMedia left them.
                        if (2 == feed.getType()) {
                            // 视频
                            holder.gifIcon.setVisibility(View.GONE);
                            holder.videoIcon.setVisibility(View.VISIBLE);
                            // The anonymous flag switches the badge background and its left
                            // padding: 20 dp instead of 16 dp.
                            if (feed.isAnonymous()) {
                                holder.videoDuration.setPadding(
                                        CommonUtils.dipToPx(context, 20), 0, 0, 0);
                                holder.videoDuration
                                        .setBackgroundResource(R.drawable.icon_vr_duration);
                            }  else {
                                holder.videoDuration.setPadding(
                                        CommonUtils.dipToPx(context, 16), 0, 0, 0);
                                holder.videoDuration
                                        .setBackgroundResource(R.drawable.icon_video_duration);
                            }
                            holder.videoDuration.setVisibility(View.VISIBLE);
                            holder.videoDuration.setText(CommonUtils.formatDuration(
                                    XApplication.getContext(), feed.getVideoTime()));
                        } else {
                            // 图片
                            holder.videoDuration.setVisibility(View.GONE);
                            // A non-video anonymous feed reuses the duration badge to show a fixed
                            // "360°" text.
                            if (feed.isAnonymous()) {
                                holder.videoDuration.setPadding(
                                        CommonUtils.dipToPx(context, 20), 0, 0, 0);
                                holder.videoDuration
                                        .setBackgroundResource(R.drawable.icon_vr_duration);
                                holder.videoDuration.setVisibility(View.VISIBLE);
                                holder.videoDuration.setText("360\u00b0");
                            } else {
                                holder.videoDuration.setVisibility(View.GONE);
                            }
                            // gif动图
                            if (feed.hasGifImage()) {
                                holder.gifIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.gifIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {

                    }
                });

    }

    /**
     * When the topic has both a subject id and a name, they are wrapped in a NeoLabel and shown
     * with the tags and @-users. Otherwise only the tags and @-users are shown.
     */
    private void bindLabel(Feed feed, FollowingGridViewHolder holder) {
        // feed.getTopic() must be non-null. An empty id or name selects the branch without a
        // label.
        String id = feed.getTopic().getSubjectId();
        String name = feed.getTopic().getName();
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
            NeoLabel label = new NeoLabel();
            label.setSubjectId(id);
            label.setName(name);
            holder.description.setLabelContent(label, feed.getTags(), feed.getAtUsers());
        } else {
            holder.description.setAtContent(feed.getTags(), feed.getAtUsers());
        }
    }

    /**
     * Opens FeedDetailActivity for the feed. For a comment click, the intent action is chosen by
     * the feed's forward count: above 0 selects the comment action, otherwise the add-comment
     * action.
     */
    private void openFeedDetail(Feed feed, boolean commentClick, int position) {
        String feedId = feed.getFeedId();
        Intent intent = new Intent();
        if (commentClick) {
            if (feed.getForwardCount() > 0) {
                intent.setAction("cn.dradaria.neoshare.comment");
            } else {
                intent.setAction("cn.dradaria.neoshare.addcomment");
            }
        }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, FeedDetailActivity.class);
        intent.putExtra("source", "follow_page");
        intent.putExtra("feed_id", "" + feedId);
        List<String> ids = getFeedIds();
        // The swipe bundle is attached only when the base adapter has feed ids, so the detail page
        // gets the id list and this card's position.
        if (null != ids && ids.size() > 0) {
            String sinceId = getLastFeedId();
            // The last feed id is parsed as an int: "1024" becomes 1024, and an empty id becomes
            // -1. A non-numeric id throws NumberFormatException.
            int num = TextUtils.isEmpty(sinceId) ? -1 : Integer.valueOf(sinceId);
            Bundle bundle = FeedBundles.createSinceIdBundle(15, ids, num);
            // Carries the base adapter's headCount under "follow_option".
            bundle.putInt("follow_option", headCount);
            intent.putExtra("swipe", bundle);
            // Copies the bundle's "type" value, or 0 when the bundle has none.
            intent.putExtra("type", bundle.getInt("type", 0));
            intent.putExtra("feed_detail_swap_index", position);
        }
        context.startActivity(intent);
    }

    /**
     * One listener serves the thumb, the user row and the description, which open the detail page,
     * and the comment view, which opens it with a comment action. The like view has its own
     * listener.
     */
    private void bindActions(final Feed feed, FollowingGridViewHolder holder, final int position) {
        View.OnClickListener feedActionOnclick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FollowingGridAdapter.class);
                // Views are told apart by id. Any other id is ignored.
                switch (v.getId()) {
                    case R.id.thumb_iv:
                    case R.id.user_info_ll:
                    case R.id.description_tv:
                        openFeedDetail(feed, false, position);
                        break;
                    case R.id.comment_view:
                        openFeedDetail(feed, true, position);
                        break;
                    default:
                        break;
                }
            }
        };
        bindCommentCount(feed, holder);
        holder.commentView.setOnClickListener(feedActionOnclick);

        holder.likeView.setLikeStatus(feed.getLiked());
        holder.likeView.setLikeCount(feed.getThumbCount());
        holder.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {

            @Override
            public void onLike(View view) {
                // The like goes ahead only when checkLoginAndNotify returns false.
                if (!AccountPrefs.checkLoginAndNotify(
                        (Activity)context)) {
                    // Source type 1 is tracked as a recommendation praise event, and any other
                    // source type as a photo feed favorite, before the toggle itself.
                    if (1 == feed.getSourceType()) {
                        UmengEventTracker.FollowRecommendEvents.clickPraise();
                    } else {
                        UmengEventTracker.UserFavoriteEvents.photoFeed();
                    }
                    EventTracker.FavorEvents.trackToggleFavor(context,
                            EventTracker.FavorEvents.followingPageFeed, feed.getFeedId());
                    toggleLike(feed);
                }
            }

        });

        holder.userInfoLayout.setOnClickListener(feedActionOnclick);
        holder.description.setOnClickListener(feedActionOnclick);
        holder.thumb.setOnClickListener(feedActionOnclick);
    }

    /**
     * Synchronized on the adapter. A null feed shows the sending toast, and no network shows the
     * error toast with nothing changed. Otherwise the local like state is flipped and the row
     * redrawn before FavoriteToggler sends the request.
     */
    private synchronized void toggleLike(Feed feed) {
        if (feed == null) {
            ToastUtil.showToast(R.string.sending_msg);
            return;
        }
        boolean networkAvaliable = NetworkUtils.isNetworkAvailable();
        if (!networkAvaliable) {
            ToastUtil.showToast(R.string.network_error);
            return;
        }
        // Called with the inverted liked flag, so the list entry changes before any network reply
        // arrives.
        toggleFavorList(feed, !feed.getLiked());
        // The row is found again by feed id, not by its bind-time position.
        notifyDataItemChanged(indexOfFeed(feed.getFeedId()));
        FavoriteToggler favoriteToggler = new FavoriteToggler(context, feed);
        favoriteToggler.toggleFavorite();
    }

    /**
     * The count comes from getForwardCount. For example, 150 shows "99" followed by the plus
     * string, 42 shows "42", and 0 or a negative count shows an empty text.
     */
    private void bindCommentCount(Feed feed, FollowingGridViewHolder holder) {
        if (feed.getForwardCount() > 99) {
            holder.commentNum.setText("99"
                    + context.getResources().getString(R.string.plus));
        } else if (feed.getForwardCount() > 0) {
            holder.commentNum.setText(feed.getForwardCount() + "");
        } else {
            holder.commentNum.setText("");
        }
    }

    @Override
    public void addData(List<Feed> data) {
        if (data != null) {
            int startIndex = dataList.size();
            int addCount = data.size();
            dataList.addAll(data);
            notifyItemRangeInserted(startIndex + getHeaderCount(), addCount);
        }
    }

    /**
     * Returns height over width, clamped to [0.4, 3.4]; a zero on either side gives 1.0. For
     * example, 4000x1000 gives 4.0, clamped to 3.4. 300x1000 gives 0.3, raised to 0.4. A negative
     * height with a positive width also ends at 0.4.
     */
    private float computeRatio(int height, int width) {
        final float defalutRatio = 1.0f;
        final float minRatio = 0.4f;
        final float maxRatio = 3.4f;

        float ratio = defalutRatio;
        if (0 == height || 0 == width) {
            ratio = defalutRatio;
        } else {
            float rt = (float) height / width;
            if (rt > maxRatio) {
                ratio = maxRatio;
            } else if (rt < minRatio) {
                ratio = minRatio;
            } else {
                ratio = rt;
            }
        }
        return ratio;
    }
}
