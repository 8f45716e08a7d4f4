/*
 * Lists users on a blacklist screen and lets each row switch that user's blacklist state. getView
 * inflates or recycles a row, bindUserInfo fills the avatar, the name and a sign-or-title line,
 * and bindActionButton chooses between a spinning progress icon and the toggle button from the
 * User's operating and in-blacklist flags. A click on the button goes to BlacklistToggleListener.
 * It marks the user as operating, redraws, then calls a UserFollowManager method whose callback
 * updates the flags, posts a NeoObserverManager event on success and redraws again. The User
 * objects in the list are the shared state: the adapter changes them in place and redraws with
 * notifyDataSetChanged.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

public class BlacklistAdapter extends BaseAdapter {
    /**
     * Held by reference as passed in; the toggle listener changes its items in place. A null list
     * is treated as empty by getCount and getUser.
     */
    private List<User> users;
    private LayoutInflater inflater;
    private Activity activity;

    public BlacklistAdapter(Activity activity, List<User> users) {
        this.activity = activity;
        this.users = users;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return (users == null )? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    public User getUser(int index) {
        // Returns null for a null list or any out-of-range index, for example index 3 on a
        // 3-element list, so callers must check the result.
        if (users == null || index < 0 || index >= users.size()) {
            return null;
        }
        return users.get(index);
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BlacklistViewHolder holder;
        // Inflation and the findViewById lookups run only for new rows. Recycled rows reuse the
        // holder kept in the view tag, so that tag must always be a BlacklistViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.blacklist_item_user, null);
            holder = new BlacklistViewHolder();
            holder.avatar = (CircleView) convertView.findViewById(R.id.avatar);
            holder.nickname = (TextView) convertView.findViewById(R.id.user_nickname);
            holder.sign = (TextView) convertView.findViewById(R.id.user_sign);
            holder.removeButton = (TextView) convertView.findViewById(R.id.remove_black_list_btn);
            holder.processingIcon = (ImageView) convertView.findViewById(R.id.remove_black_list_prcessing);
            convertView.setTag(holder);
        } else {
            holder = (BlacklistViewHolder) convertView.getTag();
        }
        bindUserInfo(holder, position);
        // The id is captured as a final local so the row click opens the profile of the user this
        // row showed when it was bound. A new listener replaces any listener left on a recycled
        // row.
        final String userId = users.get(position).getUserId();
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, BlacklistAdapter.class);
                CommonUtils.openProfile(userId, activity);
            }
        });
        return convertView;
    }

    private void bindUserInfo(BlacklistViewHolder holder, int position) {
        User user = getUser(position);
        if (user == null) {
            return;
        } else {
            holder.avatar.setLevel(user.getLevel());
            ImageLoader.INSTANCE.displayImage(activity, holder.avatar, user.getAvatarUrl(), ImageOptions.avatarOptions(), null);
            holder.nickname.setText(user.getDisplayName());

            // The sign takes precedence and the title is the fallback. If both are empty the line
            // is set to an empty string, which also clears text left on a recycled row.
            String signature = "";
            if (!TextUtils.isEmpty(user.getSign())) {
                signature = user.getSign();
            } else if (!TextUtils.isEmpty(user.getTitle())) {
                signature = user.getTitle();
            }

            holder.sign.setText(signature);
            bindActionButton(holder, user);
        }
    }

    private void bindActionButton(BlacklistViewHolder holder, User user) {
        // The operating flag wins over the blacklist flag. While a request is in flight the button
        // is hidden and its listener removed, so the button cannot start another request for that
        // user.
        if (user.isOperating()) {
            // in processing
            holder.processingIcon.setVisibility(View.VISIBLE);
            final Animation rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.comment_sending);
            holder.processingIcon.startAnimation(rotateAnim);
            holder.removeButton.setVisibility(View.INVISIBLE);
            holder.removeButton.setOnClickListener(null);
        } else {
            // In both settled states the spinner animation is cleared and the icon hidden, because
            // a recycled row may still carry a rotation started for another user. Only the label
            // text differs between the two states.
            if (user.isInBlackList()) {
                // already in blacklist
                holder.processingIcon.clearAnimation();
                holder.processingIcon.setVisibility(View.INVISIBLE);
                holder.removeButton.setText(R.string.remove);
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new BlacklistToggleListener(user));
            } else {
                // not in blacklist
                holder.processingIcon.clearAnimation();
                holder.processingIcon.setVisibility(View.INVISIBLE);
                holder.removeButton.setText(R.string.remove_in);
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new BlacklistToggleListener(user));
            }
        }
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    class BlacklistViewHolder {
        public CircleView avatar;
        public TextView nickname;
        public TextView sign;
        public TextView removeButton;
        public ImageView processingIcon;
    }

    @Instrumented
    class BlacklistToggleListener implements View.OnClickListener {
        User user;

        public BlacklistToggleListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, BlacklistAdapter.class);
            // Setting operating and redrawing before the request makes bindActionButton show the
            // spinner at once. Both callback paths reset the flag and redraw, so the row returns
            // to a button whatever the outcome.
            user.setOperating(true);
            notifyDataSetChanged();
            //remove or readd?
            if (user.isInBlackList()) {
                // The branch is chosen from the flag as it is at click time. An in-blacklist user
                // goes through shareStatus, and a reply of exactly "1" clears the flag and posts
                // REMOVE_BLACKLIST_TYPE with the user id.
                UserFollowManager mgr = new UserFollowManager(user.getUserId(), activity);
                mgr.shareStatus(new ResultCallback() {
                    @Override
                    public void onSuccess(Object resultData) {
                        // The cast expects the manager to deliver a String or null. A null result
                        // fails the "1" check and falls to the failure toast.
                        handleResult((String) resultData);
                    }

                    public void handleResult(String result) {
                        if (result != null && "1".equals(result)) {
                            user.setInBlackListFlag(false);
                            NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                                    NeoObserverManager.REMOVE_BLACKLIST_TYPE, user.getUserId());
                        } else {
                            ToastUtil.showToast(R.string.remove_blacklist_fail);
                        }
                        user.setOperating(false);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        ToastUtil.showToast(R.string.remove_blacklist_fail);
                        user.setOperating(false);
                        notifyDataSetChanged();
                    }

                });
            } else {
                UserFollowManager mgr = new UserFollowManager(user.getUserId(), activity);
                // This is the reverse path: a removeUser reply of "1" sets the flag and posts
                // ADD_BLACKLIST_TYPE. Any other reply, including null, only shows the add-failure
                // toast and leaves the flag as it was.
                mgr.removeUser(new ResultCallback() {
                    @Override
                    public void onSuccess(Object resultData) {
                        handleResult((String) resultData);
                    }

                    public void handleResult(String result) {
                        if (result != null && "1".equals(result)) {
                            user.setInBlackListFlag(true);
                            NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                                    NeoObserverManager.ADD_BLACKLIST_TYPE, user.getUserId());
                        } else {
                            ToastUtil.showToast(R.string.add_blacklist_fail);
                        }
                        user.setOperating(false);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        ToastUtil.showToast(R.string.add_blacklist_fail);
                        user.setOperating(false);
                        notifyDataSetChanged();
                    }

                });
            }
        }
    }

}
