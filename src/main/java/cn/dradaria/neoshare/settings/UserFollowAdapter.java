/*
 * Shows a list of User rows with avatar, name, sign or title and a follow button, optionally
 * highlighting a search keyword in red. A click on the button either sends a follow request or
 * opens a confirmation dialog that leads to unfollow; during the request the user's following flag
 * swaps the button for a spinner. Callbacks write the new relation both to the User object
 * captured at request time and to UserDao. updateRelation lets the owner push a relation change
 * for every row with a given user id.
 */
package cn.dradaria.neoshare.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

public class UserFollowAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<User> users = null;
    private int itemLayoutRes;
    private Context context;
    private Drawable followedIcon;
    private Drawable mutualIcon;
    private Drawable unfollowedIcon;
    private Drawable followingIcon;
    /**
     * When true, every button shows followingIcon and is made unclickable, with no click listener
     * attached on that bind.
     */
    private Boolean followLocked = false;
    /**
     * When true, getView sets the sign line to GONE.
     */
    private Boolean hideSignText = false;
    /**
     * Search text to highlight; null or empty turns highlighting off.
     */
    private CharSequence keyword;
    /**
     * Selects the analytics event logged on follow: 0 and 1 each log a different event, and the
     * default -1 logs nothing.
     */
    private int mode = -1;

    /**
     * Loads the four button drawables once so getView can reuse them for every row.
     */
    public UserFollowAdapter(LayoutInflater inflater, List<User> users,
            int itemLayoutRes, Context context) {
        this.users = users;
        this.itemLayoutRes = itemLayoutRes;
        this.inflater = inflater;
        this.context = context;
        unfollowedIcon = this.context.getResources().getDrawable(
                R.drawable.un_followed);
        followedIcon = this.context.getResources().getDrawable(
                R.drawable.has_followed);
        mutualIcon = this.context.getResources().getDrawable(
                R.drawable.btn_follow_mutual);
        followingIcon = this.context.getResources().getDrawable(
                R.drawable.followed);

    }
    
    public void setMode(int mode){
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // A null or empty list both count as zero rows.
        return (users != null) && (users.size() > 0) ? users.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user id must be a decimal string within int range, or parseInt throws; for example,
        // "12345" gives id 12345.
        return Integer.parseInt(users.get(position).getUserId());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView avatar;
        TextView titleView;
        TextView signView;
        ImageView followButton;
        ImageView followStatusView;
        View divider;
        // Holder pattern: the six views are found once per inflated row and taken from the tag on
        // later binds.
        if (convertView == null) {
            LogUtil2.logInfoTag("jdoe", "  convertView is null ");
            convertView = inflater.inflate(itemLayoutRes, null);
            avatar = (ImageView) convertView.findViewById(R.id.img);
            titleView = (TextView) convertView.findViewById(R.id.txt_title);
            signView = (TextView) convertView.findViewById(R.id.txt_title_sign);
            followButton = (ImageView) convertView.findViewById(R.id.follow);
            followStatusView = (ImageView) convertView.findViewById(R.id.follow_status);
            divider = convertView.findViewById(R.id.divider);
            UserViewHolder holder = new UserViewHolder(avatar, titleView, signView, followButton, followStatusView, divider);
            convertView.setTag(holder);
        } else {
            LogUtil2.logInfoTag("jdoe", "  convertView is not null ");
            UserViewHolder holder = (UserViewHolder) convertView.getTag();
            avatar = holder.avatar;
            titleView = holder.titleView;
            signView = holder.signView;
            followButton = holder.followButton;
            followStatusView = holder.followStatusView;
            divider = holder.divider;

        }
        User user = users.get(position);
        String titleText = user.getDisplayName();
        String signText = "";
        // The second line shows the sign if it is non-empty, else the title, else an empty string.
        if (!TextUtils.isEmpty(user.getSign())) {
            signText = user.getSign();
        } else if (!TextUtils.isEmpty(user.getTitle())) {
            signText = user.getTitle();
        }
        // The last row hides its divider so no line is drawn below the list's final entry.
        if (position == (users.size() - 1)) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(keyword)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(titleText);
            // Case-insensitive search for the first match only. For example, title "Alice" with
            // keyword "LI" gives start 1 and end 3, so "li" is colored red.
            int start = titleText.toLowerCase().indexOf(keyword.toString().toLowerCase());
            if (start == -1) {
                titleView.setText(titleText);
            } else {
                int end = start + keyword.length();
                
                builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(builder);
            }

            // The sign line is highlighted the same way, independently of the title.
            SpannableStringBuilder sign = new SpannableStringBuilder(signText);
            int signStart = signText.toLowerCase().indexOf(keyword.toString().toLowerCase());
            if (signStart == -1) {
                signView.setText(signText);
            } else {
                int signEnd = signStart + keyword.length();
                sign.setSpan(new ForegroundColorSpan(Color.RED), signStart, signEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                signView.setText(sign);
            }

        } else {
            titleView.setText(titleText);
            signView.setText(signText);
        }

        // While a request for this user is pending, the spinner replaces the button; INVISIBLE
        // keeps the row layout from shifting.
        if (user.isFollowing()) {
            followButton.setVisibility(View.INVISIBLE);
            followStatusView.setVisibility(View.VISIBLE);
            followStatusView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.comment_sending));
        } else {
            followStatusView.clearAnimation();
            followStatusView.setVisibility(View.INVISIBLE);
            followButton.setVisibility(View.VISIBLE);
            if (followLocked) {
                followButton.setClickable(false);
                followButton.setImageDrawable(followingIcon);
            } else {
                // Relation "1" or "3" shows a followed or mutual icon, and any other value shows
                // the follow icon; the relation must not be null.
                String relation = users.get(position).getRelation();
                if(relation.equals("1")){
                    followButton.setTag(R.id.follow, true);
                    followButton.setImageDrawable(followedIcon);
                }else if(relation.equals("3")){
                    followButton.setTag(R.id.follow, true);
                    followButton.setImageDrawable(mutualIcon);
                }else{
                   followButton.setTag(R.id.follow, false);
                   followButton.setImageDrawable(unfollowedIcon);
                }
                followButton.setVisibility(View.VISIBLE);
                // The view id is set to the numeric user id, and the click listener reads it back
                // with String.valueOf, so "12345" goes in as id 12345 and comes out as "12345".
                // The holder keeps the reference, so a later bind does not need the original
                // R.id.follow lookup.
                followButton.setId(Integer.parseInt(users.get(position).getUserId()));
                followButton.setOnClickListener(new FollowClickListener(position));
                // The signed-in user's own row keeps its layout slot but hides the button.
                if (user.getUserId().equals(AccountPrefs.getAppUid(context))){
                    followButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (hideSignText) {
            signView.setVisibility(View.GONE);
        }
        CircleView circleView = (CircleView) avatar;
        // The avatar view must be a CircleView; the level is set before the image loader fills it.
        circleView.setLevel(user.getLevel());
        ImageLoader.INSTANCE.displayImage(context, avatar, user.getAvatarUrl(), ImageOptions.avatarOptions(), null);
        return convertView;
    }

    /**
     * Marks the captured user as following so the spinner shows at once; the flag is cleared on
     * success, on a null reply and on failure.
     */
    private void follow(String userId, final int position) {
        if(mode == 0){
            UmengEventTracker.FollowEvents.otherInfoFans();
        }else if(mode == 1){
            UmengEventTracker.FollowEvents.otherInfoFollow();
        }
        final User target = users.get(position);
        target.setFollowing(true);
        notifyDataSetChanged();
        UserFollowManager manager = new UserFollowManager(userId, context);
        manager.followUser(new ResultCallback() {

            @Override
            public void onSuccess(Object obj) {
                User user = (User) obj;
                onFollowResult(user);
            }

            public void onFollowResult(User user) {
                if (user != null) {
                   // The list may have shrunk or been refreshed before the reply came back, so the
                   // relation is copied to the user the request was sent for.
                   target.setRelation(user.getRelation());
                   UserDao.updateRelation(XApplication.getContext(), target.getUserId(), target.getRelation());
                }
                target.setFollowing(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
                target.setFollowing(false);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * On a result of exactly 1 the relation becomes "0" in memory and in UserDao; any other result
     * only stops the spinner.
     */
    private void unfollow(String id, final int position) {
        final User target = users.get(position);
        target.setFollowing(true);
        notifyDataSetChanged();
        UserFollowManager manager = new UserFollowManager(id, context);
        manager.unfollowUser(new ResultCallback() {

            @Override
            public void onSuccess(Object obj) {
                Integer result = (Integer) obj;
                onUnfollowResult(result);
            }

            public void onUnfollowResult(Integer result) {
                if (result == 1) {
                    target.setRelation("0");
                    UserDao.updateRelation(XApplication.getContext(), target.getUserId(), target.getRelation());
                }
                target.setFollowing(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException error) {
                target.setFollowing(false);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Updates every row with a matching id, including duplicates, then redraws once; each row's
     * user id must be non-null.
     */
    public void updateRelation(String userId, String relation) {
        int size = users.size();
        for (int i = 0; i < size; i++) {
            User user = users.get(i);
            if (user.getUserId().equals(userId)) {
                user.setRelation(relation);
                users.set(i, user);
            }
        }
        notifyDataSetChanged();
    }
    
    public void setKeyword(CharSequence keyword) {
        this.keyword = keyword;
    }

    /**
     * Plain holder stored in each row's tag; the fields are public so getView can copy them out
     * directly.
     */
    private final class UserViewHolder {
        public UserViewHolder(ImageView avatar, TextView titleView,
                TextView signView, ImageView followButton, ImageView followStatusView, View divider) {
            this.avatar = avatar;
            this.titleView = titleView;
            this.signView = signView;
            this.followButton = followButton;
            this.divider = divider;
            this.followStatusView = followStatusView;
        }

        public ImageView avatar;
        public TextView titleView;
        public TextView signView;
        public ImageView followButton;
        public ImageView followStatusView;
        public View divider;
    }

    @Instrumented
    private class FollowClickListener implements View.OnClickListener {

        /**
         * The row position captured when the listener was created in getView.
         */
        private int position = -1;

        private FollowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
           CrashTrail.getInstance().onClickEventEnter(v, UserFollowAdapter.class);
            // A user whose isMutualFollow() is false gets a follow request straight away;
            // otherwise a confirmation dialog comes first, and only its OK button unfollows.
            if (!users.get(position).isMutualFollow()) {
                follow(String.valueOf(v.getId()), position);
                EventTracker.FollowingEvents.trackFollowing(context, EventTracker.FollowingEvents.profileFan);
            } else {
                showUnfollowDialog(String.valueOf(v.getId()), position);
            }
        }
    }

    /**
     * Detaches any fragment already tagged "dialog" and adds the transaction to the back stack, so
     * Back dismisses the new dialog; the context must be an Activity.
     */
    private void showUnfollowDialog(String userId, int position) {
        Activity parentActivity = (Activity) context;
        FragmentTransaction transaction = parentActivity.getFragmentManager()
                .beginTransaction();
        Fragment prev = parentActivity.getFragmentManager().findFragmentByTag(
                "dialog");
        if (prev != null) {
            transaction.detach(prev);
        }
        transaction.addToBackStack(null);
        UnfollowDialogListener listener = new UnfollowDialogListener(userId, position);
        MyDialogFragment dialog = MyDialogFragment.newInstance(R.string.sure_cancel_follow_msg,R.string.sure_ok, R.string.cancel,
                listener, listener);
        dialog.show(transaction, "dialog");
    }

    @Instrumented
    private class UnfollowDialogListener implements View.OnClickListener {
        /**
         * The same instance serves both dialog buttons, carrying the user id and row position from
         * the click.
         */
        public UnfollowDialogListener(String userId, int position) {
            this.userId = userId;
            this.position = position;
        }

        private String userId;
        private int position;

        @Override
        public void onClick(View v) {
           CrashTrail.getInstance().onClickEventEnter(v, UserFollowAdapter.class);
            // Only the OK button starts the unfollow; a cancel click matches no case and does
            // nothing here.
            switch (v.getId()) {
                case R.id.dialog_button_ok:
                    unfollow(userId, position);
                    break;
            }
        }
    }
}
