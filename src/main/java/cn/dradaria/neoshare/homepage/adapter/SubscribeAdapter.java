/*
 * Binds each tag in the list into a row showing its name, post and subscriber counts, a subscribe
 * toggle and a strip of post thumbnails. Tapping a row opens ContestActivity for tags of type
 * "external_activity" and the tag's detail screen otherwise. Tapping the toggle marks the tag as
 * subscribing, starts the spinner and sends TagSubscribeStatusRequest. The request callback
 * updates the tag and calls notifyDataSetChanged, so the row is rebound from the tag's new state.
 * The shared hideSubscribe flag is read at bind time, and showSubscribe and hideSubscribe change
 * it and rebind every row.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.LabelPost;
import cn.dradaria.neoshare.discovery.model.Tag;
import cn.dradaria.neoshare.network.discovery2.TagSubscribeStatusRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.GridItemView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class SubscribeAdapter extends BaseRecyclerAdapter<ILabel> {

    /**
     * Pixel size of one thumbnail cell, also used as the height of the post strip.
     */
    private int itemWidth = 0;
    private Activity activity;
    private boolean hideSubscribe;

    public SubscribeAdapter(Context context, boolean hideSubscribe) {
        super(context);
        // Four columns: the device width minus two dimen_36 margins and three dimen_15 gaps,
        // divided by 4 with integer division; e.g. with 1080, 108 and 45 px this is (1080 - 216 -
        // 135) / 4 = 182.
        itemWidth = (XApplication.getDeviceWidth() - context.getResources().getDimensionPixelSize(
                R.dimen.dimen_36) * 2 - context.getResources().getDimensionPixelSize(
                R.dimen.dimen_15) * 3) / 4;
        // The context must be an Activity or this cast throws; the activity is later used to start
        // screens and send the subscription broadcast.
        activity = (Activity) context;
        initAdapter();
        this.hideSubscribe = hideSubscribe;
    }

    /** Shows the subscribe buttons of the tags that can be subscribed. */
    public void showSubscribe() {
        hideSubscribe = false;
        notifyDataSetChanged();
    }

    /** Hides every tag's subscribe button. */
    public void hideSubscribe() {
        hideSubscribe = true;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.list_label_item, parent, false);
        return new LabelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, int dataIndex) {
        // Rows are read from dataList by dataIndex, not by adapter position.
        super.onBindViewHolder(holder, position, dataIndex);
        bindLabelItem(holder, dataIndex);
    }

    private void bindLabelItem(RecyclerView.ViewHolder holder, int dataIndex) {
        // Every ILabel in dataList must be a Tag, or this cast throws ClassCastException.
        final Tag tag = (Tag) dataList.get(dataIndex);
        final List<LabelPost> posts = tag.getPosts();
        final LabelViewHolder labelHolder = (LabelViewHolder) holder;
        labelHolder.nameView.setText(tag.getName());
        labelHolder.labelParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SubscribeAdapter.class);
                // getType() must not be null here, since equals is called on it.
                if (tag.getType().equals("external_activity")) {
                    Intent intent = new Intent();
                    intent.setClass(activity, ContestActivity.class);
                    intent.putExtra("source", "contest_list");
                    intent.putExtra("action_name", tag.getName());
                    intent.putExtra("action_status", tag.getStatus());
                    intent.putExtra("action_id", tag.getId());
                    activity.startActivity(intent);
                } else {
                    UmengEventTracker.HomePageEvents.subscribeDetail();
                    tag.showLabelDetailActivityForResult(activity);
                }
            }

        });
        labelHolder.postsCountView.setText(context.getString(R.string.post_num,
                tag.getTotalPost()));

        labelHolder.subscribeCountView.setText(context.getString(R.string.subscribe_num,
                tag.getTotalSubscribe()));
        // Row views are recycled, so the spinner is restored or cleared from the tag's own
        // subscribing flag on every bind, not left from a previous tag.
        if (tag.isSubscribing()) {
            labelHolder.subscribeStatusView.setVisibility(View.VISIBLE);
            labelHolder.subscribeStatusView.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.comment_sending));
        } else {
            labelHolder.subscribeStatusView.clearAnimation();
            labelHolder.subscribeStatusView.setVisibility(View.GONE);
        }

        // Subscribed tags show "subscribed" in white on the finish border and others show
        // "subscribe" in black on the operate border; in both cases the button is made INVISIBLE,
        // keeping its space, when the tag can't be subscribed or hideSubscribe is set.
        if (tag.getUserIsSubscribe()) {
            if (tag.canSubscribe() && !hideSubscribe) {
                labelHolder.subscribeView.setVisibility(View.VISIBLE);
                labelHolder.subscribeView.setBackgroundResource(R.drawable.btn_border_finish);
                labelHolder.subscribeView.setText(R.string.subscribed);
                labelHolder.subscribeView.setTextColor(XApplication.getXResource().getColor(
                        R.color.white));
            } else {
                labelHolder.subscribeView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (tag.canSubscribe() && !hideSubscribe) {
                labelHolder.subscribeView.setVisibility(View.VISIBLE);
                labelHolder.subscribeView.setBackgroundResource(R.drawable.btn_border_operate);
                labelHolder.subscribeView.setText(R.string.subscribe);
                labelHolder.subscribeView.setTextColor(XApplication.getXResource().getColor(
                        R.color.black));
            } else {
                labelHolder.subscribeView.setVisibility(View.INVISIBLE);
            }
        }
        labelHolder.subscribeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SubscribeAdapter.class);
                // 0 requests a cancel and 1 a subscribe, chosen from the current state; e.g. an
                // already subscribed tag sends 0.
                int action = 0;
                // The flag is set before the request so that any rebind while it is running keeps
                // the spinner showing.
                tag.setSubscribing(true);
                labelHolder.subscribeStatusView.setVisibility(View.VISIBLE);
                labelHolder.subscribeStatusView
                        .startAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.comment_sending));
                if (tag.getUserIsSubscribe()) {
                    UmengEventTracker.LabelEvents.cancelSubscribeLabel();
                } else {
                    action = 1;
                    UmengEventTracker.LabelEvents.subscribeLabel();
                }
                requestSubscribe(tag, action);

            }
        });

        // A tag with no posts, or a null list, hides the whole strip.
        if (posts == null || posts.isEmpty()) {
            labelHolder.postParent.setVisibility(View.GONE);
        } else {
            // Only the child views already in postParent are filled: the first min(posts,
            // children) get posts and the rest are cleared; e.g. 4 children and 2 posts fill 0 and
            // 1 and clear 2 and 3, while posts beyond the child count are not shown.
            int total = posts.size();
            int postTotal = labelHolder.postParent.getChildCount();
            labelHolder.postParent.setVisibility(View.VISIBLE);
            // The strip is given a height equal to one cell width.
            labelHolder.postParent.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemWidth));

            for (int i = 0; i < postTotal; i++) {
                GridItemView postView = (GridItemView) labelHolder.postParent.getChildAt(i);
                if (i < total) {
                    final LabelPost post = posts.get(i);
                    ImageLoader.INSTANCE.displayImage(context, postView.getThumbnail(),
                            post.getConverThumbnailUrl(),
                            ImageOptions.configOptions(null), null);

                    // type 2 is a video post
                    if (2 == post.getType()) {
                        if (post.isPano()) {
                            postView.setPanoView(post.getVideoTime());
                        } else {
                            postView.setVideoView(post.getVideoTime());
                        }
                    } else {
                        // For non-video posts the GIF mark follows the post, and the pano flag is
                        // only turned on here, never off.
                        postView.setGifView(post.isGif());
                        if (post.isPano()) {
                            postView.showPanoFlag();
                        }
                    }

                } else {
                    postView.clear();
                }
            }
        }
    }

    /**
     * Sends the subscribe change for one tag; the tag object itself holds the result, and the
     * adapter is rebound from it in every outcome.
     */
    private void requestSubscribe(final Tag tag, final int action) {
        ApiRequest<Integer> request = new TagSubscribeStatusRequest(String.valueOf(tag.getId()), action,
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        handleResult((Integer) result);
                    }

                    public void handleResult(Integer result) {
                        // A result of 1 counts as success; any other value, like a network
                        // failure, only clears the subscribing flag and leaves the subscription
                        // state and count unchanged.
                        if (1 == result) {
                            tag.setUserIsSubscribe(!tag.getUserIsSubscribe());
                            tag.setSubscribing(false);
                            // Runs after the flip, so the sign follows the new state; e.g. 10
                            // subscribers and a successful subscribe gives 11.
                            tag.setTotalSubscribe(tag.getTotalSubscribe()
                                    + (tag.getUserIsSubscribe() ? 1 : -1));
                            notifyDataSetChanged();
                            // Broadcasts the subscription change to any receiver registered for
                            // this action.
                            activity.sendBroadcast(new Intent(
                                    "cn.dradaria.neoshare.label.subscribe_changed"));
                        } else {
                            tag.setSubscribing(false);
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        tag.setSubscribing(false);
                        notifyDataSetChanged();
                    }

                });
        request.setTag("request_subscribe_label");
        request.execute();
    }
}
