/*
 * Binds one contest entry row: its feed preview, the author's avatar and nickname, the vote count,
 * the rank and a vote button. Tapping the preview opens the feed detail screen by feed id, and
 * tapping the avatar or the nickname opens the author's profile by user id. The button takes one
 * of three looks, chosen from the ended flag given at construction and the entry's selected state.
 * Only the last look takes clicks, which raise the shown count by one and hand the entry to the
 * adapter's ChildClickListener.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.model.VoteChildren;
import cn.dradaria.neoshare.contest.model.VoteNode;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

/**
 * 子item 的VH
 */
public class VoteChildrenHolder extends BaseViewHolder {
    private View rootView;
    private FeedDisplayer feedDisplayer;
    private TextView serialNumView;
    private CircleView avatarView;
    private TextView usernameView;
    private TextView votesNumView;
    private TextView rankView;
    private TextView voteButton;

    private Context context;


    /**
     * Captured when the adapter builds the holder; the vote click calls it without a null check.
     */
    private ExpandRecyclerAdapter.ChildClickListener childClickListener;

    private boolean ended;

    public VoteChildrenHolder(Context context, View itemView, ExpandRecyclerAdapter.ChildClickListener childClickListener, boolean ended) {
        super(itemView);
        this.ended = ended;
        this.rootView = itemView;
        this.context = context;
        this.childClickListener = childClickListener;
        feedDisplayer = (FeedDisplayer) rootView.findViewById(R.id.vote_feed_displayer);
        serialNumView = (TextView) rootView.findViewById(R.id.serial_num);
        avatarView = (CircleView) rootView.findViewById(R.id.avatar);
        usernameView = (TextView) rootView.findViewById(R.id.username_tv);
        votesNumView = (TextView) rootView.findViewById(R.id.votes_num);
        rankView = (TextView) rootView.findViewById(R.id.rank_tv);
        voteButton = (TextView) rootView.findViewById(R.id.vote_btn);
    }


    public void bind(VoteNode vote) {
        final VoteChildren child = (VoteChildren) vote;
        feedDisplayer.setSimpleDisplay(false);
        feedDisplayer.displayFeedWithState(child, true, true);


        ImageLoader.INSTANCE.displayImage(context, avatarView, child.getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);


        // Each bind installs fresh listeners that capture this entry, so a recycled row opens the
        // current feed and profile, not an earlier one.
        feedDisplayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, VoteChildrenHolder.class);
                Intent intent = new Intent();
                intent.setClass(context, FeedDetailActivity.class);
                intent.putExtra("feed_id", child.getFeedId());
                context.startActivity(intent);
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, VoteChildrenHolder.class);
                Intent intent = new Intent();
                // Identity type 0 together with the user id picks the profile to open; the
                // nickname listener sends the same extras.
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", child.getUser().getUserId());
                intent.setClass(context, ProfileInfoFragmentActivity.class);
                context.startActivity(intent);
            }
        });

        // String concatenation turns the value into text, so setText never reads it as a string
        // resource id.
        serialNumView.setText(child.getApp() + "");

        usernameView.setText(child.getUser().getNickName());

        usernameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, VoteChildrenHolder.class);
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", child.getUser().getUserId());
                intent.setClass(context, ProfileInfoFragmentActivity.class);
                context.startActivity(intent);
            }
        });

        // getPosition2 is shown as the vote count and getIndex as the rank, each through its own
        // format string.
        votesNumView.setText(context.getString(R.string.vote_num, child.getPosition2()));
        rankView.setText(context.getString(R.string.vote_rank, child.getIndex()));
        // Ended rows get the disabled look with no click listener. Since ended never changes for
        // this holder, no earlier bind attached one either.
        if (ended) {
            voteButton.setText(R.string.has_ended);
            voteButton.setBackgroundResource(R.drawable.btn_shape_bg_disable);
            voteButton.setTextColor(ContextCompat.getColor(context,R.color.black));
        } else if (!child.isSelected()) {
            voteButton.setText(R.string.has_vote);
            voteButton.setBackgroundResource(R.drawable.btn_shape_bg_disable);
            voteButton.setTextColor(ContextCompat.getColor(context,R.color.black));
            voteButton.setOnClickListener(null);
        } else {
            voteButton.setBackgroundResource(R.drawable.btn_shape_bg_follow);
            voteButton.setTextColor(ContextCompat.getColor(context,R.color.dd191d));

            // A total of 0 shows the plain label and a positive total shows the amount. A negative
            // total sets no text, so the button keeps whatever it showed before.
            if (child.getTotal() == 0) {
                voteButton.setText(R.string.vote);
            } else if (child.getTotal() > 0) {
                voteButton.setText(context.getString(R.string.vote_with_wealth, child.getTotal()));
            }

            voteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, VoteChildrenHolder.class);
                    // The count is raised on the entry before the listener runs, so the listener
                    // sees the new value; the row text changes only on the next bind.
                    child.setPosition2(child.getPosition2() + 1);
                    childClickListener.onChildClick(child);
                }
            });
        }
    }
}
