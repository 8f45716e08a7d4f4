/*
 * Binds a ranking list of users into a RecyclerView with one header row for the current user and
 * one row per ranked user. The constructor's type and range decide, on every bind, which counters
 * and strings fill each row and what the header's action button opens. Range 3 also gets a paging
 * footer, and getLastRank supplies its paging cursor. For ranges 1 and 2, rows carry a follow
 * button: a follow or a confirmed unfollow marks the user as in progress, redraws, and sends a
 * UserFollowManager request. When the request finishes, the new relation is stored through UserDao
 * and the mark is cleared.
 */
package cn.dradaria.neoshare.profile.view.rank;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.RankAvatarView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Every row bind reads headerUser: bindFollowButton compares each row against it, so for ranges 1
 * and 2 the header user must be set before rows are bound.
 */
public class LevelWeekRankingAdapter extends BaseRecyclerAdapter<User> {

    /**
     * Null until setHeaderUser receives a non-null user; while it is null the header row stays
     * invisible.
     */
    private User headerUser;
    /**
     * 1, 2 or 3 picks the week, month or friends strings; only 1 and 2 show follow buttons, and
     * only 3 has a footer.
     */
    private int range;
    /**
     * 1 picks credit strings and the medal page action, 2 picks favorite strings and the post
     * action; any other value leaves descriptions and the header action unset.
     */
    private int type;
    /**
     * Passed to the medal page as the "url" extra; when it is null the header action does nothing.
     */
    private String medalUrl;

    public LevelWeekRankingAdapter(Context context, int type, int range, String url) {
        super(context);
        // Reserves one slot ahead of the data items for the header holder.
        setHeaderCount(1);
        this.type = type;
        this.range = range;
        this.medalUrl = url;
        // Only the range 3 list pages, so only it gets a footer for load-more state.
        if (this.range == 3) {
            initFooter();
        }
    }

    /**
     * Returns the coins of the last loaded user as the paging cursor, or -1 when the list is empty
     * or null; for users with coins 50, 42 and 37 it returns 37. The presenter treats -1 as a
     * first-page request.
     */
    public int getLastRank() {
        return (getDataList() != null && getDataList().size() > 0) ? getDataList().get(getDataList().size() - 1).getCoins() : -1;
    }

    /**
     * Null users are ignored, so a previous header survives; any accepted user redraws the whole
     * list, since every follow button compares against it.
     */
    public void setHeaderUser(User user) {
        if (user != null) {
            this.headerUser = user;
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Only view type 0, of either sign, gets a header holder; any other type returns null.
        switch (Math.abs(viewType)) {
            case 0:
                holder = new HeaderViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_ranking_header, parent, false));
                break;

            default:
                break;
        }

        return holder;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        super.onBindHeaderViewHolder(holder, viewType, position);

        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        // Hidden first so the header never shows stale content while headerUser is still null.
        headerHolder.itemView.setVisibility(View.INVISIBLE);

        if (headerUser == null) {
            return;
        }
        headerHolder.itemView.setVisibility(View.VISIBLE);
        ImageLoader.INSTANCE.displayImage(context
                , headerHolder.avatarView
                , headerUser.getAvatarUrl()
                , ImageOptions.avatarOptions()
                , null
        );
        headerHolder.nameView.setText(headerUser.getDisplayName());
        headerHolder.avatarView.setLevel(headerUser.getCoins());

        // Each type sets the action button text and target, then each range sets the title, rule
        // text and description.
        switch (type) {
            case 1: {
                headerHolder.actionView.setText(context.getResources().getString(R.string.rank_make_credit));
                headerHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, LevelWeekRankingAdapter.class);
                        // Without a medal URL the click is recorded but no page opens.
                        if (medalUrl != null) {
                            Intent intent = new Intent();
                            intent.putExtra("url", medalUrl);
                            intent.setClass(getContext(), MedalInfoWebViewActivity.class);
                            getContext().startActivity(intent);
                        }
                    }
                });

                // The rank falls back to the no_ranking string when getExperience is 0: experience
                // 0 shows no_ranking, while experience 120 with coins 7 shows "7".
                if (range == 1) {
                    String rank = (headerUser.getExperience() == 0) ?
                            context.getString(R.string.no_ranking) : String.valueOf(headerUser.getCoins());

                    headerHolder.descView.setText(context.getResources()
                            .getString(R.string.rank_range_week_credit_formatter
                                    , rank, headerUser.getAge() , headerUser.getExperience()));
                    headerHolder.titleView.setText(context.getResources().getString(R.string.rank_range_week));
                    headerHolder.titleMoreView.setText(context.getResources().getString(R.string.rank_range_week_rule));
                }
                else if (range == 2) {
                    // Same fallback for range 2, keyed on getCredits instead.
                    String rank = (headerUser.getCredits() == 0) ?
                            context.getString(R.string.no_ranking) : String.valueOf(headerUser.getCoins());

                    headerHolder.descView.setText(context.getResources()
                            .getString(R.string.rank_range_month_credit_formatter
                                    , rank, headerUser.getAge(), headerUser.getCredits()));
                    headerHolder.titleView.setText(context.getResources().getString(R.string.rank_range_month));
                    headerHolder.titleMoreView.setText(context.getResources().getString(R.string.rank_range_month_rule));
                }
                else if (range == 3) {
                    // For range 3 the fallback is keyed on isVerified rather than a counter, and
                    // the title has no rule text.
                    String rank = (headerUser.isVerified()) ?
                            context.getString(R.string.no_ranking) : String.valueOf(headerUser.getCoins());

                    headerHolder.descView.setText(context.getString(R.string.rank_range_friends_credit_formatter,
                            rank, headerUser.getAge(), headerUser.getGrade()));
                    headerHolder.titleView.setText(context.getResources().getString(R.string.rank_range_friends));
                    headerHolder.titleMoreView.setText("");
                }
                break;
            }

            // Type 2 opens image selection with no extras, whatever the medal URL.
            case 2: {
                headerHolder.actionView.setText(context.getResources().getString(R.string.rank_send_post));
                headerHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrashTrail.getInstance().onClickEventEnter(v, LevelWeekRankingAdapter.class);
                        Intent intent = new Intent();
                        intent.setClass(getContext(), ImageSelectionActivity.class);
                        getContext().startActivity(intent);
                    }
                });

                if (range == 1) {
                    String rank = (headerUser.getExperience() == 0) ?
                            context.getString(R.string.no_ranking) : String.valueOf(headerUser.getCoins());

                    headerHolder.descView.setText(context.getString(R.string.rank_range_week_fav_formatter
                            , rank, headerUser.getExperience()));
                    headerHolder.titleView.setText(context.getResources().getString(R.string.rank_range_week));
                    headerHolder.titleMoreView.setText(context.getResources().getString(R.string.rank_range_week_rule));
                }
                else if (range == 2) {
                    String rank = (headerUser.getCredits() == 0) ?
                            context.getString(R.string.no_ranking) : String.valueOf(headerUser.getCoins());

                    headerHolder.descView.setText(context.getString(R.string.rank_range_month_fav_formatter
                            , rank, headerUser.getCredits()));
                    headerHolder.titleView.setText(context.getResources().getString(R.string.rank_range_month));
                    headerHolder.titleMoreView.setText(context.getResources().getString(R.string.rank_range_month_rule));
                }
                else if (range == 3) {
                    String rank = (headerUser.isVerified()) ?
                            context.getString(R.string.no_ranking) : String.valueOf(headerUser.getCoins());

                    headerHolder.descView.setText(context.getString(R.string.rank_range_friends_fav_formatter,
                            rank, headerUser.getGrade()));
                    headerHolder.titleView.setText(context.getResources().getString(R.string.rank_range_friends));
                    headerHolder.titleMoreView.setText("");
                }
                break;
            }

            default:
                break;
        }

        // The whole header row opens the header user's profile, whatever the type.
        bindProfileClick(headerHolder.itemView, headerUser.getUserId());
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_ranking, parent, false));
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int viewType, int position) {
        super.bindItem(holder, viewType, position);

        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        User user = items.get(position);

        ImageLoader.INSTANCE.displayImage(context
                , itemHolder.avatarView
                , user.getAvatarUrl()
                , ImageOptions.avatarOptions()
                , null
        );
        itemHolder.nameView.setText(user.getDisplayName());
        itemHolder.avatarView.setLevel(user.getCoins());

        // Row descriptions show the same counters as the header, without the rank or the
        // no_ranking fallback.
        switch (type) {
            case 1: {
                if (range == 1) {
                    itemHolder.descView.setText(context.getResources()
                            .getString(R.string.rank_range_week_credit_item_formatter
                                    , user.getAge(), user.getExperience()));
                }
                else if (range == 2) {
                    itemHolder.descView.setText(context.getResources()
                            .getString(R.string.rank_range_month_credit_item_formatter
                                    , user.getAge(), user.getCredits()));
                }
                else if (range == 3) {
                    // Range 3 rows put coins in the rank slot of the friends formatter and hide
                    // both follow views; bindFollowButton leaves them hidden.
                    itemHolder.descView.setText(context.getString(R.string.rank_range_friends_credit_formatter,
                            user.getCoins(), user.getAge(), user.getGrade()));
                    itemHolder.followStatusView.setVisibility(View.GONE);
                    itemHolder.followProcessingView.setVisibility(View.GONE);
                }
                break;
            }

            case 2: {
                if (range == 1) {
                    itemHolder.descView.setText(context.getString(R.string.rank_range_week_fav_item_formatter
                            , user.getExperience()));
                }
                else if (range == 2) {
                    itemHolder.descView.setText(context.getString(R.string.rank_range_month_fav_item_formatter
                            , user.getCredits()));
                }
                else if (range == 3) {
                    itemHolder.descView.setText(context.getString(R.string.rank_range_friends_fav_formatter,
                            user.getCoins(), user.getGrade()));
                    itemHolder.followStatusView.setVisibility(View.GONE);
                    itemHolder.followProcessingView.setVisibility(View.GONE);
                }
                break;
            }

            default:
                break;
        }

        // Every row opens its user's profile; the follow button gets its own listener next.
        bindProfileClick(itemHolder.itemView, user.getUserId());
        bindFollowButton(itemHolder, user, position);
    }

    //好友榜没有关注系统,周榜和月榜才有关注系统
    private void bindFollowButton(ItemViewHolder holder, final User user, final int position) {
        // Visibility is set in every branch below, so a reused holder never keeps the previous
        // row's follow state.
        if (range == 1 || range == 2) {
            // The header user's own row shows no follow control.
            if (headerUser.getUserId().equals(user.getUserId())) {
                holder.followStatusView.clearAnimation();
                holder.followStatusView.setVisibility(View.GONE);
                holder.followProcessingView.setVisibility(View.GONE);
            } else {
                // isFollowing marks a request in progress: the status button hides and the spinner
                // animates until the callback clears the mark.
                if (user.isFollowing()) {
                    holder.followStatusView.setVisibility(View.INVISIBLE);
                    holder.followProcessingView.setVisibility(View.VISIBLE);
                    holder.followProcessingView.startAnimation(
                            AnimationUtils.loadAnimation(context, R.anim.comment_sending));
                } else {
                    holder.followStatusView.setVisibility(View.VISIBLE);
                    holder.followProcessingView.setVisibility(View.INVISIBLE);
                    holder.followProcessingView.clearAnimation();
                    // Relation "1" shows the followed image, "3" the mutual image, and any other
                    // value, including null, the follow image.
                    if ("1".equals(user.getRelation())) {
                        holder.followStatusView.setImageResource(R.drawable.has_followed);
                    } else if ("3".equals(user.getRelation())) {
                        holder.followStatusView.setImageResource(R.drawable.btn_follow_mutual);
                    } else {
                        holder.followStatusView.setImageResource(R.drawable.un_followed);
                    }
                    holder.followStatusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, LevelWeekRankingAdapter.class);
                            // Users who are not mutual followers are followed at once; mutual ones
                            // need confirmation in a dialog first.
                            if (!user.isMutualFollow()) {
                                followUser(user, position);
                            } else {
                                showUnfollowDialog(position);
                            }
                        }
                    });
                }
            }
        }
    }

    private void showUnfollowDialog(int position) {
        // Requires the adapter's context to be an Activity, since the cast fails otherwise.
        Activity activity = (Activity) this.context;
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // Any dialog already shown under the same tag is detached, so only one stays up.
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            ft.detach(dialog);
        }
        // Added to the back stack so Back dismisses the dialog.
        ft.addToBackStack(null);

        // One listener serves both buttons, acts only on the OK button id, and carries the row
        // position.
        ConfirmUnfollowListener listener = new ConfirmUnfollowListener(position);
        MyDialogFragment.newInstance(R.string.sure_cancel_follow_msg, R.string.comfirm, R.string.cancel, listener, listener)
                .show(ft, "dialog");
    }

    private void unfollowUser(final int position) {
        // The user is read at the stored position when OK is tapped, not when the dialog opened.
        final User user = items.get(position);
        // Sets the in-progress mark so bindFollowButton shows the spinner while the request runs.
        user.setFollowing(true);
        notifyDataSetChanged();
        new UserFollowManager(user.getUserId(), this.context).unfollowUser(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleUnfollowResult((Integer) result);
            }

            public void handleUnfollowResult(Integer result) {
                // Only result 1 counts as unfollowed: the relation becomes "0" in memory and in
                // the local database; any other result keeps the relation.
                if (result == 1) {
                    user.setRelation("0");
                    UserDao.updateRelation(XApplication.getContext(), user.getUserId(), user.getRelation());
                }
                // The mark is cleared on every reply and on failure, so the button shows again.
                user.setFollowing(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
                user.setFollowing(false);
                notifyDataSetChanged();
            }
        });
    }

    private void followUser(final User user, final int position) {
        // Marks the row at position before the request starts, so the spinner shows at once.
        items.get(position).setFollowing(true);
        notifyDataSetChanged();
        new UserFollowManager(user.getUserId(), this.context).followUser(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleFollowResult((User) result);
            }

            public void handleFollowResult(User result) {
                // A null reply leaves the relation unchanged but still clears the mark below.
                if (result != null) {
                    // The relation update, the persist call and setFollowing below are
                    // bounds-checked, since the list may have shrunk while the request ran.
                    if (position < items.size()) {
                        // The relation is copied from the returned user, then stored through
                        // UserDao.
                        items.get(position).setRelation(result.getRelation());
                        UserDao.updateRelation(XApplication.getContext(),
                                items.get(position).getUserId(), items.get(position).getRelation());
                    }
                }
                if (position < items.size()) {
                    items.get(position).setFollowing(false);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
                // Failure only clears the mark; the relation stays as it was.
                if (position < items.size()) {
                    items.get(position).setFollowing(false);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Set on every bind, so a reused view opens the profile of the user now bound to it.
     */
    private void bindProfileClick(View view, final String userId) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, LevelWeekRankingAdapter.class);
                ProfileInfoFragmentActivity.start(getContext(), userId);
            }
        });
    }

    /**
     * Looks up the header's views once for each inflated item_ranking_header.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        RankAvatarView avatarView;
        TextView nameView;
        TextView descView;
        TextView actionView;
        TextView titleView;
        TextView titleMoreView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            avatarView = (RankAvatarView) itemView.findViewById(R.id.iv_avatar);
            nameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            descView = (TextView) itemView.findViewById(R.id.tv_user_desc);
            actionView = (TextView) itemView.findViewById(R.id.tv_action);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            titleMoreView = (TextView) itemView.findViewById(R.id.tv_title_more);
        }
    }

    /**
     * Looks up a row's views once, including the follow button and its spinner.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        RankAvatarView avatarView;
        TextView nameView;
        TextView descView;
        ImageView followStatusView;
        ImageView followProcessingView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            avatarView = (RankAvatarView) itemView.findViewById(R.id.iv_avatar);
            nameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            descView = (TextView) itemView.findViewById(R.id.tv_user_desc);
            followStatusView = (ImageView) itemView.findViewById(R.id.follow_status);
            followProcessingView = (ImageView) itemView.findViewById(R.id.follow_processing);
        }
    }

    /**
     * position is fixed when the dialog opens and passed to unfollowUser on OK.
     */
    @Instrumented
    private class ConfirmUnfollowListener implements View.OnClickListener {

        private int position;

        public ConfirmUnfollowListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            CrashTrail.getInstance().onClickEventEnter(arg0, LevelWeekRankingAdapter.class);
            // Cancel and any other button id leave the relation alone.
            switch (arg0.getId()) {
                case R.id.dialog_button_ok:
                    unfollowUser(position);
                    break;
                default:

                    break;
            }
        }
    }
}
