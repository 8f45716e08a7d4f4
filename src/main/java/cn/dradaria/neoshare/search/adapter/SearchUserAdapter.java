/*
 * Lists users in a RecyclerView with one header row ahead of them, a search-history block labelled
 * as hot users only when data is present. Each user row shows the avatar, fan and work counts, the
 * nickname and a follow button whose icon follows the user's status. Tapping the row opens the
 * profile, and tapping the button either follows at once or asks to confirm an unfollow. Both
 * requests mark the user as requesting and redraw so a spinner shows; the callback then stores the
 * new status, writes it to the local database and redraws. Clicks are reported as analytics
 * events, and the first click after startSearchTimer carries the elapsed time.
 */
package cn.dradaria.neoshare.search.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

public class SearchUserAdapter extends BaseRecyclerAdapter<User> {
    private static final String LOG_TAG = SearchUserAdapter.class.getSimpleName();
    private final Drawable unfollowedIcon;
    private final Drawable mutualFollowIcon;
    private final Drawable followedIcon;
    /**
     * Start time in ms set by startSearchTimer; 0 means no timing is pending.
     */
    private long lastSearchTime;

    /**
     * One header row and no footer are set up. The three follow icons are loaded once and shared
     * by every row.
     */
    public SearchUserAdapter(Context context) {
        super(context);
        setHeaderCount(1);
        hideFooter();
        followedIcon = this.context.getResources().getDrawable(R.drawable.has_followed);
        mutualFollowIcon = this.context.getResources().getDrawable(R.drawable.btn_follow_mutual);
        unfollowedIcon = this.context.getResources().getDrawable(R.drawable.un_followed);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.search_history, viewGroup, false);
        return new SearchHistoryHolder(this.context, view);
    }
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int listSize, int position) {
        super.onBindHeaderViewHolder(viewHolder, listSize, position);
        bindSearchHistoryHeader(viewHolder);
    }
    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType) {
        return new UserViewHolder(LayoutInflater.from(XApplication.getContext())
                .inflate(R.layout.fragment_search_user_list_item, viewGroup, false));
    }
    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int listSize, int position) {
        super.onBindItemViewHolder(viewHolder, listSize, position);
        NeoLog.debug("SearchUserAdapter", "onBindItemViewHolder");
        bindUserItem(viewHolder, position);
    }
    private void bindSearchHistoryHeader(RecyclerView.ViewHolder holder) {
        SearchHistoryHolder historyHolder = (SearchHistoryHolder) holder;
        NeoLog.debug("SearchUserAdapter", "getDataListSize: " + this.getDataCount());
        // The header label is the hot-user string only when the list has users, otherwise it is
        // empty.
        historyHolder.bindHistory(this, getDataCount() > 0 ? this.context.getResources().getString(R.string.hot_user) : "");
    }
    private void bindUserItem(RecyclerView.ViewHolder holder, final int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;
        NeoLog.debug("SearchUserAdapter", "mList.size=" + this.dataList.size());
        // Position is used directly as the index into dataList.
        final User user = this.dataList.get(position);
        // Follow State
        if (user.isRequesting()) { // Following
            viewHolder.followingProgressView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.comment_sending);
            viewHolder.followingProgressView.startAnimation(animation);
            viewHolder.followStateView.setVisibility(View.INVISIBLE);
        } else {
            // The animation is cleared because a recycled holder may still be running the spinner
            // from an earlier row.
            viewHolder.followingProgressView.clearAnimation();
            viewHolder.followingProgressView.setVisibility(View.INVISIBLE);

            viewHolder.followStateView.setVisibility(View.VISIBLE);
            // Status "1" shows the followed icon and "3" the mutual icon; any other value, such as
            // "0" after an unfollow, shows the unfollowed icon. The R.id.follow tag records this
            // so FollowClickListener can choose between follow and unfollow.
            if (isFollowed(user.getFollowStatus())) {
                viewHolder.followStateView.setTag(R.id.follow, true);
                if (user.getFollowStatus().equals("1")) {
                    viewHolder.followStateView.setImageDrawable(followedIcon);
                } else {
                    viewHolder.followStateView.setImageDrawable(mutualFollowIcon);
                }
            } else {
                viewHolder.followStateView.setTag(R.id.follow, false);
                viewHolder.followStateView.setImageDrawable(unfollowedIcon);
            }
        }
        // Avatar
        viewHolder.avatarView.setLevel(user.getLevel());
        ImageLoader.INSTANCE.displayImage(this.context, viewHolder.avatarView, user.getAvatar(),
                ImageOptions.avatarOptions(), null);
        // Followers
        viewHolder.followersView.setText(user.getFans() + "粉丝");
        // Nickname
        viewHolder.nicknameView.setText(user.getNickname());
        // Feeds
        viewHolder.worksView.setText(user.getPictures() + "作品");
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SearchUserAdapter.class);
                openProfile(user);
                sendSearchEvent(System.currentTimeMillis(), user.getUserId(), user.getNickname(), position, "detail");
                EventTracker.FollowingEvents.trackFollowing(context, EventTracker.FollowingEvents.searchResult);
            }
        });
        // The user id is stored as the button's view id so the click listener can read it back
        // through getId. A non-numeric id makes parseInt throw here.
        viewHolder.followStateView.setId(Integer.parseInt(user.getUserId()));
        viewHolder.followStateView.setOnClickListener(new FollowClickListener(position));
        // This runs after the visibility set above, so the signed-in user's own row never shows a
        // follow button.
        if (user.getUserId().equals(AccountPrefs.getAppUid(context))) {
            viewHolder.followStateView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reports only when hosted in SearchActivity. A non-empty keyword sends a search click,
     * otherwise a recommend click, and the position is sent 1-based. The elapsed time goes out
     * once and is then reset: with the timer at 1000 and a click at 4500 it sends 3500, and the
     * next click sends 0.
     */
    private void sendSearchEvent(long now, String objectId, String nickname, int position, String operation) {
        if (this.context instanceof SearchActivity){
            String keyword = ((SearchActivity) this.context).getKeyword();
            long time = 0;
            if (lastSearchTime != 0) {
                time = now - lastSearchTime;
                lastSearchTime = 0;
            }
            if (!TextUtils.isEmpty(keyword)) {
                EventTracker.SearchEvents.trackSearchClick(this.context, keyword, objectId, nickname, position + 1, "nubiaNeoShare.discover.search.user", operation, "noIntervention", time);
            } else {
                EventTracker.SearchEvents.trackRecommendClick(this.context, objectId, nickname, position + 1, "nubiaNeoShare.discover.search.user", operation, "noIntervention", time);
            }
        }
    }

    /**
     * Arms the elapsed-time measure that the next reported click will carry.
     */
    public void startSearchTimer() {
        lastSearchTime = System.currentTimeMillis();
    }
    private void openProfile(User user) {
        // The profile opens only when this check returns false. It starts from the activity at the
        // top of ActivityStack with request code 1.
        boolean needLogin = AccountPrefs.checkLoginAndNotify((Activity) null);
        if (!needLogin) {
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", user.getUserId());
            intent.setClass(context, ProfileInfoFragmentActivity.class);
            ActivityStack.getInstance().getCurrentActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Treats "1" (followed) and "3" (mutual) as following; any other value, including null, is
     * not.
     */
    private boolean isFollowed(String status) {
        return "1".equals(status) || "3".equals(status);
    }

    @Instrumented
    private class FollowClickListener implements View.OnClickListener {

        private int position = -1;

        private FollowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, SearchUserAdapter.class);
            if ((Boolean) v.getTag(R.id.follow)) {
                showCancelFollowDialog(String.valueOf(v.getId()), position);
            } else {
                // A follow goes out at once, while an unfollow first needs confirmation in a
                // dialog.
                sendFollowRequest(String.valueOf(v.getId()), position);
                NeoLog.debug(LOG_TAG, "onClick setUserFollow");
                // The position here is the one captured when the row was bound.
                User user = dataList.get(position);
                sendSearchEvent(System.currentTimeMillis(), user.getUserId(), user.getNickname(), position, "follow");
            }
        }

        /**
         * Marks the row as requesting and rebinds it, which shows the spinner, until the callback
         * clears the flag on success or failure. The user is captured at click time, so a list
         * changed meanwhile does not redirect the result.
         */
        private void sendFollowRequest(String uid, final int index) {
            final User followUser = dataList.get(index);
            followUser.setRequesting(true);
            notifyDataSetChanged();
            UserFollowManager manager = new UserFollowManager(uid, SearchUserAdapter.this.context);
            manager.followUser(new ResultCallback<User>() {
                @Override
                public void onSuccess (final User user) {
                    NeoLog.info(LOG_TAG, "setUserFollow onSuccess response = " + user);
                    // A null response leaves the status as it was, but the requesting flag is
                    // still cleared below.
                    if (user != null) {
                        NeoLog.info(LOG_TAG, "setUserFollow onSuccess response = " + user.toString());
                        followUser.setFollowStatus(user.getFollowStatus());
                        UserDao.updateRelation(XApplication.getContext(), followUser.getUserId(), followUser.getFollowStatus());
                    }
                    followUser.setRequesting(false);
                    notifyDataSetChanged();
                }
                @Override
                public void onFail(NetworkException e) {
                    NeoLog.info(LOG_TAG, "setUserFollow onFail");
                    followUser.setRequesting(false);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Any existing fragment tagged "dialog" is removed first, so only one confirmation is up at a
     * time. The context must be an Activity for this cast to succeed. A single listener serves
     * both buttons.
     */
    private void showCancelFollowDialog(final String uid, final int position) {
        Activity activity = (Activity) this.context;
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("dialog");
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.addToBackStack(null);
        CancelFollowListener listener = new CancelFollowListener(uid, position);
        MyDialogFragment dialog = MyDialogFragment
                .newInstance(R.string.sure_cancel_follow_msg, R.string.sure_ok, R.string.cancel,
                        listener, listener);
        dialog.show(transaction, "dialog");
    }

    @Instrumented
    private class CancelFollowListener implements View.OnClickListener {

        private String userId;

        private int position;

        public CancelFollowListener(String userId, int position) {
            super();
            this.userId = userId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, SearchUserAdapter.class);
            // Only the OK button starts the unfollow; any other button does nothing here.
            switch (v.getId()) {
                case R.id.dialog_button_ok:
                    cancelFollow(userId, position);
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Works like sendFollowRequest, holding the User taken at call time. A result of 1 sets the
     * status to "0" and stores it in the database. Any other result keeps the old status, and both
     * paths clear the requesting flag.
     */
    private void cancelFollow(final String userId, final int position) {
        final User unfollowUser = dataList.get(position);
        unfollowUser.setRequesting(true);
        notifyDataSetChanged();

        UserFollowManager manager = new UserFollowManager(userId, SearchUserAdapter.this.context);
        manager.unfollowUser(new ResultCallback<Integer>() {

            @Override
            public void onSuccess(final Integer friendStatus) {
                handleResult(friendStatus);
            }

            public void handleResult(final Integer friendStatus) {
                if (friendStatus == 1) {
                     unfollowUser.setFollowStatus("0");
                     UserDao.updateRelation(XApplication.getContext(), unfollowUser.getUserId(), unfollowUser.getFollowStatus());
                }
                unfollowUser.setRequesting(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException e) {
                unfollowUser.setRequesting(false);
                notifyDataSetChanged();
            }

        });

    }

    /**
     * All row views are looked up once when the holder is created.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {

        CircleView avatarView;

        TextView nicknameView;

        TextView followersView;

        TextView worksView;

        ImageView followStateView;

        ImageView followingProgressView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleView) itemView.findViewById(R.id.cv_avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            followersView = (TextView) itemView.findViewById(R.id.tv_followers_num);
            worksView = (TextView) itemView.findViewById(R.id.tv_publish_feeds_num);
            followStateView = (ImageView) itemView.findViewById(R.id.follow_state);
            followingProgressView = (ImageView) itemView.findViewById(R.id.follow_ing);
        }
    }

    /**
     * Stops at the first user with a matching id. The change is notified at the adapter position,
     * which is offset by the header rows, so data index 2 with one header refreshes item 3.
     * Returns false when no user matches.
     */
    public boolean updateFollowState(final String otherUid, final String followStatus) {
        boolean isUpdated = false;
        for (int i = 0; i < dataList.size(); i++) {
            User user = dataList.get(i);
            if (user.getUserId().equals(otherUid)) {
                user.setFollowStatus(followStatus);
                notifyItemChanged(i + getHeaderCount());
                isUpdated = true;
                break;
            }
        }
        return isUpdated;
    }
}
