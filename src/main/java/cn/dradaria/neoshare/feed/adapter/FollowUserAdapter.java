/*
 * Backs a list of users where each row shows an avatar, a name, a sign or title line and a
 * follow-state icon; tapping a row follows that user, or unfollows after a confirmation dialog.
 * getView recycles rows through ViewHolder, and bindView draws each row from the shared users
 * list. A click reads the Boolean tag that bindView put on the row to choose followUser or
 * confirmUnfollow, and the OK button of that dialog leads to unfollowUser. Both requests set the
 * user's following flag and refresh the list, so the row shows a spinner with clicks disabled;
 * when the callback arrives they clear the flag and refresh again.
 */
package cn.dradaria.neoshare.feed.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

public class FollowUserAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<User> users;

    /**
     * Drawables are loaded once in the constructor and shared by every row, so a row only swaps
     * which one its add icon points at.
     */
    private Drawable hasFollowedIcon;
    private Drawable unFollowedIcon;
    private Drawable mutualIcon;

    /**
     * Caches the child views of one inflated row so recycled rows skip the findViewById lookups;
     * it is stored on the row view as its tag.
     */
    public class ViewHolder {
        public CircleView photo;
        public ImageView addIcon;
        public ImageView addStatusIcon;
        public TextView nameText;
        public TextView signText;
        public View rootView;
    }

    public FollowUserAdapter(Context context, List<User> users) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.users = users;
        hasFollowedIcon = this.context.getResources().getDrawable(R.drawable.has_followed);
        unFollowedIcon = this.context.getResources().getDrawable(R.drawable.un_followed);
        mutualIcon = this.context.getResources().getDrawable(R.drawable.btn_follow_mutual);
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows, so the list view never calls getView
        // for them.
        return this.users != null && this.users.size() > 0 ? this.users.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items; the adapter's own code reads users by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only reached with a non-empty list, because getCount returns zero otherwise.
        if (this.users.size() == 0) {
            return null;
        }
        ViewHolder viewHolder;
        // A new row is inflated and its holder stored as the tag only when there is no recycled
        // view; a recycled view already carries its holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorites_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.rootView = convertView.findViewById(R.id.favor_ll);
            viewHolder.photo = (CircleView) convertView.findViewById(R.id.favorites_photo);
            viewHolder.addIcon = (ImageView) convertView.findViewById(R.id.favorites_add);
            viewHolder.addStatusIcon = (ImageView) convertView.findViewById(R.id.favorites_add_status);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.favorites_name);
            viewHolder.signText = (TextView) convertView.findViewById(R.id.favorites_sign);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        bindView(viewHolder, position);
        return convertView;
    }

    /**
     * Visibility, drawable and click listener are set on every call because a recycled row still
     * shows whatever the previous user left on it.
     */
    private void bindView(ViewHolder holder, final int position) {
        User user = users.get(position);
        holder.photo.setLevel(user.getLevel());
        holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String avatarUrl = user.getAvatarUrl();
        ImageLoader.INSTANCE.displayImage(context, holder.photo, avatarUrl, ImageOptions.avatarOptions(),null);
        String appUid = AccountPrefs.getAppUid(context);
        String displayName = user.getDisplayName();
        holder.nameText.setText(displayName);
        String signContent;
        // The sign wins over the title, and when both are empty the line is hidden; for example,
        // sign "" and title null gives GONE.
        if (!TextUtils.isEmpty(user.getSign())) {
            signContent = user.getSign();
        } else {
            signContent = user.getTitle();
        }
        if (TextUtils.isEmpty(signContent)) {
            holder.signText.setVisibility(View.GONE);
        } else {
            holder.signText.setVisibility(View.VISIBLE);
            holder.signText.setText(signContent);
        }

        // A following flag marks a request in flight: the add icon is swapped for an animated
        // status icon, and the click listener is removed so the same row cannot start a second
        // request.
        if (user.isFollowing()) {
            holder.addIcon.setVisibility(View.INVISIBLE);
            holder.addStatusIcon.setVisibility(View.VISIBLE);
            holder.addStatusIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.comment_sending));
            holder.rootView.setOnClickListener(null);
        } else {
            String relation = user.getRelation();
            // Stops an animation that a recycled row may still be running from an earlier
            // in-flight state.
            holder.addStatusIcon.clearAnimation();
            holder.addStatusIcon.setVisibility(View.INVISIBLE);
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.rootView.setOnClickListener(new FollowClickListener(position));
            // Relation "1" or "3" tags the row true, which the click listener turns into an
            // unfollow confirmation; any other value tags it false and the click follows. The tag
            // must be set here because onClick casts it to Boolean.
            if (relation.equals("1")) {
                holder.addIcon.setImageDrawable(hasFollowedIcon);
                holder.rootView.setTag(true);
            } else if (relation.equals("3")) {
                holder.addIcon.setImageDrawable(mutualIcon);
                holder.rootView.setTag(true);
            } else {
                holder.addIcon.setImageDrawable(unFollowedIcon);
                holder.rootView.setTag(false);
            }
            // On the signed-in account's own row the add icon is hidden.
            if (appUid.equals(user.getUserId())) {
                holder.addIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.addIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Instrumented
    private class FollowClickListener implements View.OnClickListener {
        /**
         * The position is fixed when bindView creates the listener, so it refers to whichever user
         * held that row position at binding time.
         */
        private int position = -1;

        private FollowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
        	CrashTrail.getInstance().onClickEventEnter(v, FollowUserAdapter.class);
            // True means the user is already followed or mutual, so the tap asks for confirmation
            // before unfollowing; false records a follow event with UmengEventTracker and follows
            // straight away.
            if ((Boolean) v.getTag()) {
                confirmUnfollow(users.get(position).getUserId(), position);
            } else {
                UmengEventTracker.FollowEvents.favorite();
                followUser(users.get(position).getUserId(), position);
            }
        }
    }

    private void followUser(String targetId, final int position) {
        // Marking the user as following and refreshing before the request puts the row into its
        // spinner state at once.
        users.get(position).setFollowing(true);
        notifyDataSetChanged();
        // The callback finds the user again by the captured position, so the list must keep the
        // same order until the request finishes.
        new UserFollowManager(targetId, context).followUser(new ResultCallback() {

            public void onFollowResult(User user) {
                // The returned User supplies the new relation, which is copied into the list item
                // and persisted through UserDao; a null result leaves the relation unchanged.
                if (user != null) {
                    users.get(position).setRelation(user.getRelation());
                    UserDao.updateRelation(XApplication.getContext(), users.get(position)
                            .getUserId(), users.get(position).getRelation());
                }
                // Clearing the flag on both success and failure returns the row to its clickable
                // icon state.
                users.get(position).setFollowing(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException e) {
                users.get(position).setFollowing(false);
                notifyDataSetChanged();
            }

            @Override
            public void onSuccess(Object t) {
                // Results arrive untyped; the follow request is expected to deliver a User here.
                onFollowResult((User) t);
            }
        });

    }

    private void unfollowUser(String targetId, final int position) {
        users.get(position).setFollowing(true);
        notifyDataSetChanged();
        new UserFollowManager(targetId, context).unfollowUser(new ResultCallback() {
            public void onUnfollowResult(Integer an) {
                // Only a result of 1 resets the relation to "0", which bindView then draws with
                // the unfollowed icon and a false tag; any other value just ends the spinner.
                if (an == 1) {
                    users.get(position).setRelation("0");
                    UserDao.updateRelation(XApplication.getContext(), users.get(position)
                            .getUserId(), users.get(position).getRelation());
                }
                users.get(position).setFollowing(false);
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException e) {
                users.get(position).setFollowing(false);
                notifyDataSetChanged();
            }

			@Override
			public void onSuccess(Object t) {
				// The unfollow request is expected to deliver an Integer here.
				onUnfollowResult((Integer) t);
			}
        });
    }

    @Instrumented
    private class CancelFollowListener implements View.OnClickListener {
        private String userId;
        private int position;

        public CancelFollowListener(String userId, int pos) {
            this.userId = userId;
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
        	CrashTrail.getInstance().onClickEventEnter(v, FollowUserAdapter.class);
            // The same listener is passed for both dialog buttons; only the OK button id triggers
            // the unfollow, and any other id does nothing here.
            switch (v.getId()) {
                case R.id.dialog_button_ok:
                    unfollowUser(userId, position);
                    break;
            }

        }

    }

    private void confirmUnfollow(String userId, final int position) {
        // The context must be an Activity because the dialog is shown through its FragmentManager.
        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        Fragment prev = ((Activity) context).getFragmentManager().findFragmentByTag("dialog");
        // Removing an existing fragment tagged "dialog" in the same transaction keeps at most one
        // confirmation on screen.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        CancelFollowListener listener = new CancelFollowListener(userId, position);
        MyDialogFragment fragment = MyDialogFragment.newInstance(R.string.sure_cancel_follow_msg,
                R.string.sure_ok, R.string.cancel,
                listener, listener);
        fragment.show(ft, "dialog");
    }

}
