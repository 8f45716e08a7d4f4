/*
 * Backs a ListView of labels, each row showing a title, counts and a strip of post thumbnails as
 * long as the row layout holds. The adapter's labelType picks how rows bind: hot_tag rows get a
 * subscribe toggle whose network result comes back through subscribeHandler, which updates the Tag
 * and sends a broadcast, and hot_topic rows get a participate button. getView builds and caches a
 * LabelViewHolder per new row, then bindViewHolder fills it on every call. Clicks on the title or
 * a thumbnail open either ContestActivity or the label's own detail screen.
 */
package cn.dradaria.neoshare.discovery.label;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.Active;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.LabelPost;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.Tag;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.discovery2.TagSubscribeRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.GridItemView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class LabelListAdapter extends BaseAdapter {

    /**
     * Application context for inflation and string lookup; the Activity is kept separately because
     * starting screens, broadcasting and setResult need it.
     */
    private Context appContext;
    private LayoutInflater inflater;
    private ArrayList<ILabel> labels;
    private Activity activity;
    /**
     * Chooses the binding branch in bindViewHolder: "hot_tag" binds Tag rows with subscribe
     * controls, "hot_topic" binds Active rows with a participate button, and any other value binds
     * only the name, leaving posts null so the thumbnail strip is hidden.
     */
    private String labelType;
    /**
     * Copied onto every label via setSource each time its row is bound.
     */
    private String source;

    /**
     * The message codes subscribeHandler switches on; each message carries the row position in
     * arg1.
     */
    private final int msgSubscribeOk = 0;
    private final int msgSubscribeFail = 1;

    /**
     * Width in pixels of one thumbnail, also used as the height of the thumbnail strip.
     */
    private int itemWidth;

    public LabelListAdapter(Activity activity, String labelType, ArrayList<ILabel> labels, String source) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.inflater = LayoutInflater.from(appContext);
        this.labels = labels;
        this.labelType = labelType;
        // Example: a 1080 px wide device with a 36 px margin and a 15 px gap gives (1080 - 72 -
        // 45) / 4 = 240 px, with integer division dropping any remainder.
        int margin = appContext.getResources().getDimensionPixelSize(R.dimen.dimen_36);
        int space = appContext.getResources().getDimensionPixelSize(R.dimen.dimen_15);

        // Four thumbnails per row between two side margins and three gaps
        itemWidth = (XApplication.getDeviceWidth() - 2 * margin - 3 * space) / 4;
        this.source = source;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so the list shows no rows before labels are set.
        return labels == null ? 0 : labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item must be a NeoLabel; bindViewHolder casts further to Tag or Active depending
        // on labelType.
        NeoLabel label = (NeoLabel) labels.get(position);
        LabelViewHolder holder;
        // A new row is built only when there is no recycled view, so stub inflation and child
        // lookups happen once per row, not once per bind.
        if (convertView == null) {
            holder = new LabelViewHolder();
            convertView = inflater.inflate(R.layout.tag_list_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.label_name);

            holder.postViews = new ArrayList<GridItemView>();
            holder.postsContainer = (LinearLayout) convertView.findViewById(R.id.label_posts);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.subscribeNumView = (TextView) convertView.findViewById(R.id.subcrible_num);
            holder.postNumView = (TextView)convertView.findViewById(R.id.posts_num);
            holder.titleContainer = (LinearLayout)convertView.findViewById(R.id.label_title);

            // Either the item's own type or the adapter's labelType can trigger the stub, and the
            // choice is fixed when the row is first built, so a recycled row keeps whichever
            // controls its first label needed.
            if (label.getType().equals("hot_tag") || labelType.equals("hot_tag")) {
                ViewStub focusStub = (ViewStub) convertView.findViewById(R.id.foucus_btn_stub);
                focusStub.inflate();
                holder.focusButton = (ImageView) convertView.findViewById(R.id.foucus_btn);
                holder.focusParent = (LinearLayout)convertView.findViewById(R.id.focus_parent);
                holder.followStatus = (ImageView) convertView.findViewById(R.id.follow_status);
            } else if (label.getType().equals("hot_topic") || labelType.equals("hot_topic")) {
                ViewStub focusStub = (ViewStub) convertView.findViewById(R.id.participate_btn_stub);
                focusStub.inflate();
                holder.participateButton = (TextView) convertView.findViewById(R.id.participate_btn);
                // Topic rows show a participant count in postNumView, so the subscriber count is
                // hidden.
                holder.subscribeNumView.setVisibility(View.GONE);
            }
            holder.postsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, itemWidth));
            // Every child of the posts container is cast to GridItemView, so the layout must hold
            // only those; their count caps how many thumbnails a row can show.
            int count = holder.postsContainer.getChildCount();
            for (int i = 0; i < count; i ++) {
                GridItemView item = (GridItemView)holder.postsContainer.getChildAt(i);
                holder.postViews.add(item);
            }
            // The holder is read back from the same key when the row is reused.
            convertView.setTag(R.id.neolabel_adapter, holder);
        } else {
            holder = (LabelViewHolder) convertView.getTag(R.id.neolabel_adapter);
        }
        bindViewHolder(holder, position);
        // Every row shows its divider except the last; a single-row list hits the position 0
        // branch first, so its only row keeps the divider.
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else if (position == getCount() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Replaces the list reference instead of copying it, so later changes the caller makes to that
     * list appear on the next redraw.
     */
    public void updateLabels(ArrayList<ILabel> labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }

    // Applies the subscribe result to the tag at msg.arg1
    Handler subscribeHandler = new Handler() {
        // The no-argument Handler is tied to the Looper of the thread that built the adapter, so
        // the list changes and notifyDataSetChanged below run there, not on the network callback's
        // thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case msgSubscribeOk:
                // arg1 is the position captured when the request was sent, and it indexes whatever
                // list labels holds now; the item there must be a Tag.
                int pos = msg.arg1;
                Tag neoSubscribeItem = (Tag) labels.get(pos);
                // The server accepted the toggle, so local state flips and the count follows: an
                // unsubscribed tag with 10 subscribers becomes subscribed with 11, and toggling
                // back returns it to 10.
                neoSubscribeItem.setUserIsSubscribe(!neoSubscribeItem.getUserIsSubscribe());
                neoSubscribeItem.setSubscribing(false);
                int delta = neoSubscribeItem.getUserIsSubscribe() ? 1 : -1;
                neoSubscribeItem.setTotalSubscribe(neoSubscribeItem.getTotalSubscribe() + delta);

                notifyDataSetChanged();
                // Receivers registered for this action learn that a subscription changed.
                Intent intent = new Intent("cn.dradaria.neoshare.label.subscribe_changed");
                activity.sendBroadcast(intent);
                break;
            case msgSubscribeFail:
                pos = msg.arg1;
                Tag item = (Tag) labels.get(pos);
                // On failure only the spinner flag is cleared; the subscription and the count stay
                // as they were.
                item.setSubscribing(false);
                notifyDataSetChanged();
                break;
            default:
                break;
            }

        }
    };

    /**
     * action is 1 to subscribe and 0 to cancel, as bindViewHolder picks it from the current state;
     * both outcomes reach subscribeHandler as a message with the row position.
     */
    public void requestSubscribe(int id, int action, final int position) {
        new TagSubscribeRequest(id, action, new ResultCallback() {

            @Override
            public void onSuccess(Object data) {
                onSubscribeResult((JsonBaseParser) data);
            }

            @Override
            public void onFail(NetworkException exception) {
                Message msg = subscribeHandler.obtainMessage(msgSubscribeFail);
                msg.arg1 = position;
                subscribeHandler.sendMessage(msg);
            }

            public void onSubscribeResult(JsonBaseParser result) {
                // An error code of 1 is the only success; every other code is handled like a
                // network failure.
                if (result.getErrorCode() == 1) {
                    Message msg = subscribeHandler.obtainMessage(msgSubscribeOk);
                    msg.arg1 = position;
                    subscribeHandler.sendMessage(msg);
                } else {
                    Message msg = subscribeHandler.obtainMessage(msgSubscribeFail);
                    msg.arg1 = position;
                    subscribeHandler.sendMessage(msg);
                }
            }
        }).execute();
        // The result is set as soon as the request is sent, before any answer, so the caller sees
        // RESULT_OK even if the toggle later fails.
        activity.setResult(Activity.RESULT_OK);
    }

    private void bindViewHolder(final LabelViewHolder holder, final int position) {
        final NeoLabel label = (NeoLabel) labels.get(position);
        // The source is reapplied on every bind, so it also reaches labels added by updateLabels.
        label.setSource(source);

        holder.titleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, LabelListAdapter.class);
                // External activities open the contest screen with their name, status and id; all
                // other labels open their own detail screen for a result.
                if (label.getType().equals("external_activity")) {
                    Intent intent = new Intent();
                    intent.setClass(activity, ContestActivity.class);
                    intent.putExtra("source", "contest_list");
                    intent.putExtra("action_name", label.getName());
                    intent.putExtra("action_status", label.getStatus());
                    intent.putExtra("action_id", label.getId());
                    activity.startActivity(intent);
                } else {
                    label.showLabelDetailActivityForResult(activity);
                }
            }
        });

        List<LabelPost> posts = null;

        // Branching here uses labelType only, while the stubs in getView also honour the item's
        // type; the casts require the items to be Tag or Active accordingly.
        if ("hot_tag".equals(labelType)) {
            final Tag tag = (Tag)labels.get(position);
            posts = tag.getPosts();
            holder.postNumView.setText(appContext.getString(R.string.post_num, tag.getTotalPost()));
            holder.subscribeNumView.setText(appContext.getString(R.string.subscribe_num, tag.getTotalSubscribe()));

            // The spinner follows the tag's subscribing flag, so a row rebound mid-request keeps
            // animating until subscribeHandler clears it.
            if (tag.isSubscribing()) {
                Animation opearAnim = AnimationUtils.loadAnimation(appContext, R.anim.comment_sending);
                holder.followStatus.setVisibility(View.VISIBLE);
                holder.followStatus.startAnimation(opearAnim);
            } else {
                holder.followStatus.clearAnimation();
                holder.followStatus.setVisibility(View.GONE);
            }

            // When canSubscribe is false, the button and its parent go INVISIBLE and keep their
            // space; otherwise the icon shows the current state.
            if (tag.getUserIsSubscribe()) {
                if (!tag.canSubscribe()) {
                    holder.focusButton.setVisibility(View.INVISIBLE);
                    holder.focusParent.setVisibility(View.INVISIBLE);
                } else {
                    holder.focusButton.setVisibility(View.VISIBLE);
                    holder.focusParent.setVisibility(View.VISIBLE);
                    holder.focusButton.setImageResource(R.drawable.has_subscribe);
                }
            } else {
                if (!tag.canSubscribe()) {
                    holder.focusButton.setVisibility(View.INVISIBLE);
                    holder.focusParent.setVisibility(View.INVISIBLE);
                } else {
                    holder.focusButton.setVisibility(View.VISIBLE);
                    holder.focusParent.setVisibility(View.VISIBLE);
                    holder.focusButton.setImageResource(R.drawable.un_subscribe);
                }
            }

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, LabelListAdapter.class);
                    // The toggle runs only when checkLoginAndNotify returns false; otherwise
                    // nothing is sent.
                    if(!AccountPrefs.checkLoginAndNotify(activity)) {
                        // Marking the tag first lets a rebind during the request still show the
                        // spinner.
                        tag.setSubscribing(true);
                        Animation opearAnim = AnimationUtils.loadAnimation(appContext,
                                R.anim.comment_sending);
                        holder.followStatus.setVisibility(View.VISIBLE);
                        holder.followStatus.startAnimation(opearAnim);
                        // Already subscribed means cancel (0); not subscribed means subscribe (1).
                        int action = 1;
                        if (tag.getUserIsSubscribe()) {
                            action = 0;
                            UmengEventTracker.LabelEvents.cancelSubscribeLabel();
                        } else {
                            UmengEventTracker.LabelEvents.subscribeLabel();
                        }
                        // The position passed here is the one bound when the listener was made, so
                        // it must still index this tag when the answer arrives.
                        requestSubscribe(tag.getId(), action, position);
                    }
                }
            };
            holder.focusParent.setOnClickListener(clickListener);
            holder.focusButton.setOnClickListener(clickListener);
        } else if ("hot_topic".equals(labelType)) {
            final Active active = (Active)labels.get(position);
            posts = active.getPosts();
            holder.postNumView.setText(appContext.getString(R.string.participate_num, active.getTotalActor()));
            // Only topics whose status is "enable" offer the participate button; others hide it
            // with GONE.
            if (active.getStatus().equals("enable")) {
                holder.participateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, LabelListAdapter.class);
                        if (!AccountPrefs.checkLoginAndNotify(activity)) {
                            Intent intent = new Intent(appContext, ImageSelectionActivity.class);
                            // The label id goes into the extra as a string.
                            intent.putExtra("label_id", "" + active.getId());
                            intent.putExtra("label_name", active.getName());
                            activity.startActivity(intent);
                        }
                    }
                });
                holder.participateButton.setVisibility(View.VISIBLE);
            } else {
                holder.participateButton.setVisibility(View.GONE);
            }
        }

        holder.nameView.setText(label.getName());

        // A null or empty post list hides the strip and ends binding here, leaving the thumbnail
        // views untouched.
        if (posts == null || posts.size() == 0) {
            holder.postsContainer.setVisibility(View.GONE);
            return;
        }

        holder.postsContainer.setVisibility(View.VISIBLE);

        int postViewsCount = holder.postViews.size();
        int postsCount = posts.size();
        // Views are filled in order: with 4 views and 2 posts, views 0 and 1 show posts and views
        // 2 and 3 are hidden; posts beyond the view count are not shown.
        for (int i = 0; i < postViewsCount; i++) {
            final GridItemView item = holder.postViews.get(i);
            ImageView thumbnail = item.getThumbnail();

            if (i < postsCount) {
                final LabelPost post = posts.get(i);
                ImageLoader.INSTANCE
                        .displayImage(activity, thumbnail, post.getConverThumbnailUrl(), ImageOptions.configOptions(null), null);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, LabelListAdapter.class);
                        // Same routing as the title click, except that the detail path also
                        // records a tracking event.
                        if (label.getType().equals("external_activity")) {
                            Intent intent = new Intent();
                            intent.setClass(activity, ContestActivity.class);
                            intent.putExtra("source", "contest_list");
                            intent.putExtra("action_name", label.getName());
                            intent.putExtra("action_status", label.getStatus());
                            intent.putExtra("action_id", label.getId());
                            activity.startActivity(intent);
                        } else {
                            UmengEventTracker.HomePageEvents.subscribeDetail();
                            label.showLabelDetailActivityForResult(activity);
                            if ("hot_topic".equals(label.getType())) {
                            }
                        }
                    }
                });

                // Type 2 posts are videos or panoramas with a duration
                if (2 == post.getType()) {
                    // Within type 2, isPano decides between the pano overlay and the video
                    // overlay.
                    if (post.isPano()) {
                        item.setPanoView(post.getVideoTime());
                    } else {
                        item.setVideoView(post.getVideoTime());
                    }
                } else {
                    // Other types get the GIF flag set either way, plus a pano mark when isPano
                    // holds.
                    item.setGifView(post.isGif());
                    if (post.isPano())
                        item.showPanoMark();
                }

            } else {
                // Slots past the last post are hidden, which also covers a recycled row that
                // showed more posts before.
                item.hideView();
            }

        }

    }

    /**
     * Caches the row's views so binding avoids repeated findViewById; focusButton, focusParent,
     * followStatus and participateButton stay null unless their stub was inflated for this row.
     */
    private static class LabelViewHolder {
        public TextView nameView;
        public TextView subscribeNumView;
        public TextView postNumView;
        public TextView participateButton;
        public ImageView focusButton;
        public LinearLayout focusParent;
        public ImageView followStatus;
        public ArrayList<GridItemView> postViews;
        public LinearLayout postsContainer;
        public View divider;
        public LinearLayout titleContainer;
    }
}
