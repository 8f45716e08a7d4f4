/*
 * Binds contest posts into fixed-width columns whose image height follows each post, shows the
 * poster with a like control, and opens the feed detail or profile on tap. The constructor works
 * out the column width and a height cap from the screen size once, and onBindViewHolder uses both
 * to size each image and request a matching thumbnail. The post list is the one passed in and is
 * changed in place by setPosts, appendPosts, removePost and updateLikeStatus. Opening a post can
 * also hand the detail screen the ids of all loaded posts so it can swipe between them, using the
 * bundle from setExtras.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.FeedConfig;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.grid.MediaItem;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class ContestWalterFallAdapter extends CommonRcvAdapter<ContestWalterFallAdapter.ContestWalterFallHolder> {

    private static final String TAG = ContestWalterFallAdapter.class.getSimpleName();
    private List<SimplePost> posts;
    private Context context;
    private int itemWidth = 0;
    private int maxHeight = 0;
    private OnLikeClickListener likeListener;
    private String sourcePage;
    private String sourceTag;
    private Bundle extras;
    private int type ;

    public ContestWalterFallAdapter( String sourcePage,String sourceTag, int columns, List<SimplePost> posts, Context context,int type ,OnLikeClickListener likeListener) {
        super(context);
        this.context = context;
        this.sourcePage = sourcePage;
        this.sourceTag = sourceTag;
        this.posts = posts;
        this.type = type;
        int padding = this.context.getResources().getDimensionPixelSize(R.dimen.dimen_12);
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        // Splits the screen width into equal columns after columns + 1 paddings. Example: 1080 px
        // wide, 36 px padding, 2 columns gives (1080 - 108) / 2 = 486.
        itemWidth = (dm.widthPixels - (padding * (columns + 1))) / columns;
        // Caps image height at nine sixteenths of the screen height, e.g. 1920 px high gives 1080.
        maxHeight = dm.heightPixels * 9 / 16;
        this.likeListener = likeListener;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Replaces the contents of the list passed to the constructor in place, so the caller's list
     * changes too; neither this nor appendPosts notifies observers, so the caller must refresh.
     */
    public void setPosts(List<SimplePost> posts){
        this.posts.clear();
        this.posts.addAll(posts);
    }

    public void appendPosts(List<SimplePost> posts){
        this.posts.addAll(posts);
    }

    public void removePost(SimplePost post) {
        if (posts != null) {
            posts.remove(post);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is not used; every row uses the same layout.
        return createHolder(parent,viewType);
    }

    public ContestWalterFallHolder createHolder(ViewGroup parent, int viewType) {
        return new ContestWalterFallHolder(LayoutInflater.from(context).inflate(R.layout.contest_walter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ContestWalterFallHolder h = (ContestWalterFallHolder) holder;
        ImageView image = h.feedImage;
        final SimplePost post = posts.get(position);
        int thumbHeight;

        // Half width posts get a square image; others get itemWidth divided by the aspect ratio,
        // capped at maxHeight. Example: width 486 and ratio 0.3 give 1620, which is capped to
        // 1080.
        if(post.isHalfWidth()) {
            thumbHeight = itemWidth;
        } else {
            thumbHeight = (int) (itemWidth / post.getAspectRatio());
            if (thumbHeight > maxHeight) {
                thumbHeight = maxHeight;
            }
        }

        image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, thumbHeight));

        // Requests the thumbnail at the column width so the loaded image fits the sized view.
        String postUrl = post.getThumbnailUrl(itemWidth);
        NeoLog.info(TAG, "photoUrl:" + postUrl);

        // Type 2 shows the duration. The play icon is shown for type 2 and hidden for other
        // types.
        if (post.getType() == 2) {
            h.videoPlayIcon.setVisibility(View.VISIBLE);
            h.videoDuration.setVisibility(View.VISIBLE);
            h.videoDuration.setText(CommonUtils.formatDuration(getContext(), post.getSourceWidth()));
            NeoLog.info("walltag", "type : VIDEO");
        } else {

            h.videoPlayIcon.setVisibility(View.GONE);
            h.videoDuration.setVisibility(View.GONE);
            NeoLog.info("walltag", "type : Pic");
        }
        ImageLoader.INSTANCE.displayImage(context, image, postUrl, ImageOptions.sizedOptions3(itemWidth, thumbHeight, null),
                null);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ContestWalterFallAdapter.class);
                openFeedDetail(post.getFeedId());

            }
        });

        // The count label shows only when the reply count is above 1.
        if (post.getReplyCount() > 1) {
            h.photoCount.setVisibility(View.VISIBLE);
            h.photoCount.setText("" + post.getReplyCount());
        } else {
            h.photoCount.setVisibility(View.GONE);
        }

        // Posts without an extra hide the whole user area, so no avatar, name or like control is
        // shown for them.
        if (post.getExtra() != null) {
            h.userArea.setVisibility(View.VISIBLE);
            ImageLoader.INSTANCE.displayImage(getContext(), h.avatar, post.getExtra().getAvatar(), ImageOptions.avatarOptions(), null);
            h.avatar.setLevel(post.getExtra().getLevel());
            h.userName.setText(post.getExtra().getNickname());
            h.likeView.setLikeStatus(post.isPrivate());
            h.avatarParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ContestWalterFallAdapter.class);
                    openProfile(post);
                }
            });
            h.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ContestWalterFallAdapter.class);
                    openProfile(post);
                }
            });
            h.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ContestWalterFallAdapter.class);
                    openProfile(post);
                }
            });
            h.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
                @Override
                public void onLike(View v) {
                    if (likeListener != null) {
                        likeListener.onLikeClick(post, position);
                    }
                    // Runs after the listener, so the like view shows whatever state the listener
                    // left in the post's isPrivate flag.
                    h.likeView.setLikeStatus(post.isPrivate());
                }
            });
        } else {
            h.userArea.setVisibility(View.GONE);
        }
    }

    private void openProfile(SimplePost post) {
        ProfileInfoFragmentActivity.start(getContext(), String.valueOf(post.getExtra().getId()));
    }

    @Override
    public int getItemCount() {
        return posts == null ? 0 : posts.size();
    }

    /**
     * Opens the feed detail in a new task, since context may not be an Activity. With more than
     * one post and a swipe type it also sends every loaded feed id, the tapped post's index and
     * the paging values.
     */
    private void openFeedDetail(int feedID) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, FeedDetailActivity.class);
        intent.putExtra("feed_id", "" + feedID);

        boolean isSwipType= FeedConfig.isSwipeType(type);
        if(posts.size() > 1 && isSwipType) {
            List<String> feedIds = new ArrayList<String>();
            long sinceId = -1;
            int index = 0;
            // Collects ids in list order and the tapped post's index; index stays 0 if no id
            // matches. Example: ids 5, 8, 9 with 8 tapped give ["5","8","9"] and index 1.
            for (int i = 0; i < posts.size(); i++) {
                MediaItem m = posts.get(i);
                if (feedID == m.getFeedId()) {
                    index = i;
                }
                feedIds.add("" + m.getFeedId());
                if (i == posts.size() - 1) {
                    sinceId = posts.get(i).getTimestamp();
                }
            }

            // Writes into the bundle given to setExtras, so that bundle must be set before a swipe
            // open and is changed in place.
            Bundle bundle = extras;
            intent.putExtra("source", "contest_detail");
            bundle.putStringArrayList("feedIds", (ArrayList<String>) feedIds);
            // Type 10 pages by the last post's timestamp; other types page by the last post's
            // largest url and its feed id parsed back to an int.
            if(10 == type){
                bundle.putLong("sinceIdLong", sinceId);
            }else{
                bundle.putString("sort_key",posts.get(posts.size() - 1).getLargestUrl());
                bundle.putInt("sinceId", Integer.valueOf(feedIds.get(feedIds.size() - 1)));
            }
            intent.putExtra("swipe", bundle);
            intent.putExtra("type", type);
            intent.putExtra("feed_detail_swap_index", index);
        }
        context.startActivity(intent);
        ReYunTracker.trackContestFeedView(context, sourcePage, sourceTag, String.valueOf(feedID));
    }


    public class ContestWalterFallHolder extends RecyclerView.ViewHolder {

        private ImageView feedImage;
        private ImageView videoPlayIcon;
        private TextView userName;
        private TextView photoCount;
        private TextView videoDuration;
        private CircleView avatar;
        private View userArea;
        private LikeView likeView;
        private View avatarParent;

        /**
         * Reads the adapter's context, so the holder must be created through this adapter; the
         * play icon is made one twelfth of the screen width, e.g. 90 px on a 1080 px screen.
         */
        public ContestWalterFallHolder(View itemView) {
            super(itemView);
            feedImage = (ImageView) itemView.findViewById(R.id.feed_img);
            videoPlayIcon = (ImageView) itemView.findViewById(R.id.iv_video_play);
            ViewGroup.LayoutParams params = videoPlayIcon.getLayoutParams();
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            params.width = screenWidth / 12;
            videoPlayIcon.setLayoutParams(params);
            userArea = itemView.findViewById(R.id.user_area);
            avatarParent = itemView.findViewById(R.id.avatar_parent);
            userName = (TextView) itemView.findViewById(R.id.feed_user_name);
            avatar = (CircleView) itemView.findViewById(R.id.user_avator);
            likeView = (LikeView) itemView.findViewById(R.id.like_img);
            photoCount = (TextView) itemView.findViewById(R.id.photo_count);
            videoDuration = (TextView) itemView.findViewById(R.id.video_duration);
        }
    }

    /**
     * Finds the post whose feed id, as a string, equals the feed's id and whose like state
     * differs, copies the new state into its isPrivate flag and refreshes once. It stops at the
     * first such post; matching posts that already agree are skipped.
     */
    public void updateLikeStatus(Feed feed) {
        if (feed == null) {
            return;
        }
        if (posts == null) {
            return;
        }
        String updateId = feed.getId();
        boolean updatePrivate = feed.getLiked();

        for (SimplePost post : posts) {
            String postId = String.valueOf(post.getFeedId());
            boolean postLike = post.isPrivate();
            if (updateId.equals(postId) && postLike != updatePrivate) {
                post.setPrivate(updatePrivate);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Called from a row's like control with the post and the position it was bound at.
     */
    public interface OnLikeClickListener {
         void onLikeClick(SimplePost post, int position);
    }
}
