/*
 * Turns pages of contest awards into one flat RecyclerView list in which group header rows sit in
 * front of the award rows they introduce. addAwards and setAwards fill the row list, the parallel
 * feed id list and the award counter, then notify the view. onCreateViewHolder and
 * onBindViewHolder use each row's code to pick the header or award layout and its binder. Award
 * rows show the user, the feed, the remark and the prize name, and open the feed detail or the
 * user's profile on tap. A share button appears only on awards whose user id matches
 * AccountPrefs.getAppUid.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.contest.model.CodedValue;
import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.discovery.view.ContestSharePopWindow;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class ContestAwardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Flat row list: code 1 carries a group name String, code 2 carries a ContestAward;
     * getItemViewType and getItem both read from it.
     */
    private List<CodedValue> items;
    /**
     * Group of the last header added; it persists across addAwards calls, so a new page that
     * continues the same group adds no second header.
     */
    private String lastGroupName = "default";
    /**
     * Counts award rows only, never header rows, so it can be smaller than getItemCount.
     */
    private int awardCount = 0;
    private Activity activity;
    private Context context;
    private String contestName;
    /**
     * Award ids in list order, without headers; it becomes the swipe list handed to the feed
     * detail screen.
     */
    private List<String> feedIds;
    private int contestId;

    public ContestAwardsAdapter(Activity activity, int contestId, String contentName) {
        items = new ArrayList<CodedValue>();
        feedIds = new ArrayList<String>();
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.contestName = contentName;
        this.contestId = contestId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The view type is the row's code, and addAwards only ever stores codes 1 and 2.
        switch (viewType) {
            case 1:
                viewHolder = new GroupViewHolder(LayoutInflater.from(
                        XApplication.getContext()).inflate(R.layout.contest_award_name,parent,false));
                break;
            case 2:
                viewHolder = new ItemViewHolder(LayoutInflater.from(
                        XApplication.getContext()).inflate(R.layout.contest_award_item,parent,false));
                break;
            default:
                break;
        }
        return viewHolder;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int provider_code = getItemViewType(position);

        // The payload is cast by code, so a code 1 row must hold a String and a code 2 row a
        // ContestAward.
        if (provider_code == 1) {
            bindGroupName((String) getItem(position),(GroupViewHolder)holder);
        } else if(provider_code == 2) {
            bindItemView((ContestAward) getItem(position), (ItemViewHolder) holder);
        }
    }


    private void bindGroupName(String name,GroupViewHolder holder) {
        holder.nameView.setText(name);
    }

    private void bindItemView(final ContestAward award,ItemViewHolder holder) {
        bindUserInfo(award,holder);
        bindFeed(award, holder);
        bindRemarkAndShare(award,holder);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ContestAwardsAdapter.class);
                Intent intent = new Intent();
                // Only a ContestActivity host gets the swipe extras; any other host opens the
                // detail with just the feed id.
                if (activity != null && activity instanceof ContestActivity) {
                    // indexOf returns the first matching id, or -1 if the id is not in feedIds.
                    int index = feedIds.indexOf(award.getId());
                    // The swipe bundle is built with type 20, every loaded award id and the
                    // contest id as a string.
                    intent.putExtra("swipe", FeedBundles.createSubjectBundle(20, feedIds, String.valueOf(contestId)));
                    intent.putExtra("type", 20);
                    intent.putExtra("feed_detail_swap_index", index);
                }
                intent.setClass(context,FeedDetailActivity.class);
                intent.putExtra("feed_id",award.getId());
                activity.startActivity(intent);
            }
        };
        holder.root.setOnClickListener(listener);
    }


    private void bindUserInfo(final ContestAward award,ItemViewHolder holder) {
        // One listener is shared by the user name, the avatar and the profile area, so all three
        // open the same profile.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ContestAwardsAdapter.class);
                CommonUtils.openProfile(award.getUser().getUserId(), activity);
            }
        };
        holder.avatar.setLevel(award.getUser().getLevel());
        ImageLoader.INSTANCE.displayImage(context,holder.avatar, award.getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);
        holder.username.setText(award.getUser().getNickname());
        holder.username.setOnClickListener(listener);
        holder.avatar.setOnClickListener(listener);
        holder.profileArea.setOnClickListener(listener);
    }

    private void bindFeed(final ContestAward award,ItemViewHolder holder) {
        holder.feedDisplayer.setSimpleDisplay(false);
        holder.feedDisplayer.displayFeedWithState(award,true,true);
    }

    private void bindRemarkAndShare(final ContestAward award,ItemViewHolder holder) {
        // An empty or null remark hides the view, which matters because recycled holders may still
        // show an earlier award's remark.
        if (TextUtils.isEmpty(award.getRemark2())){
            holder.awardRemark.setVisibility(View.GONE);
        } else {
            holder.awardRemark.setVisibility(View.VISIBLE);
            holder.awardRemark.setText(XApplication.getXResource().getString(R.string.topic_award_remark, award.getRemark2()));
        }
        holder.prizeName.setText(award.getObjectName());
        // The share button is shown only when the award's user id equals the current app uid; it
        // is hidden otherwise so recycled rows don't keep it.
        if (award.getUser().getUserId().equals(AccountPrefs.getAppUid(XApplication.getContext()))){
            holder.shareButton.setVisibility(View.VISIBLE);
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ContestAwardsAdapter.class);
                    // Returns without sharing when checkLoginAndNotify reports true.
                    if(AccountPrefs.checkLoginAndNotify((Activity) null)) {
                        return;
                    }
                    // The share payload uses the award cover as image, getApp as target, and the
                    // contest name with the prize name in both title and description.
                    ForwardInfo info = new ForwardInfo();
                    info.setImageUrl(award.getCoverUrl());
                    info.setTargetUrl(award.getApp());
                    info.setTitle(XApplication.getXResource().getString(R.string.share_contest_award_title,
                            contestName,award.getObjectName()));
                    info.setDescription(XApplication.getXResource().getString(R.string.share_contest_award_content,
                            contestName,award.getObjectName()));
                    new ContestSharePopWindow(activity, info, 4).show(v);
                }
            });
        } else {
            holder.shareButton.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public int getAwardCount() {
        return awardCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored row code, 1 for a header or 2 for an award.
        return items.get(position).getCode();
    }

    private Object getItem(int position) {
        return items.get(position).getPayload();
    }

    /**
     * Appends one award row per award and a header row in front of it when its group name is
     * non-empty and differs from the previous one. Example: groups X, X, Y, "" give rows H(X), A,
     * B, H(Y), C, D; awardCount goes up by 4 and items by 6, and the award with an empty group
     * stays under Y.
     */
    public void addAwards(List<ContestAward> awards) {
        for (ContestAward award : awards) {
            awardCount++;
            // a group header row is inserted whenever the group name changes
            if (!TextUtils.isEmpty(award.getWapUrl()) && !award.getWapUrl().equals(lastGroupName)) {
                items.add(new CodedValue(1,award.getWapUrl()));
                lastGroupName = award.getWapUrl();
            }
            items.add(new CodedValue(2,award));
            feedIds.add(award.getId());
        }
        // Rebinds the whole list rather than just the inserted range.
        notifyDataSetChanged();
        LogUtil2.logInfoTag("awardtag", "total count:"+items.size());
    }

    /**
     * Resets the rows, ids, counter and last group name so the first award with a group name
     * always gets a header, then reuses addAwards.
     */
    public void setAwards(List<ContestAward> awards) {
        items.clear();
        feedIds.clear();
        awardCount = 0;
        // The reset value matches the field's initial value, so a group literally named "default"
        // gets no header at the start.
        lastGroupName = "default";
        addAwards(awards);
    }

    /**
     * Holds the award row views; inner class so it is tied to this adapter instance.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        View root;
        RelativeLayout profileArea;
        CircleView avatar;
        TextView username;
        FeedDisplayer feedDisplayer;
        TextView awardRemark;
        TextView prizeName;
        TextView shareButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            profileArea = (RelativeLayout) root.findViewById(R.id.profile_area);
            avatar = (CircleView) root.findViewById(R.id.avatar);
            username = (TextView) root.findViewById(R.id.username_tv);
            feedDisplayer = (FeedDisplayer) root.findViewById(R.id.feed_displayer);
            awardRemark = (TextView) root.findViewById(R.id.award_remark);
            prizeName = (TextView) root.findViewById(R.id.prize_name);
            shareButton = (TextView) root.findViewById(R.id.share_btn);
        }
    }

    /**
     * Header row holder; the inflated layout root must itself be a TextView because it is cast
     * directly.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        public GroupViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView;
        }
    }
}
