/*
 * Builds the rows of a feed detail screen in a RecyclerView: a photo area, then an action bar, a
 * row with labels, liking users and location, a comment header, and one row per comment held by
 * FeedDetailPresenter. The photo area is either one sliding view or one row per photo. setFeed
 * picks between them by checking whether any photo has a non-blank description. getItemCount,
 * getItemViewType, getCommentIndex and the refresh and remove helpers all compute positions from
 * layoutMode and the photo count, so any change to the row order must touch all of them together.
 * Clicks either go to OnDetailActionListener or start activities directly, most of them only after
 * a login check. highlightedPosition is exposed to the pull-to-refresh list through
 * PlayingPositionProvider.
 */
package cn.dradaria.neoshare.feed.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.presenter.FeedDetailPresenter;
import cn.dradaria.neoshare.feed.view.FavoritesListActivity;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.feed.widget.PhotoDisplayer;
import cn.dradaria.neoshare.feed.widget.PhotoSlidingView;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedDetailAdapter extends RecyclerView.Adapter implements
        PullToRefreshListView.PlayingPositionProvider {
    private static final String TAG = "FeedDetailAdapter";

    // Feed信息
    private Feed feed;
    // 布局模式, 0:图片滑动浏览，1:图片与描述文本混排
    private int layoutMode = 0;
    // 评论数据展示
    private FeedDetailPresenter presenter;

    /**
     * Used to inflate rows and to start activities, so it has to be a live activity and not the
     * application context.
     */
    private Activity activity;
    /**
     * Used for intents, strings, animations and event tracking, which do not need the activity.
     */
    private Context appContext;
    private Resources resources;

    /**
     * One listener is shared by the status icons of all comment rows. It tells comments apart
     * through the Comment stored as the icon's tag. bindCommentItem keeps it attached only for
     * FAILED comments.
     */
    private View.OnClickListener retryClickListener;

    /**
     * May stay null. Every click handler checks it and does nothing when it is missing.
     */
    private OnDetailActionListener actionListener;

    // 当前高亮的图片位置，-1表示无
    private int highlightedPosition = -1;

    /**
     * Passed to the sliding view on each bind, so it must be set before the first bind to take
     * effect.
     */
    private PhotoSlidingView.OnPhotoSlidingListener photoSlidingListener;

    /**
     * Resources and the application context are cached once here and reused by every bind and
     * width calculation.
     */
    public FeedDetailAdapter(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        resources = activity.getResources();
    }

    public void setRetryClickListener(OnClickListener listener) {
        this.retryClickListener = listener;
    }

    /**
     * Does not notify the RecyclerView; after changing the feed, the caller has to call
     * notifyDataSetChanged so rows are rebuilt under the new layoutMode.
     */
    public void setFeed(Feed f) {
        NeoLog.info(TAG, "setFeed:" + f);

        this.feed = f;

        // A null feed gives mode 0. A feed where any photo has a non-blank description gives mode
        // 1, with one row per photo.
        layoutMode = hasPhotoDescription(f);
    }

    /**
     * Returns 0 while there is no feed, or when mode 1 has no photos. Otherwise it adds the three
     * fixed rows after the photos, plus the presenter's comment count. For example, mode 1 with 3
     * photos and 5 comments gives 3 + 3 + 5 = 11.
     */
    @Override
    public int getItemCount() {
        int count = 0;

        count = getDataCount();

        if (count <= 0) {
            return count;
        }

        // 加上action, favor以及title等header部分
        count += 3;

        // The presenter is only read once data exists, so setPresenter must have been called
        // before a feed with photos is set and laid out.
        count += presenter.getCommentCount();

        return count;
    }

    /**
     * Both layout modes share view type 0, so the holder class for that type is chosen from
     * layoutMode at the time of creation.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_PHOTO_SLIDING:
                if (layoutMode == 0) {
                    PhotoSlidingView slidingView = new PhotoSlidingView(activity);
                    holder = new PhotoSlidingViewHolder(slidingView);
                } else {
                    View v = LayoutInflater.from(activity).inflate(R.layout.pic_details_list_item,
                            parentViewGroup, false);
                    holder = new PhotoMixedWithTextViewHolder(v);
                }
                break;
            case ITEM_ACTION:
                holder = new ActionViewHolder(LayoutInflater.from(activity).inflate(
                        R.layout.bottom_comment_view, parentViewGroup, false
                ));
                break;
            case ITEM_FAVORITES:
                holder = new FavoriteUsersViewHolder(
                        LayoutInflater.from(activity).inflate(R.layout.feed_detail_favor, parentViewGroup, false));
                break;
            case ITEM_COMMENT_TITLE:
                holder = new CommentTitleViewHolder(
                        LayoutInflater.from(activity).inflate(R.layout.feed_detail_comment_title, parentViewGroup, false));
                break;
            case ITEM_COMMENT:
                holder = new CommentItemViewHolder(
                        LayoutInflater.from(activity).inflate(R.layout.comments_list_item, parentViewGroup, false));
                break;
            default:
                break;
        }

        return holder;
    }

    /**
     * Comment rows receive a comment index rather than an adapter position. Every other row binds
     * from the feed alone.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_PHOTO_SLIDING:
                // A holder recycled under type 0 may have been built in the other mode after
                // setFeed changed layoutMode. The instanceof checks skip binding instead of
                // failing the cast.
                if (layoutMode == 0 && holder instanceof PhotoSlidingViewHolder) {
                    bindPhotoSliding((PhotoSlidingViewHolder) holder);
                } else {
                    if (holder instanceof PhotoMixedWithTextViewHolder) {
                        bindPhotoMixedWithText((PhotoMixedWithTextViewHolder) holder, position);
                    }
                }
                break;
            case ITEM_ACTION:
                bindActionViewHolder((ActionViewHolder) holder);
                break;
            case ITEM_FAVORITES:
                bindFavoriteUsers((FavoriteUsersViewHolder) holder);
                break;
            case ITEM_COMMENT_TITLE:
                bindCommentTitle((CommentTitleViewHolder) holder);
                break;
            case ITEM_COMMENT:
                // The index is fixed in the click listeners when the row binds, so later shifts
                // must rebind the row; removeCommentItem does this.
                bindCommentItem((CommentItemViewHolder) holder, getCommentIndex(position));
                break;
            default:
                break;
        }
    }

    // 从RecyclerView的position计算到评论的实际下标
    private int getCommentIndex(int position) {
        int index =  -1;

        if (feed == null || feed.getPhotos() == null) {
            return index;
        }

        // The offset is the number of rows before the first comment. With 3 photos in mode 1,
        // position 6 maps to comment 0. In mode 0 it is the single photo row plus the three fixed
        // rows.
        int offset = layoutMode == 0 ? 4 : feed.getPhotos().size() + 3; // 图片，action，点赞用户列表，评论列表头
        index = position - offset;

        return index;
    }

    /**
     * Returns -1 without a feed, but getItemCount is 0 in that case, so RecyclerView does not ask
     * for it.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        if (feed == null || feed.getPhotos() == null) {
            viewType = -1;
            return viewType;
        }

        // action is the last photo position, so the fixed rows follow it. In mode 1 with 3 photos,
        // positions 0 to 2 are photos, 3 is the action bar, 4 is favorites, 5 is the comment
        // title, and 6 and beyond are comments.
        int action = layoutMode == 0 ? 0 : feed.getPhotos().size() - 1; // 图片，action，点赞用户列表，评论列表头
        // Returns ITEM_PHOTO_SLIDING (0) for every photo position in either mode.
        if (position <= action) {
            return viewType;
        } else if (position == action + 1) {
            viewType = ITEM_ACTION;
        } else if (position == action + 2) {
            viewType = ITEM_FAVORITES;
        } else if (position == action + 3) {
            viewType = ITEM_COMMENT_TITLE;
        } else {
            viewType = ITEM_COMMENT;
        }

        return viewType;
    }


    /**
     * These view type values are the cases matched in onCreateViewHolder and onBindViewHolder.
     * ITEM_PHOTO_SLIDING covers both the sliding view and the mixed photo rows.
     */
    private static final int ITEM_PHOTO_SLIDING = 0;
    private static final int ITEM_ACTION = 1;
    private static final int ITEM_FAVORITES = 2;
    private static final int ITEM_COMMENT_TITLE = 3;
    private static final int ITEM_COMMENT = 4;

    // 图片部分占用的条目数
    public int getPhotoItemCount() {
        // In mode 1 this reads the feed's photos, so it needs a feed to have been set.
        return layoutMode == 0 ? 1 : feed.getPhotos().size();
    }


    // ================ 相关bind方法 ================

    private void bindActionViewHolder(ActionViewHolder actionViewHolder) {
        // Listeners are replaced on every bind so they always act on the current feed. A true
        // result from checkLoginAndNotify stops the comment, collect, share and more actions,
        // while a like is forwarded without that check.
        actionViewHolder.likeView.setLikeStatus(feed.getLiked());
        actionViewHolder.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override
            public void onLike(View v) {
                if (actionListener != null) {
                    actionListener.onLikeClicked();
                }
            }
        });
        actionViewHolder.likeView.setLikeCount(feed.getThumbCount());

        actionViewHolder.commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                if (actionListener != null) {
                    if (!AccountPrefs.checkLoginAndNotify(activity)) {
                        actionListener.onCommentClicked();
                    }
                }
            }
        });

        // The collect button's selected state shows the feed's getTop() flag.
        actionViewHolder.collectButton.setSelected(feed.getTop());
        actionViewHolder.collectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                if (actionListener != null) {
                    if (!AccountPrefs.checkLoginAndNotify(activity)) {
                        actionListener.onCollectClicked();
                    }
                }
            }
        });

        actionViewHolder.shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                if (actionListener != null) {
                    if (!AccountPrefs.checkLoginAndNotify(activity)) {
                        actionListener.onShareClicked();
                    }
                }
            }
        });

        actionViewHolder.moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                if (actionListener != null) {
                    if (!AccountPrefs.checkLoginAndNotify(activity)) {
                        actionListener.onMoreClicked();
                    }
                }
            }
        });
    }

    /**
     * Hides the location line when the feed's location has an empty address. It reads
     * getLocation() without a null check, so the feed must carry a location object.
     */
    private void bindLocation(FavoriteUsersViewHolder holder) {
        if (TextUtils.isEmpty(feed.getLocation().getAddress())) {
            holder.locationText.setVisibility(View.GONE);
        } else {
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(feed.getLocation().getAddress());
        }
    }

    /**
     * position is both the adapter position and the photo index, because photo rows start at 0 in
     * mode 1.
     */
    private void bindPhotoMixedWithText(PhotoMixedWithTextViewHolder holder, final int position) {
        Photo p = feed.getPhotos().get(position);
        LogUtil2.logInfoTag("PhotoDisplayer", "bindPhotoMixedWithTextView holder.photoId: " + holder.photoId);
        // holder.photoId is null on first bind, so equals fails and the content counts as updated.
        // Rebinding the same photo passes false, which lets the displayer keep what it already
        // shows.
        boolean isContentUpdated = !p.getPhotoId().equals(holder.photoId) ? true : false;
        // While a pull is in progress, this row becomes the highlighted position. When the pull
        // ends, the highlight is cleared only if this row still holds it, so a highlight taken
        // over by another row is left alone.
        holder.displayer.display(feed, position, isContentUpdated, new PullToRefreshListView.PullStateListener() {
            @Override
            public void onPullStateChanged(boolean isPulling) {
                if (isPulling) {
                    setHighlightedPosition(position);
                } else {
                    // 当前高亮位置取消
                    if (getPlayingPosition2() == position) {
                        setHighlightedPosition(-1);
                    }
                }
            }
        }, 1);
        holder.displayer.setPhotoDisplayerClickListener(new PhotoDisplayer.OnPhotoClickListener() {
            @Override
            public void onPhotoClick() {
                // 查看大图统计
                EventTracker.ViewPhotoEvents.trackViewBigPhoto(appContext,
                        EventTracker.ViewPhotoEvents.feedDetailEvent);
            }
        });

        bindPhotoDescription(holder, p);

        if (holder.divider != null) {
            // The divider shows only under the last photo, and only when that photo has a
            // description with non-whitespace text.
            if (position == feed.getPhotos().size() - 1 && !TextUtils.isEmpty(p.getDescription()) &&
                    !TextUtils.isEmpty(p.getDescription().trim())) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }

        // Stored after binding so the next bind of this holder can tell whether the photo changed.
        holder.photoId = p.getPhotoId();
    }

    /**
     * A description of only spaces or newlines counts as empty, because the trimmed text is
     * checked as well. The view is hidden in that case so the recycled view does not show old
     * text.
     */
    private void bindPhotoDescription(PhotoMixedWithTextViewHolder holder, Photo p) {
        String content = p.getDescription();

        NeoLog.info("bindPhotoDescription", "&" + content + "&");
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            NeoLog.info("bindPhotoDescription", "1");
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setContent(content);
        } else {
            NeoLog.info("bindPhotoDescription", "2");
            holder.descriptionView.setVisibility(View.GONE);
        }
    }

    /**
     * The sliding view receives the whole feed and handles all photos inside one row.
     */
    private void bindPhotoSliding(PhotoSlidingViewHolder holder) {
        holder.slidingView.setData(feed);
        holder.slidingView.setOnPhotoSlidingListener(photoSlidingListener);
    }

    /**
     * Fills the row in a fixed order: labels, then liking users, then location. Each part resets
     * its own views because the holder is reused.
     */
    private void bindFavoriteUsers(FavoriteUsersViewHolder holder) {
        bindLabels(holder);

        // 点赞用户列表
        List<User> users = User.parseUsers(feed.getTime());
        // The like section hides completely when the parsed list from feed.getTime() is null or
        // empty.
        if (users != null && users.size() > 0) {
            holder.likeContainer.setVisibility(View.VISIBLE);

            // Worked example, with dimensions resolving to 108, 36 and 72 px on a 1080 px screen.
            // The available width is 1080 - 108 - 72 = 900, each avatar slot is 72 + 36 = 108, and
            // 900 / 108 gives 8 avatars. A list of 5 users then shows 5.
            int availWidth = getLabelAvailableWidth();
            int maxUserCount = 0;
            if (availWidth > 0) {
                int itemLength = resources.getDimensionPixelSize(R.dimen.dimen_72)
                        + resources.getDimensionPixelSize(R.dimen.dimen_36);
                int itemCount = availWidth / itemLength;
                // 此时itemCount是最多能放的个数，真正能放的个数要看user数
                maxUserCount = users == null ? 0 : Math.min(users.size(), itemCount);
            } else {
                // 取不到宽度时最多显示8个
                maxUserCount = users == null ? 0 : Math.min(users.size(), 8);
            }

            // The like count text appears only when more people liked the feed than avatars are
            // shown. For example, 8 avatars out of 20 likes shows the count, and tapping it opens
            // the full list for this feed id.
            if (maxUserCount >= feed.getThumbCount()) {
                holder.likeCountText.setVisibility(View.GONE);
            } else {
                holder.likeCountText.setVisibility(View.VISIBLE);
                holder.likeCountText.setText(CommonUtils.formatCountShort(feed.getThumbCount()));
                holder.likeCountText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                        UmengEventTracker.UserFavoriteEvents.likeCount();
                        if (!AccountPrefs.checkLoginAndNotify(activity)) {
                            Intent intent = new Intent(appContext,
                                    FavoritesListActivity.class);
                            intent.putExtra("feed_id", feed.getFeedId());
                            activity.startActivity(intent);

                        }
                    }
                });
            }

            // Old avatars are cleared first; otherwise a recycled holder would add new ones after
            // those from a previous bind.
            holder.likeListLayout.removeAllViews();
            for (int i = 0; i < maxUserCount; i++) {
                CircleView image = new CircleView(appContext);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                LinearLayout.LayoutParams layoutParams = null;
                int dimen_72 = resources.getDimensionPixelSize(R.dimen.dimen_72);
                layoutParams = new LinearLayout.LayoutParams(dimen_72, dimen_72);
                // Only the avatars before the last one get a right margin, so the row ends flush
                // with the last avatar.
                if (i < maxUserCount - 1) {
                    layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.dimen_36);
                }
                image.setLayoutParams(layoutParams);
                final User user = users.get(i);
                LogUtil2.logInfoTag("zpy", "user level->" + user.getLevel());
                image.setLevel(user.getLevel());
                ImageLoader.INSTANCE.displayImage(activity, image, user.getAvatarUrl(),
                        ImageOptions.avatarOptions(), null);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                        UmengEventTracker.UserFavoriteEvents.likeAvatar();
                        // An avatar opens the profile by the user's id, while comment avatars use
                        // the comment's user name. Both are passed as identity type 0.
                        openProfile(user.getUserId());
                    }
                });

                holder.likeListLayout.addView(image);
            }
        } else {
            holder.likeContainer.setVisibility(View.GONE);
        }

        bindLocation(holder);
    }

    // 显示评论列表
    private void bindCommentItem(CommentItemViewHolder holder, final int position) {
        // position here is a comment index from getCommentIndex, not an adapter position.
        final Comment cm = presenter.getComment(position);
        NeoLog.debug("ldd","postition="  + position + " state=" + cm.getState());
        holder.username.setText(cm.getUserAlias()); // 评论用户昵称
        // A null or empty time shows the zero-minutes string instead of a formatted date.
        if (cm.getTime() == null || cm.getTime().length() == 0) {
            holder.time.setText(R.string.zero_min);
        } else {
            String formatedTime = DateUtils2.formatPublishTimeText(cm.getTime(), appContext);
            holder.time.setText(formatedTime);
        }
        final CircleView civ = (CircleView) holder.avatar;
        civ.setLevel(cm.getUserLevel());
        ImageLoader.INSTANCE.displayImage(activity, holder.avatar, cm.getUserContact(),
                ImageOptions.avatarOptions(), null);
        holder.itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                if (actionListener != null) {
                    actionListener.onCommentItemClicked(position);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (actionListener != null) {
                    actionListener.onCommentItemLongClicked(position, view);
                    return true;
                }

                return false;
            }
        });

        holder.photoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                openProfile(cm.getUserName());
            }
        });
        String remarkPhotoUrl = "";
        // The thumbnail list takes priority and is comma-separated, so only its first URL is used.
        // Without thumbnails, the single display photo URL is used. If both are empty, the remark
        // photo is hidden.
        if (!TextUtils.isEmpty(cm.getDisplayThumbUrl())) {

            String[] urls = cm.getDisplayThumbUrl().split(",");
            if (urls.length > 0) {
                remarkPhotoUrl = urls[0];
            }
        } else if (!TextUtils.isEmpty(cm.getDisplayPhotoUrl())) {
            remarkPhotoUrl = cm.getDisplayPhotoUrl();
        }

        if (!TextUtils.isEmpty(remarkPhotoUrl)) {
            LogUtil2.logErrorTag("jhf", "------------------->remarkPhotoUrl: " + remarkPhotoUrl);
            holder.remarkPhoto.setVisibility(View.VISIBLE);
            ImageLoader.INSTANCE.displayImage(activity, holder.remarkPhoto, remarkPhotoUrl,
                    ImageOptions.imageFileOptions(activity, remarkPhotoUrl), null);
            holder.remarkPhoto.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                    // The full-size viewer receives the original and display URLs, type 1 and the
                    // author's alias. A true login check result blocks opening it.
                    if (!AccountPrefs.checkLoginAndNotify(activity)) {
                        Intent intent = new Intent();
                        intent.putExtra("originUrl", cm.getDisplayOriginUrl());
                        intent.putExtra("photoPath", cm.getDisplayPhotoUrl());
                        intent.putExtra("type", 1);
                        intent.putExtra("nickName", cm.getUserAlias());
                        intent.setClass(appContext, PhotoViewDetailActivity.class);
                        activity.startActivity(intent);
                        UmengEventTracker.PhotoDetailEvents.feedsDetail();
                    }
                }
            });
        } else {
            holder.remarkPhoto.setVisibility(View.GONE);
        }

        NeoLog.info(TAG, "FeedDetail before:" + cm.getContent());
        String content = cm.getContent();
        NeoLog.info(TAG, "FeedDetail after:" + content);
        if (!TextUtils.isEmpty(remarkPhotoUrl)) {
            // Removes a newline followed by the same URL from the text, so a comment whose text
            // ends with its photo URL shows only the words above the image.
            String replace = content.replace("\n" + remarkPhotoUrl, "");
            holder.content.setAtContent(replace, cm.getAtUsers());
        } else {
            holder.content.setAtContent(content, cm.getAtUsers());
        }

        // The comment is stored as the tag so the shared retry listener can read which comment was
        // tapped.
        holder.statusIcon.setTag(cm);
        holder.statusIcon.setOnClickListener(retryClickListener);
        // The listener set just above stays only in the FAILED case; the other branches clear it,
        // so only failed comments can be retried from the icon.
        switch (cm.getState()) {
            case DONE:
                // Clears any spinning animation left from a recycled sending row before the icon
                // is hidden and the time is shown again.
                holder.statusIcon.clearAnimation();
                holder.statusIcon.setImageResource(R.drawable.ing);
                holder.statusIcon.setOnClickListener(null);
                holder.statusIcon.setVisibility(View.GONE);
                holder.time.setVisibility(View.VISIBLE);
                break;
            case SENDING:
            case DELETING:
                holder.statusIcon.setImageResource(R.drawable.ing);
                holder.statusIcon.startAnimation(AnimationUtils.loadAnimation(appContext,
                        R.anim.comment_sending));
                holder.statusIcon.setOnClickListener(null);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.INVISIBLE);
                break;
            // A failed comment keeps the icon tappable and hides the time, while the INVISIBLE
            // state keeps the row's layout height unchanged.
            case FAILED:
                holder.statusIcon.clearAnimation();
                holder.statusIcon.setImageResource(R.drawable.comment_failed);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * commentNum is the total shown in the header, while number is how many comments are actually
     * loaded. The two can differ while comments are still loading.
     */
    private void bindCommentTitle(CommentTitleViewHolder holder) {
        int commentNum = presenter.getCommentTotal();
        int number = presenter.getCommentCount();

        // A negative total from the presenter means it has none yet, so the count falls back to
        // feed.getForwardCount().
        if (commentNum < 0) {
            commentNum = feed.getForwardCount();
        }

        holder.containerView.setVisibility(View.VISIBLE);

        String numString = appContext.getString(R.string.comment_num_1, commentNum);
        holder.commentNumText.setText(numString);
        // All three status views are hidden first, so at most one of them is shown for the current
        // state.
        holder.loadingView.setVisibility(View.GONE);
        holder.loadFailView.setVisibility(View.GONE);
        holder.noCommentView.setVisibility(View.GONE);
        LogUtil2.logInfoTag("zpy", "bindCommentTitleView->" + presenter.getState().name());
        // With no loaded comments, the choice is: spinner while the presenter is in REFRESH;
        // otherwise the "no comments" view when the total is 0; otherwise the failure view if
        // loading failed. Once comments are loaded, none of the three appear.
        if (number <= 0) {
            //refresh
            if (presenter.getState().equals(FeedDetailPresenter.State.REFRESH)) {
                LogUtil2.logInfoTag("zpy", "bindCommentTitleView loading");
                holder.loadingView.clearAnimation();
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.loadingView.setImageResource(R.drawable.ing);
                holder.loadingView.startAnimation(AnimationUtils.loadAnimation(appContext,
                        R.anim.comment_sending));
            } else {
                holder.loadingView.clearAnimation();
                if (commentNum == 0) {
                    holder.noCommentView.setVisibility(View.VISIBLE);
                } else {
                    if (presenter.isLoadFailed()) {
                        holder.loadFailView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Retry does nothing when the login check returns true. Otherwise it refreshes the
        // presenter and rebinds all rows so the header reflects the new presenter state.
        holder.retryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                if (AccountPrefs.checkLoginAndNotify(activity)) {
                    return;
                }
                presenter.refresh();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The label area starts hidden and only becomes visible when at least one label was parsed.
     */
    private void bindLabels(FavoriteUsersViewHolder holder) {
        holder.labelParent.setVisibility(View.GONE);

        if (TextUtils.isEmpty(feed.getTags())) {
            return;
        }

        LogUtil2.logInfoTag("FeedDetailActivity", "bindLableInfo getTags not null" + feed.getTags());

        List<NeoLabel> lables = new ArrayList<NeoLabel>();
        // Tags are a JSON array of strings, each one parsed into its own NeoLabel. If one element
        // throws, the labels already added are kept and still shown.
        if (!TextUtils.isEmpty(feed.getTags())) {
            try {
                JSONArray jsonArray = new JSONArray(feed.getTags());
                for (int counter = 0; counter < jsonArray.length(); counter++) {
                    NeoLabel label = new NeoLabel();
                    LogUtil2.logDebugTag("FeedDetailActivity", "neolabel string:" + jsonArray.getString(counter));
                    label.parse(jsonArray.getString(counter));
                    lables.add(label);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (lables.size() > 0) {
            holder.labelParent.setVisibility(View.VISIBLE);
            addLabelViews(holder.labelLayout, lables);
        }
    }

    /**
     * Labels are rebuilt from scratch on each bind because the layout belongs to a recycled
     * holder.
     */
    private void addLabelViews(LinewrapLayout viewGroup, final List<NeoLabel> labels) {
        viewGroup.removeAllViews();

        for (int i = 0; i < labels.size(); i++) {
            final NeoLabel label = labels.get(i);
            View labelView = createLabelView(label);
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, FeedDetailAdapter.class);
                    UmengEventTracker.LabelEvents.openLabelDetail();
                    // Clicks are routed in this order: subject labels open their subject detail;
                    // labels typed "external_activity" or "activity" open ContestActivity with the
                    // name, status and id; all others are tagged with source "feed_label" and open
                    // their label detail.
                    if (label.getIfSubject()) {
                        label.showSubjectDetailActivity(appContext);
                    } else {
                        if (label.getType() != null
                                && (label.getType().equals("external_activity") || label.getType()
                                .equals("activity"))) {
                            Intent intent = new Intent();
                            intent.setClass(appContext, ContestActivity.class);
                            intent.putExtra("action_name", label.getName());
                            intent.putExtra("action_status", label.getStatus());
                            intent.putExtra("action_id", label.getId());
                            activity.startActivity(intent);
                        } else {
                            label.setSource("feed_label");
                            label.showLabelDetailActivity(appContext);
                        }
                    }
                }
            });

            viewGroup.addView(labelView);
        }
    }

    /**
     * Inflated without a parent, which leaves placing and sizing the label to the wrap layout it
     * is added to.
     */
    private View createLabelView(NeoLabel label) {
        View v = LayoutInflater.from(activity).inflate(R.layout.feeddetail_label_item, null);
        TextView tagView = (TextView) v.findViewById(R.id.label);
        int parentMargin = resources.getDimensionPixelSize(R.dimen.margin_60);
        // The maximum label width is half of the screen width minus both parent margins and the
        // label spacing, so two long labels can still share a line. For example, if these resolve
        // to 1080, 60 and 30 px, the result is (1080 - 120 - 30) / 2 = 465 px.
        int horizontalMargin = resources.getDisplayMetrics().widthPixels - parentMargin * 2;
        horizontalMargin -= resources.getDimensionPixelSize(R.dimen.label_view_horizontal_margin);
        int maxWidth = horizontalMargin / 2;
        tagView.setMaxWidth(maxWidth);
        tagView.setText(label.getName());
        return v;
    }

    /**
     * Returns the width left for the avatar row: screen width minus the dimen_108 padding and
     * dimen_36 on each side. It may be zero or negative, in which case bindFavoriteUsers falls
     * back to at most 8 avatars.
     */
    private int getLabelAvailableWidth() {
        int fullWidth = resources.getDisplayMetrics().widthPixels;
        int marginHorizontal = resources.getDimensionPixelSize(R.dimen.dimen_36);
        int padding = resources.getDimensionPixelSize(R.dimen.dimen_108);
        return fullWidth - padding - marginHorizontal * 2;
    }

    /**
     * A null name does nothing, so rows with a missing user simply ignore the tap.
     */
    private void openProfile(String theUserName) {
        if (theUserName != null) {
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", theUserName);
            intent.setClass(appContext, ProfileInfoFragmentActivity.class);
            activity.startActivity(intent);
        }
    }

    public void refreshActionItems() {
        // 位置根据layout模式决定（纯图片/文字混排）
        int pos = layoutMode == 1 ? feed.getPhotos().size() : 1;
        this.notifyItemRangeChanged(pos, 2);
    }

    /**
     * Uses the same start and range as refreshActionItems.
     */
    public void refreshCommentHeader() {
        // 位置根据layout模式决定（纯图片/文字混排）
        int pos = layoutMode == 1 ? feed.getPhotos().size() : 1;
        this.notifyItemRangeChanged(pos, 2);
    }

    public void removeCommentItem(int commentIndex) {
        // pos is the adapter position of the first comment, which is the same offset
        // getCommentIndex uses.
        int pos = layoutMode == 1 ? feed.getPhotos().size() + 3 : 4;
        // The presenter's list must already be one shorter when this runs, because RecyclerView
        // checks the new getItemCount against the removal.
        this.notifyItemRemoved(pos + commentIndex);
        // Rebinds everything from the comment title onward. This updates the header count and the
        // comment indexes held by the remaining rows' click listeners.
        this.notifyItemRangeChanged(pos - 1, getItemCount());
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * Part of PullToRefreshListView.PlayingPositionProvider. It returns -1 when no photo row is
     * highlighted.
     */
    @Override
    public int getPlayingPosition2() {
        return highlightedPosition;
    }

    /**
     * Changing the value does not notify any rows; the list reads it through getPlayingPosition2.
     */
    public void setHighlightedPosition(int pos) {
        this.highlightedPosition = pos;
    }

    /**
     * Must be called before a feed with photos is shown, because getItemCount and the comment
     * binds read the presenter.
     */
    public void setPresenter(FeedDetailPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Only starts a presenter refresh. Rows are rebound only when the caller notifies the adapter.
     */
    public void reloadComments() {
        this.presenter.refresh();
    }

    /**
     * Empty means no feed, or mode 1 with no photos, since getItemCount then returns 0 before
     * adding the fixed rows.
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Counts only the photo rows, which also serve as the test for whether anything is shown at
     * all.
     */
    public int getDataCount() {
        int count = 0;

        // Mode 0 puts every photo in one sliding row, so it counts 1; mode 1 counts one row per
        // photo.
        if (layoutMode == 0) {
            count = feed == null ? 0 : 1;
        } else {
            count = feed == null ? 0 : feed.getPhotos().size();
        }

        return count;
    }

    /**
     * The sliding view is itself the item view, so it is cast directly instead of being looked up
     * by id.
     */
    public class PhotoSlidingViewHolder extends RecyclerView.ViewHolder {
        public PhotoSlidingView slidingView;

        public PhotoSlidingViewHolder(View v) {
            super(v);
            slidingView = (PhotoSlidingView) v;
        }
    }

    // 图片与文本混排的view holder类型
    public class PhotoMixedWithTextViewHolder extends RecyclerView.ViewHolder {
        /**
         * The photo id last bound to this holder, which bindPhotoMixedWithText compares against to
         * detect a changed photo.
         */
        public String photoId;
        public PhotoDisplayer displayer;
        public CustomTextView descriptionView;
        public View divider;

        public PhotoMixedWithTextViewHolder(View v) {
            super(v);
            displayer = (PhotoDisplayer) v.findViewById(R.id.photo_displayer);
            // 描述信息
            descriptionView = (CustomTextView) v.findViewById(R.id.picture_item_description);
            descriptionView.enableCopy();
            divider = v.findViewById(R.id.divider);
        }
    }

    /**
     * One holder serves three sections: the like list, the label wrap layout and the location
     * text.
     */
    public class FavoriteUsersViewHolder extends RecyclerView.ViewHolder {
        public View likeContainer;
        public TextView likeCountText;
        public LinearLayout likeListLayout;

        public View labelParent;
        public LinewrapLayout labelLayout;

        private TextView locationText;

        public FavoriteUsersViewHolder(View v) {
            super(v);

            likeContainer = v.findViewById(R.id.like_container_ll);
            likeCountText = (TextView) v.findViewById(R.id.like_num_tv);
            likeListLayout = (LinearLayout) v.findViewById(R.id.like_list_ll);

            labelParent = v.findViewById(R.id.label_parent);
            labelLayout = (LinewrapLayout) v.findViewById(R.id.label_ll);
            // Sets an 18-dimension spacing in both directions between wrapped labels, once per
            // holder.
            labelLayout.setVerticalMargin(resources.getDimensionPixelSize(R.dimen.dimen_18));
            labelLayout.setHorizontalMargin(resources.getDimensionPixelSize(R.dimen.dimen_18));

            locationText = (TextView) v.findViewById(R.id.location);
        }
    }

    /**
     * Holds the like view and the four text buttons of the action bar. Listeners are attached in
     * bindActionViewHolder, not here.
     */
    class ActionViewHolder extends RecyclerView.ViewHolder {
        public LikeView likeView;
        public TextView commentButton;
        public TextView collectButton;
        public TextView shareButton;
        public TextView moreButton;

        public ActionViewHolder(View v) {
            super(v);

            commentButton = (TextView) v.findViewById(R.id.tv_action_comment);
            likeView = (LikeView) v.findViewById(R.id.fav_view);
            shareButton = (TextView) v.findViewById(R.id.tv_action_share);
            moreButton = (TextView) v.findViewById(R.id.tv_action_more);
            collectButton = (TextView) v.findViewById(R.id.tv_action_collect);
        }
    }

    /**
     * avatar must be a CircleView in the layout, because bindCommentItem casts it to set the level
     * badge.
     */
    public class CommentItemViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public CustomTextView content;
        public TextView time;
        public ImageView avatar;
        public View photoContainer;
        public ImageView statusIcon;
        public ImageView remarkPhoto;

        public CommentItemViewHolder(View v) {
            super(v);
            username = (TextView) v
                    .findViewById(R.id.comment_username);
            content = (CustomTextView) v.findViewById(R.id.comment);
            time = (TextView) v.findViewById(R.id.comment_time);
            avatar = (ImageView) v.findViewById(R.id.comment_photo);
            photoContainer = v.findViewById(R.id.comment_photo_view);
            statusIcon = (ImageView) v.findViewById(R.id.comm_status);
            remarkPhoto = (ImageView) v.findViewById(R.id.remark_photo);
        }
    }

    /**
     * At most one of loadingView, loadFailView and noCommentView is made visible by
     * bindCommentTitle. The retry view's listener is set on every bind.
     */
    public class CommentTitleViewHolder extends RecyclerView.ViewHolder {
        public View containerView;
        public TextView commentNumText;
        public ImageView loadingView;
        // 评论加载失败
        public View loadFailView;
        // 评论重试
        public View retryView;
        public View noCommentView;

        public CommentTitleViewHolder(View v) {
            super(v);

            containerView = v.findViewById(R.id.comment_title_view);
            commentNumText = (TextView) v.findViewById(R.id.comment_nums);
            loadingView = (ImageView) v.findViewById(R.id.comment_loading);
            loadFailView = v.findViewById(R.id.comment_load_fail);
            noCommentView = v.findViewById(R.id.no_comment);
            retryView = v.findViewById(R.id.comment_load_retry);
        }
    }

    /**
     * Returns 1 as soon as any photo has a description with non-whitespace text, otherwise 0; for
     * example, descriptions of null, a few spaces and "hi" give 1. A non-null feed must have a
     * non-null photo list.
     */
    private int hasPhotoDescription(Feed feed) {
        if (feed != null) {
            List<Photo> photoList = feed.getPhotos();
            for (int i = 0; i < photoList.size(); i++) {
                String description = photoList.get(i).getDescription();
                if (description != null && !TextUtils.isEmpty(description.trim())) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Takes effect on the next bind of the sliding row.
     */
    public void setPhotoSlidingListener(PhotoSlidingView.OnPhotoSlidingListener listener) {
        this.photoSlidingListener = listener;
    }

    /**
     * Replacing the listener affects rows bound afterwards, because the click handlers read the
     * field when they run.
     */
    public void setActionListener(OnDetailActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Implemented by the host screen to handle actions the adapter does not perform itself.
     */
    public interface OnDetailActionListener {
        void onLikeClicked();

        void onCommentClicked();

        void onCollectClicked();

        void onShareClicked();

        void onMoreClicked();

        /**
         * Both comment callbacks receive comment indexes into the presenter's list, not adapter
         * positions.
         */
        void onCommentItemClicked(int position);

        void onCommentItemLongClicked(int position, View view);
    }
}
