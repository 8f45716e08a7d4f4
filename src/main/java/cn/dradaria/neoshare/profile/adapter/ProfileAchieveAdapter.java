/*
 * Drives a profile achievements list made of three fixed header views followed by award post rows.
 * The constructor declares the three headers and builds their views. setUser then fills the stats
 * header with three clickable boards when the shown user is the logged-in account, or two
 * display-only boards otherwise. setAchieveData feeds the chosen-photos header from a FeedList,
 * and bindAwards passes a total to the awards header. Each award post row shows its post and a
 * description, and opens a contest or topic screen depending on its award type. The header views
 * are built once in initViews and are reused as the header holders' item views, so later updates
 * act on the views already handed out.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.model.AwardPostList;
import cn.dradaria.neoshare.profile.model.FeedList;
import cn.dradaria.neoshare.profile.view.AchieveBoardView;
import cn.dradaria.neoshare.profile.view.AchieveChosenPhotosHeadView;
import cn.dradaria.neoshare.profile.view.AchieveEventAwardsHeadView;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.profile.view.rank.RankingActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class ProfileAchieveAdapter extends BaseRecyclerAdapter<AwardPostList.AwardPost> {
    /**
     * Horizontal row that holds the stats boards; its children are rebuilt on each setUser call.
     */
    private LinearLayout container;
    private AchieveChosenPhotosHeadView photosHeadView;
    private AchieveEventAwardsHeadView awardsHeadView;
    private User user;
    /**
     * True when the shown user's id equals the logged-in app uid. It is computed in setUser and
     * passed to both head views, so any setAchieveData or bindAwards call made before setUser uses
     * false.
     */
    private boolean isSelf;

    public ProfileAchieveAdapter(Context context) {
        super(context);
        // The header count of 3 matches the three cases in createHeaderHolder: the stats
        // container, the photos head and the awards head.
        setHeaderCount(3);
        initViews();
    }

    public void setUser(User user) {
        // The user must be non-null, because isSelf and the boards both read its fields straight
        // away. The boards are rebuilt before notifyDataSetChanged so the redraw shows the new
        // user's numbers.
        this.user = user;
        isSelf = AccountPrefs.getAppUid(XApplication.getContext()).equals(this.user.getUserId());
        refreshStatsBoards();
        notifyDataSetChanged();
    }

    public long getLastKey() {
        List<AwardPostList.AwardPost> awardPosts = getDataList();
        // Returns -1 for a null or empty list. Otherwise it returns the awardPostTime of the last
        // post: posts timed 900 then 500 yield 500.
        if ((awardPosts == null) || (awardPosts.size() == 0)) {
            return -1l;
        }
        return awardPosts.get(awardPosts.size() - 1).awardPostTime;
    }

    public void bindAwards(int totalCount) {
        awardsHeadView.updateAwards(totalCount, isSelf);
    }

    public void setAchieveData(FeedList feedList) {
        if (feedList != null) {
            // Stays -1 while no user is set. Otherwise the id is parsed with Integer.valueOf,
            // which throws NumberFormatException for an id that is not a decimal int.
            int miUserId = -1;
            if (user != null) {
                miUserId = Integer.valueOf(user.getUserId());
            }
            photosHeadView.updateHeader(feedList.total, miUserId, isSelf);

            // The header total is updated even when feeds is null; in that case the photos shown
            // before are kept.
            if (feedList.feeds != null) {
                List<SimplePost> posts = new ArrayList<SimplePost>();
                // Each Feed is wrapped in a SimplePost, keeping the feed order.
                for (Feed feed : feedList.feeds) {
                    posts.add(new SimplePost(feed));
                }
                photosHeadView.setPhotos(posts);
            }
            notifyDataSetChanged();
        }
    }

    private void refreshStatsBoards() {
        // Clearing first stops boards from piling up when setUser is called more than once. The
        // self check here repeats the one in setUser.
        container.removeAllViews();
        if (AccountPrefs.getAppUid(XApplication.getContext()).equals(user.getUserId())) {
            addSelfBoards();
        } else {
            addOtherBoards();
        }
    }

    private void initViews() {
        // Runs from the constructor, so the three header views exist before setUser,
        // setAchieveData or createHeaderHolder use them. The stats row gets 12dp side margins and
        // 14dp top and bottom margins.
        container = new LinearLayout(getContext());
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = CommonUtils.dipToPx(getContext(), 12);
        layoutParams.rightMargin = CommonUtils.dipToPx(getContext(), 12);
        layoutParams.topMargin = CommonUtils.dipToPx(getContext(), 14);
        layoutParams.bottomMargin = CommonUtils.dipToPx(getContext(), 14);
        container.setLayoutParams(layoutParams);
        container.setOrientation(LinearLayout.HORIZONTAL);

        photosHeadView = new AchieveChosenPhotosHeadView(getContext());
        photosHeadView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        awardsHeadView = new AchieveEventAwardsHeadView(getContext());
        awardsHeadView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        awardsHeadView.setBackground(new ColorDrawable(Color.WHITE));
    }

    private void addSelfBoards() {
        // Each board gets width 0 and weight 1, so the three boards split the row equally. Only
        // the middle one (i == 1) gets 10dp margins on both sides, which leaves gaps between the
        // boards.
        for (int i = 0; i < 3; i++) {
            AchieveBoardView boardView = new AchieveBoardView(getContext());
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            para.width = 0;
            para.weight = 1;
            if (i == 1) {
                para.leftMargin = CommonUtils.dipToPx(getContext(), 10);
                para.rightMargin = CommonUtils.dipToPx(getContext(), 10);
            }
            boardView.setLayoutParams(para);
            boardView.setContentPadding(CommonUtils.dipToPx(getContext(), 30), CommonUtils.dipToPx(getContext(), 12));

            // Board 0 shows "LV. " plus user.getAge() next to the ranking icon, and the
            // profile_credit string formatted with user.getShares().
            if (i == 0) {
                boardView.setParam1View("LV. " + user.getAge());
                boardView.setParam1View(context.getResources().getDrawable(R.drawable.ranking));
                boardView.setParam2View(context.getString(R.string.profile_credit, user.getShares()));
                boardView.setActionView(context.getResources().getString(R.string.profile_look_ranking));
                boardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, ProfileAchieveAdapter.class);
                        // Each self board starts its screen only when
                        // AccountPrefs.checkLoginAndNotify returns false for a null activity; a
                        // true result ends the click with nothing started. Board 0 passes
                        // user.getBirthday() as the "url" extra to MedalInfoWebViewActivity.
                        if (!AccountPrefs.checkLoginAndNotify((Activity) null)) {
                            Intent intent = new Intent(getContext(), MedalInfoWebViewActivity.class);
                            intent.putExtra("url", user.getBirthday());
                            getContext().startActivity(intent);
                        }
                    }
                });
            } else if (i == 1) {
                // Board 1 shows user.getVipLevel() next to the favour icon and opens
                // RankingActivity with "extra_type" set to 2.
                boardView.setParam1View(String.valueOf(user.getVipLevel()));
                boardView.setParam1View(context.getResources().getDrawable(R.drawable.obtain_favour));
                boardView.setParam2View(context.getString(R.string.profile_fav));
                boardView.setActionView(context.getResources().getString(R.string.profile_look_ranking));
                boardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, ProfileAchieveAdapter.class);
                        if (!AccountPrefs.checkLoginAndNotify((Activity) null)) {
                            Intent intent = new Intent(getContext(), RankingActivity.class);
                            intent.putExtra("extra_type", 2);
                            getContext().startActivity(intent);
                        }
                    }
                });
            } else if (i == 2) {
                boardView.setParam1View(" " + user.getVisitors());
                boardView.setParam1View(context.getResources().getDrawable(R.drawable.coin));
                boardView.setParam2View(context.getString(R.string.profile_coin));
                boardView.setActionView(context.getString(R.string.profile_coin_make));
                boardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, ProfileAchieveAdapter.class);
                        // Unlike the other boards, this one also returns for a null user. It
                        // starts MyCreditActivity only when user.getBirthday() is non-empty,
                        // passing it as "url" together with getVisitors() as "wealth".
                        if (user == null || AccountPrefs.checkLoginAndNotify((Activity) null)) {
                            return;
                        }
                        String url = user.getBirthday();
                        if (!TextUtils.isEmpty(url)) {
                            Intent intent = new Intent();
                            intent.putExtra("url", url);
                            intent.putExtra("wealth", user.getVisitors());
                            intent.setClass(getContext(), MyCreditActivity.class);
                            getContext().startActivity(intent);
                        }
                    }
                });
            }
            container.addView(boardView);
        }
    }

    private void addOtherBoards() {
        // Builds two boards for another user's profile, each taking half the row, with a 10dp gap
        // to the left of the second. They show the same level and favour values as the self
        // boards, but with 30dp padding both ways, no action view and no click listener.
        for (int i = 0; i < 2; i++) {
            AchieveBoardView boardView = new AchieveBoardView(getContext());
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            para.width = 0;
            para.weight = 1;
            if (i == 1) {
                para.leftMargin = CommonUtils.dipToPx(getContext(), 10);
            }
            boardView.setLayoutParams(para);
            boardView.setContentPadding(CommonUtils.dipToPx(getContext(), 30), CommonUtils.dipToPx(getContext(), 30));

            if (i == 0) {
                boardView.setParam1View("LV. " + user.getAge());
                boardView.setParam1View(context.getResources().getDrawable(R.drawable.ranking));
                boardView.setParam2View(context.getString(R.string.profile_credit, user.getShares()));
            } else if (i == 1) {
                boardView.setParam1View(String.valueOf(user.getVipLevel()));
                boardView.setParam1View(context.getResources().getDrawable(R.drawable.obtain_favour));
                boardView.setParam2View(context.getString(R.string.profile_fav));
            }
            boardView.hideActionView();

            container.addView(boardView);
        }
    }

    @Override
    public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent, int headerType) {
        RecyclerView.ViewHolder vh = null;
        // Header types are matched by absolute value, so -1 and 1 both give the photos head. Any
        // value other than 0, 1 or 2 or their negatives leaves vh null.
        switch (Math.abs(headerType)){
            case 0:
                vh = new CommonRcvAdapter.BoxViewHolder(container);
                break;
            case 1:
                vh = new CommonRcvAdapter.BoxViewHolder(photosHeadView);
                break;
            case 2:
                vh = new CommonRcvAdapter.BoxViewHolder(awardsHeadView);
                break;
        }
        return vh;
    }

    class AchieveItemHolder extends RecyclerView.ViewHolder {

        /**
         * Both views are looked up once per holder from the item_achieve_awards layout.
         */
        CustomTextView descView;
        FeedDisplayer displayer;

        public AchieveItemHolder(View itemView) {
            super(itemView);
            descView = (CustomTextView) itemView.findViewById(R.id.tv_desc);
            displayer = (FeedDisplayer) itemView.findViewById(R.id.iv_display);
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false resolves the layout's root params against the
        // RecyclerView without adding the view to it.
        return new AchieveItemHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_achieve_awards, viewGroup, false));
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int viewType, int position) {
        // The base class bind runs first. Position is then used directly as an index into
        // dataList.
        super.bindItem(holder, viewType, position);
        AchieveItemHolder itemHolder = (AchieveItemHolder) holder;
        // Declared final so the click listeners can read the post's activity id when clicked.
        final AwardPostList.AwardPost post = dataList.get(position);
        itemHolder.displayer.displayFeedWithState(post.postDetail, true, true);
        // Award type 1 formats the contest description and opens ContestActivity with activityId
        // under "action_id". Type 2 formats the topic description and opens
        // CircleTopicDetailActivity with the id as a String under "subject". Any other type sets
        // neither text nor listener in this method.
        if (post.awardType == 1) {
            itemHolder.descView.setText(context.getString(R.string.profile_contest_formatter, post.activityName, post.awardName));
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ProfileAchieveAdapter.class);
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ContestActivity.class);
                    intent.putExtra("action_id", post.activityId);
                    getContext().startActivity(intent);
                }
            });
        } else if (post.awardType == 2) {
            itemHolder.descView.setText(context.getString(R.string.profile_topic_formatter, post.activityName, post.awardName));
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ProfileAchieveAdapter.class);
                    Intent intent = new Intent();
                    intent.putExtra("subject", String.valueOf(post.activityId));
                    intent.setClass(context, CircleTopicDetailActivity.class);
                    context.startActivity(intent);
                }
            });
        }
    }
}
