/*
 * Shows user search results in a RecyclerView, with a search-history header and rows for each
 * user. Each row shows avatar, name, counts and a follow-state icon chosen from the user's
 * relation. Tapping a row opens that user's profile. Tapping the icon either follows at once or,
 * for users already followed, asks for confirmation before unfollowing. Follow and unfollow both
 * set the user's following flag and redraw, so the row shows a spinning progress icon; the
 * callbacks clear the flag and save the new relation through UserDao. Row and follow taps each
 * append a ClickTrace to clickRecords.
 */
package cn.dradaria.neoshare.discovery.search;

import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.core.NetworkException;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.net.request.follow.FollowRequest;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.view.CircleView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SearchUserAdapter extends BaseRecyclerAdapter<User> {
    static final String TAG = SearchUserAdapter.class.getSimpleName();
    /**
     * The three state icons are loaded once in the constructor and shared by every row, so binding
     * never fetches them again.
     */
    private final Drawable hasFollowedDrawable;
    private final Drawable mutualFollowedDrawable;
    private final Drawable unFollowedDrawable;
    private ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();

    public SearchUserAdapter(Context context) {
        super(context);
        initAdapter();
        hasFollowedDrawable = this.context.getResources().getDrawable(R.drawable.has_followed);
        mutualFollowedDrawable = this.context.getResources().getDrawable(R.drawable.mutual_followed);
        unFollowedDrawable = this.context.getResources().getDrawable(R.drawable.un_followed);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.search_history, parent, false);
        return new SearchHistoryHolder(context, view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position, int type) {
        super.onBindHeaderViewHolder(holder, position, type);
        SearchHistoryHolder headerHolder = (SearchHistoryHolder) holder;
        AppLog.d("SearchUserAdapter", "getDataListSize: " + getDataListSize());
        // While the data list is empty the title is an empty string, so the header shows no
        // hot-user title until results arrive.
        String hotUserTitleTips = getDataListSize() <= 0 ? "" : context.getResources().getString(R.string.hot_user);
        headerHolder.bind(this, hotUserTitleTips);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int type) {
        // create a new view
        View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.fragment_search_user_list_item, parent, false);
        return new UserViewHolder(view);
    }


    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, final int dataPosition) {
        super.onBindItemViewHolder(holder, position, dataPosition);
        AppLog.d("SearchUserAdapter", "onBindItemViewHolder");
        UserViewHolder userHolder = (UserViewHolder) holder;
        AppLog.d("SearchUserAdapter", "mList.size=" + items.size());
        // dataPosition, not the adapter position, indexes items, so the header row does not shift
        // the lookup.
        final User user = items.get(dataPosition);
        // While a follow or unfollow request is in flight, the progress icon spins in place of the
        // state icon. Otherwise its animation is cleared, because recycled holders could still be
        // running an animation from an earlier row.
        if (user.isFollowing()) {
            userHolder.followProgress.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.comment_sending);
            userHolder.followProgress.startAnimation(animation);
            userHolder.followState.setVisibility(View.INVISIBLE);
        } else {
            userHolder.followProgress.clearAnimation();
            userHolder.followProgress.setVisibility(View.INVISIBLE);
            userHolder.followState.setVisibility(View.VISIBLE);
            String relation = user.getRelation();
            // Relation "1" shows the has-followed icon and "3" the mutual icon. Any other value,
            // null included, shows the un-followed icon.
            boolean isFollowed = "1".equals(relation) || "3".equals(relation);
            if (isFollowed) {
                // FollowClickListener reads this Boolean tag to choose between the unfollow
                // confirmation and a direct follow.
                userHolder.followState.setTag(R.id.follow, Boolean.valueOf(true));
                if (user.getRelation().equals("1")) {
                    userHolder.followState.setImageDrawable(hasFollowedDrawable);
                } else {
                    userHolder.followState.setImageDrawable(mutualFollowedDrawable);
                }
            } else {
                userHolder.followState.setTag(R.id.follow, Boolean.valueOf(false));
                userHolder.followState.setImageDrawable(unFollowedDrawable);
            }
        }

        userHolder.avatar.setLevel(user.getLevel());
        imageLoader.displayImage(user.getAvatarUrl(), userHolder.avatar, CommonUtils.getAvatarDisplayOptions(), null);

        // Both counts are shown with a fixed text suffix after the number.
        userHolder.followersCount.setText(user.getFans() + "\u7c89\u4e1d");
        userHolder.nickname.setText(user.getDisplayName());
        userHolder.publishCount.setText(user.getPictures() + "\u4f5c\u54c1");
        userHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                // The profile screen is started from the current activity with request code 1.
                // SearchUserFragment.onActivityResult handles that code to copy the relation back
                // into its lists.
                it.putExtra("profile_identity_type", 0);
                it.putExtra("profile_identity_value", user.getUserId());
                it.setClass(context, ProfileInfoFragmentActivity.class);
                (AppManager.getInstance().getCurrentActivity()).startActivityForResult(it, 1);
                long currentTime = System.currentTimeMillis();
                ClickTrace clickTrace = new ClickTrace(currentTime, dataPosition, user.getUserId(), "detail");
                // Only the first click after a search gets a delay, because lastSearchTime is
                // reset to 0 here; for example, a search at 10000 ms and a click at 12500 ms give
                // a delay of 2500.
                if (SearchBaseFragment.lastSearchTime != 0L) {
                    clickTrace.setDelay(currentTime - SearchBaseFragment.lastSearchTime);
                    SearchBaseFragment.lastSearchTime = 0L;
                }
                clickRecords.add(clickTrace);
                AppLog.d(TAG,"clickArray: " + clickRecords.toString());
            }
        });
        // the follow button's view id carries the user id
        userHolder.followState.setId(Integer.parseInt(user.getUserId()));
        // The listener keeps dataPosition, so its click later acts on that same entry in items.
        userHolder.followState.setOnClickListener(new FollowClickListener(dataPosition));

        String myUserId = LoginHelper.getUserId(context);
        // For the signed-in user's own row the follow icon is hidden. This check runs after the
        // visibility steps above, so it overrides them.
        if (user.getUserId().equals(myUserId)) {
            userHolder.followState.setVisibility(View.INVISIBLE);
        }
    }

    final class UserViewHolder extends RecyclerView.ViewHolder {
        CircleView avatar;
        TextView nickname;
        ImageView followState;
        ImageView followProgress;
        TextView followersCount;
        TextView publishCount;

        public UserViewHolder(View view) {
            super(view);
            avatar = (CircleView) view.findViewById(R.id.cv_avatar);
            nickname = (TextView) view.findViewById(R.id.tv_nickname);
            followersCount = (TextView) view.findViewById(R.id.tv_followers_num);
            publishCount = (TextView) view.findViewById(R.id.tv_publish_feeds_num);
            followState = (ImageView) view.findViewById(R.id.follow_state);
            followProgress = (ImageView) view.findViewById(R.id.follow_ing);
        }
    }

    /**
     * Holds one trace per detail or follow click. SearchUserFragment.getMonitorInfo stamps and
     * returns this same list.
     */
    public ArrayList<ClickTrace> clickRecords = new ArrayList<ClickTrace>();

    final class FollowClickListener implements View.OnClickListener {
        /**
         * The position is fixed when the row is bound and indexes items in both the follow and
         * unfollow paths.
         */
        private int position = -1;

        FollowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(final View v) {
            // True means already followed, so the user is asked to confirm an unfollow; false
            // starts a follow with no dialog.
            if ((Boolean) v.getTag(R.id.follow)) {
                // Any fragment already tagged "dialog" is removed in the same transaction, so only
                // one confirmation dialog shows.
                FragmentTransaction ft = ((Activity) context).getFragmentManager()
                        .beginTransaction();
                Fragment prev = ((Activity) context).getFragmentManager()
                        .findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                final ConfirmUnfollowListener listener = new ConfirmUnfollowListener(String.valueOf(v.getId()), position);
                // The same listener serves both dialog buttons; its onClick acts on the ok button
                // id only.
                MyDialogFragment dialogFragment = MyDialogFragment.newInstance(R.string.sure_cancel_follow_msg, R.string.sure_ok, R.string.cancel, listener, listener);
                dialogFragment.show(ft, "dialog");
            } else {
                String userId = String.valueOf(v.getId());
                final int currentPosition = position;
                final User followUser = items.get(currentPosition);
                // The following flag is set and the list redrawn before the request starts, so the
                // row shows progress at once. Both callbacks clear the flag again.
                followUser.setFollowing(true);
                notifyDataSetChanged();
                FollowRequest followRequest = new FollowRequest(userId, context);

                followRequest.follow(new ResultCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        User u = (User) response;
                        AppLog.i(TAG, "setUserFollow onSuccess response = " + u);
                        // The relation is updated and saved only when a User comes back. A null
                        // response still clears the progress state and keeps the old relation.
                        if (u != null) {
                            AppLog.i(TAG, "setUserFollow onSuccess response = "
                                    + u.toString());
                            followUser.setRelation(u.getRelation());
                            UserDao.updateRelation(XApplication.getContext(), followUser.getUserId(), followUser.getRelation());
                        }
                        followUser.setFollowing(false);
                        notifyDataSetChanged();

                    }

                    @Override
                    public void onFail(final NetworkException error) {
                        AppLog.i(TAG, "setUserFollow onFail");

                        followUser.setFollowing(false);
                        notifyDataSetChanged();
                    }
                });
                AppLog.d(TAG, "onClick setUserFollow");
                long currentTime = System.currentTimeMillis();
                // Same delay rule as the row click, with type "follow" and the id read from the
                // view.
                ClickTrace clickTrace = new ClickTrace(currentTime, position, String.valueOf(v.getId()), "follow");
                if (SearchBaseFragment.lastSearchTime != 0L) {
                    clickTrace.setDelay(currentTime - SearchBaseFragment.lastSearchTime);
                    SearchBaseFragment.lastSearchTime = 0L;
                }
                clickRecords.add(clickTrace);
                AppLog.d(TAG, "clickInfo: " + clickRecords.toString());
            }

        }

    }

    private final class ConfirmUnfollowListener implements View.OnClickListener {
        private String userId;
        private int position;

        public ConfirmUnfollowListener(String userId, int position) {
            this.userId = userId;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Only the ok button starts an unfollow; clicks carrying other ids do nothing here.
            switch (v.getId()) {
                case R.id.dialog_button_ok:
                    final User unfollowUser = items.get(position);
                    unfollowUser.setFollowing(true);
                    notifyDataSetChanged();
                    FollowRequest followRequest = new FollowRequest(userId, context);
                    followRequest.unfollow(new ResultCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            // The response must be an Integer. Only 1 sets the relation to "0" and
                            // saves it; any other value leaves the relation as it was but still
                            // clears the progress state.
                            int result = (Integer) response;
                            if (result == 1) {
                                unfollowUser.setRelation("0");
                                UserDao.updateRelation(XApplication.getContext(), unfollowUser.getUserId(), unfollowUser.getRelation());
                            }
                            unfollowUser.setFollowing(false);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFail(NetworkException error) {
                            unfollowUser.setFollowing(false);
                            notifyDataSetChanged();
                        }
                    });
                    break;
            }
        }
    }
}
