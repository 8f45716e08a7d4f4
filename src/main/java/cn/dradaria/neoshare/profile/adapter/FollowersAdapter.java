/*
 * Shows a user's follow list in a RecyclerView as rows split into titled sticky sections, with a
 * follow or unfollow button on each row. The caller supplies the section start positions and
 * titles through setSectionData; the row dividers, the sticky header ids and the header text all
 * read those lists. Tapping the button on a row starts a follow request, or an unfollow request
 * after a confirm dialog. While a request runs the row shows an animated status icon. When the
 * request ends, the new relation is copied to every row with that user id, the section title
 * counts are rebuilt and the whole list is redrawn.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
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
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.model.UserQuota;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.recyclerview_swipe.SwipeMenuAdapter;
import cn.dradaria.neoshare.view.stickyheadersrecyclerview.StickyHeaderAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.List;

public class FollowersAdapter extends SwipeMenuAdapter<UserQuota> implements
        StickyHeaderAdapter {

    /**
     * Used only as the log tag.
     */
    private static final String TAG = FollowersAdapter.class.getSimpleName();
    /**
     * Used for animations, image loading, the account id lookup and network managers;
     * confirmUnfollow also casts it to Activity.
     */
    private Context context;
    private FollowerClickListener clickListener;
    /**
     * Data-list indexes where each section begins, in ascending order, as the loops in
     * getHeaderId, bindHeaderViewHolder and the divider code assume. Index i here pairs with index
     * i in groupTitles.
     */
    private List<Integer> groupStartPositions;
    /**
     * Section titles; updateFollowerCount rewrites their counts in place.
     */
    private List<String> groupTitles;
    /**
     * Text to highlight in names and signatures; an empty or null value turns highlighting off.
     */
    private String keyword;

    public FollowersAdapter(Context context) {
        super(context);
        // Reserves one header slot, so adapter positions are one more than data indexes;
        // getHeaderId adds getHeaderCount() back for this reason.
        setHeaderCount(1);
        this.context = context;
    }

    public void setOnFollowerClickListener(FollowerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Stores both lists by reference, so updateFollowerCount's later edits to the titles change
     * the caller's list too. Most of the binding code expects this to be called before the first
     * bind.
     */
    public void setSectionData(List<Integer> startPos, List<String> titles) {
        groupStartPositions = startPos;
        this.groupTitles = titles;
    }

    @Override
    public int getItemViewType(int position) {
        // When the base class returns 3, the view type becomes the item's getPointsCap() value,
        // read at position minus the header count; all other base types pass through unchanged.
        int iType = super.getItemViewType(position);
        if (iType == 3) {
            return getDataList().get(position - getHeaderCount()).getPointsCap();
        } else {
            return iType;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateCustomViewHolder(ViewGroup parent, int viewType) {

        BaseRecyclerAdapter.ViewHolder vh = null;
        // Switches on the absolute value, so a negative type is matched like its positive value.
        // Type 0 gets a one-pixel divider view; every other type returns null here.
        switch (Math.abs(viewType)) {
            case 0:
                View divider = new View(parent.getContext());
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(Color.parseColor("#f5f5f5"));
                vh = new BaseRecyclerAdapter.ViewHolder(divider);
                break;
            default:
                break;
        }

        return vh;
    }

    @Override
    public View onCreateItemView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.follower_list_item, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(View itemView, int viewType) {
        return new FollowerViewHolder(itemView);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // position is used directly as a data-list index, both here and in the click handlers and
        // divider checks below.
        final FollowerViewHolder followerHolder = (FollowerViewHolder) holder;
        UserQuota quota = getDataList().get(position);
        followerHolder.itemView.setVisibility(View.VISIBLE);
        final User user = quota.getUser();
        NeoLog.info("FollowersFragment", "onBindItemViewHolder isSpecialFollow:" + user.isSpecialFollow());

        String name = user.getNickname();
        // The second line shows the signature if there is one, falls back to the title, and is
        // empty when both are missing.
        String sign = "";
        if (!TextUtils.isEmpty(user.getSignature())) {
            sign = user.getSignature();
        } else if (!TextUtils.isEmpty(user.getTitle())) {
            sign = user.getTitle();
        }
        if (!TextUtils.isEmpty(keyword)) {
            SpannableStringBuilder nameBuilder = new SpannableStringBuilder(name);
            // Finds only the first match and ignores case. For example, name "Alice" with keyword
            // "LI" gives start 1 and end 3, so "li" is drawn red.
            int nameStart = name.toLowerCase().indexOf(keyword.toString().toLowerCase());
            if (nameStart == -1) {
                followerHolder.nameText.setText(name);
            } else {
                int nameEnd = nameStart + keyword.length();
                nameBuilder.setSpan(new ForegroundColorSpan(Color.RED), nameStart, nameEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                followerHolder.nameText.setText(nameBuilder);
            }

            SpannableStringBuilder signBuilder = new SpannableStringBuilder(sign);
            int signStart = sign.toLowerCase().indexOf(keyword.toString().toLowerCase());
            if (signStart == -1) {
                followerHolder.signText.setText(sign);
            } else {
                int signEnd = signStart + keyword.length();
                signBuilder.setSpan(new ForegroundColorSpan(Color.RED), signStart, signEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                followerHolder.signText.setText(signBuilder);
            }

        } else {
            followerHolder.nameText.setText(name);
            followerHolder.signText.setText(sign);
        }

        // isFollowing works as an in-progress flag here: follow and unfollow set it true before
        // the request and false when it ends. While it is true the button is hidden and the status
        // icon animates.
        if (user.isFollowing()) {
            followerHolder.followButton.setVisibility(View.INVISIBLE);
            followerHolder.followStatus.setVisibility(View.VISIBLE);
            followerHolder.followStatus.startAnimation(AnimationUtils.loadAnimation(
                    context,
                    R.anim.comment_sending));
        } else {
            // A recycled row may still carry the running animation, so it is cleared before the
            // icon is hidden.
            followerHolder.followStatus.clearAnimation();
            followerHolder.followStatus.setVisibility(View.INVISIBLE);
            followerHolder.followButton.setVisibility(View.VISIBLE);
            String relation = user.getRelation();
            // Relation "1" picks the has_followed image, "3" the btn_follow_mutual image, and any
            // other value un_followed. relation must not be null.
            if (relation.equals("1")) {
                followerHolder.followButton.setImageResource(R.drawable.has_followed);
            } else if (relation.equals("3")) {
                followerHolder.followButton.setImageResource(R.drawable.btn_follow_mutual);
            } else {
                followerHolder.followButton.setImageResource(R.drawable.un_followed);
            }
            followerHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, FollowersAdapter.class);
                    // The choice depends on isMutualFollow() rather than on the relation string.
                    // Without that flag the tap follows at once; with it a confirm dialog appears
                    // first.
                    if (!user.isMutualFollow()) {
                        follow(position);
                    } else {
                        confirmUnfollow(position);
                    }
                }
            });

            // A row for the signed-in account keeps no visible button, though the click listener
            // above is still attached.
            if (user.getUserId().equals(AccountPrefs.getAppUid(context))) {
                followerHolder.followButton.setVisibility(View.INVISIBLE);
            }
        }
        CircleView circleView = (CircleView) followerHolder.avatar;
        circleView.setLevel(user.getLevel());
        ImageLoader
                .INSTANCE
                .displayImage(context, followerHolder.avatar, user.getAvatarUrl(), ImageOptions.avatarOptions(), null);
        followerHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FollowersAdapter.class);
                if (clickListener != null) {
                    clickListener.onFollowerClick(user);
                }
            }
        });

        // The divider is hidden after the last row and after the last row of every section but the
        // last. For example, with section starts [0, 5] the row at index 4 has no divider. The
        // loop starts at 1 because no row comes before section 0.
        if (position == dataList.size() - 1) {
            followerHolder.divider.setVisibility(View.GONE);
        } else {
            followerHolder.divider.setVisibility(View.VISIBLE);
            for (int i = 1; i < groupStartPositions.size(); i++) {
                if (position == (groupStartPositions.get(i) - 1)) {
                    followerHolder.divider.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds the row's subviews, found once at creation so binding does not search the layout
     * again.
     */
    class FollowerViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;

        public TextView nameText;
        public TextView signText;
        public ImageView followButton;
        public ImageView followStatus;
        public View divider;
        /**
         * Hides the base class's itemView; visibility and row clicks are applied to the R.id.item
         * child, not to the root.
         */
        public View itemView;

        FollowerViewHolder(View root) {
            super(root);
            itemView = root.findViewById(R.id.item);
            avatar = (ImageView) root.findViewById(R.id.img);
            nameText = (TextView) root.findViewById(R.id.txt_title);
            signText = (TextView) root.findViewById(R.id.txt_title_sign);
            followButton = (ImageView) root.findViewById(R.id.follow);
            followStatus = (ImageView) root.findViewById(R.id.follow_status);
            divider = root.findViewById(R.id.divider);
        }
    }

    /**
     * The row is flagged busy and redrawn before the network call, so the animation shows while
     * the call is pending. Both callbacks clear the flag, rebuild the title counts and redraw the
     * list.
     */
    private void follow(final int position) {
        UmengEventTracker.FollowEvents.otherInfoFollow();
        final User user = getDataList().get(position).getUser();
        user.setFollowing(true);
        notifyDataSetChanged();
        UserFollowManager followManager = new UserFollowManager(user.getUserId(), context);
        followManager.followUser(new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                handleFollowResult((User) result);
            }

            @Override
            public void onFail(NetworkException e) {
                user.setFollowing(false);
                updateFollowerCount();
                notifyDataSetChanged();
            }

            public void handleFollowResult(User result) {
                // A null result skips the relation update but still clears the busy state.
                if (result != null) {
                    user.setRelation(result.getRelation());
                    // Saves the new relation in the local database, then copies it to every list
                    // entry with this user id, so a user listed in two sections shows the same
                    // state.
                    UserDao.updateRelation(XApplication.getContext(), user.getUserId(), user.getRelation());
                    updateUserRemark(user.getUserId(), result.getRelation());
                }
                user.setFollowing(false);
                updateFollowerCount();
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Runs only after the dialog's OK button is pressed. It uses the same busy-flag pattern as
     * follow.
     */
    private void unfollow(final int position) {
        final User user = getDataList().get(position).getUser();
        user.setFollowing(true);
        notifyDataSetChanged();
        UserFollowManager unfollowManager = new UserFollowManager(user.getUserId(), context);
        unfollowManager.unfollowUser(new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                handleUnfollowResult((Integer) result);
            }

            public void handleUnfollowResult(Integer result) {
                // Only a result of 1 sets the relation to "0" and saves it. Any other value keeps
                // the old relation, which is still written back to all matching rows.
                if (result == 1) {
                    user.setRelation("0");
                    UserDao.updateRelation(XApplication.getContext(), user.getUserId(), user.getRelation());
                }
                user.setFollowing(false);
                updateUserRemark(user.getUserId(), user.getRelation());
                updateFollowerCount();
                notifyDataSetChanged();
            }

            @Override
            public void onFail(NetworkException e) {
                user.setFollowing(false);
                updateFollowerCount();
                notifyDataSetChanged();
            }

        });
    }

    /**
     * Counts distinct user ids whose relation is "1" or "3". The map removes duplicates when one
     * user appears in more than one section. The count goes into the all_follower title, at index
     * 0 for one section or index 1 for two. With two section starts, the rows before the second
     * start are counted again, duplicates included, into the special_follower title at index 0.
     * For example, starts [0, 3] with two followed users in rows 0–2 and four distinct followed
     * users overall give titles "2" and "4".
     */
    private void updateFollowerCount() {
        if (groupTitles != null) {
            HashMap<String, String> mMap = new HashMap<String, String>();
            for (UserQuota item : getDataList()) {
                if ("1".equals(item.getUser().getRelation()) || "3".equals(item.getUser().getRelation())) {
                    String mUserId = item.getUser().getUserId();
                    mMap.put(mUserId, mUserId);
                }
            }
            if (groupTitles.size() == 1) {
                groupTitles.set(0,String.format(XApplication.getXResource().getString(R.string.all_follower),mMap.size()));
            } else if (groupTitles.size() == 2) {
                groupTitles.set(1,String.format(XApplication.getXResource().getString(R.string.all_follower),mMap.size()));
            }
            if (groupStartPositions.size() == 2) {
                int specialFollowCount = 0;
                for (int i = 0; i < groupStartPositions.get(1); i++) {
                    User user = getDataList().get(i).getUser();
                    if ("1".equals(user.getRelation()) || "3".equals(user.getRelation())) {
                        specialFollowCount++;
                    }
                }
                if (groupTitles.size() == 2) {
                    groupTitles.set(0,String.format(XApplication.getXResource().getString(R.string.special_follower),specialFollowCount));
                }
            }
        }
    }

    /**
     * Changes only the data and does not redraw; callers call notifyDataSetChanged afterwards.
     */
    private void updateUserRemark(final String userId, final String userRemark) {
        for (final UserQuota quota : getDataList()) {
            if (quota.getUser().getUserId().equals(userId)) {
                quota.getUser().setRelation(userRemark);
            }
        }
    }

    /**
     * Public version of the relation update. It skips entries with no user and redraws the list
     * itself.
     */
    public void setUserRemark(final String userId, final String userRemark) {
        final int itemCount = getDataList().size();
        for (int i = 0; i < itemCount; i++) {
            User user = getDataList().get(i).getUser();
            if (user != null) {
                if (user.getUserId().equals(userId)) {
                    user.setRelation(userRemark);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Handles both dialog buttons; only the OK button's id starts the unfollow, and any other id
     * does nothing.
     */
    @Instrumented
    private class UnfollowDialogListener implements View.OnClickListener {

        /**
         * The data index captured when the dialog opened. The unfollow later uses this index even
         * if the list changed in the meantime.
         */
        private int position;

        public UnfollowDialogListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, FollowersAdapter.class);
            switch (v.getId()) {
                case R.id.dialog_button_ok:
                    unfollow(position);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Requires context to be an Activity. A fragment already tagged "dialog" is detached in the
     * same transaction before the new dialog is shown under that tag. addToBackStack lets Back
     * undo the transaction.
     */
    private void confirmUnfollow(int position) {

        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        Fragment prev = ((Activity) context).getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        ft.addToBackStack(null);

        UnfollowDialogListener listener = new UnfollowDialogListener(position);

        MyDialogFragment
                .newInstance(R.string.sure_cancel_follow_msg, R.string.comfirm, R.string.cancel,
                        listener, listener)
                .show(ft, "dialog");
    }

    public interface FollowerClickListener {
        public void onFollowerClick(User follower);
    }

    @Override
    public long getHeaderId(int position) {
        // Header and footer slots return -1 and get no sticky header.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return -1;
        }
        if (groupStartPositions != null) {
            // Scans from the last section back and takes the first start that is strictly less
            // than the position, then adds the header count. For example, with starts [0, 5] and
            // one header, position 3 gives id 1 and position 7 gives id 6, so each section has one
            // stable id.
            for (int i = groupStartPositions.size() - 1; i >= 0; i--) {
                // 头部从0开始，所以要大于
                if (position > groupStartPositions.get(i)) {
                    NeoLog.info(TAG, "mGroupStartPos=" + String.valueOf(groupStartPositions.get(i))
                            + ";" + getHeaderCount());
                    return groupStartPositions.get(i) + getHeaderCount();
                }
            }
        }
        return -1;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;

        HeaderViewHolder(TextView root) {
            super(root);
            titleText = root;
            // Passes a color resource id directly to setTextColor. createHeaderViewHolder sets the
            // text color again after this constructor runs.
            titleText.setTextColor(R.color.b0b0b0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        bindHeaderViewHolder((HeaderViewHolder) viewholder, position);

    }

    public void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
        NeoLog.debug(TAG, "position is: " + position + "HeadSize is: " + getHeaderCount()
                + "FeedList.size = " + dataList.size());
        NeoLog.debug(TAG, "getItemcount = " + getItemCount());
        // Uses the same backward search as getHeaderId to choose the title. groupTitles must have
        // an entry for each start index. If no start matches, the recycled view keeps its old
        // text.
        for (int i = groupStartPositions.size() - 1; i >= 0; i--) {
            // 头部从0开始，所以要大于
            if (position > groupStartPositions.get(i)) {
                NeoLog.info(TAG, "mGroupStartPos=" + String.valueOf(groupStartPositions.get(i))
                        + ";" + getHeaderCount());
                holder.titleText.setText(groupTitles.get(i));
                break;
            }
        }

    }

    /**
     * Builds the section header in code as a padded, full-width TextView with 12sp text. Its last
     * setTextColor call replaces the one made in the HeaderViewHolder constructor.
     */
    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        TextView v = new TextView(context);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setBackgroundColor(Color.parseColor("#f6f6f6"));
        Resources res = context.getResources();
        v.setPadding(res.getDimensionPixelSize(R.dimen.dimen_39),
                res.getDimensionPixelSize(R.dimen.dimen_42), 0,
                res.getDimensionPixelSize(R.dimen.dimen_30));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        v.setTextColor(Color.parseColor("#1a0909"));
        return new HeaderViewHolder(v);
    }

}
