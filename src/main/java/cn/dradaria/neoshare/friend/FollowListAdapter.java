/*
 * Binds a list of FriendItem records to rows that show a name line, an optional signature or
 * source line, a follow button and a strip of feed thumbnails. From each row the user can follow,
 * unfollow or open a profile. getView recycles rows through ViewHolder, and bindView fills them.
 * The follow button's click goes through FollowClickListener either to followUser or, via a
 * confirm dialog, to unfollow. Both requests mark the item with setFollowed(true) while in flight,
 * which bindView draws as a spinning icon; afterwards they write the server's relation back to the
 * item and to UserDao and refresh the list through notifyDataSetChanged.
 */
package cn.dradaria.neoshare.friend;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.GridItemView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class FollowListAdapter extends BaseAdapter {
	private Context context;
	private List<FriendItem> users;
	private LayoutInflater inflater;
	private int itemLayoutRes;
	/**
	 * When true, the row's second line shows the source before the signature; when false, the
	 * signature comes first. Either way the other value is the fallback.
	 */
	private boolean preferSign = true;
	/**
	 * Loaded once in the constructor and reused for every row; bindView picks one of them from the
	 * item's followed flag.
	 */
	private Drawable mutualFollowIcon;
	private Drawable followedIcon;
	private Drawable unfollowedIcon;
	/**
	 * Chooses the analytics event sent on follow: 0 and 1 each send their own event, and the
	 * default -1 sends none.
	 */
	private int tabType = -1;

	public FollowListAdapter(List<FriendItem> users, int itemLayoutRes,
			Context context) {
		this(users, itemLayoutRes, context, true);
	}

	public FollowListAdapter(List<FriendItem> users, int itemLayoutRes,
			Context context, boolean preferSign) {
		this.users = users;
		this.itemLayoutRes = itemLayoutRes;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		followedIcon = this.context.getResources().getDrawable(
				R.drawable.has_followed);
		mutualFollowIcon = this.context.getResources().getDrawable(
				R.drawable.btn_follow_mutual);
		unfollowedIcon = this.context.getResources().getDrawable(
				R.drawable.un_followed);
		this.preferSign = preferSign;
	}

	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty instead of failing.
		return null != users ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// User ids must be decimal strings within int range, or this throws NumberFormatException.
		return Integer.parseInt(users.get(position).getUserId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered. The holder stored as its
		// tag lets later calls skip the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(itemLayoutRes, null);
			holder.userInfo = convertView.findViewById(R.id.user_info);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avator);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.sign = (TextView) convertView.findViewById(R.id.sign);
			holder.followState = (ImageView) convertView.findViewById(R.id.follow_state);
			holder.followingIcon = (ImageView) convertView.findViewById(R.id.follow_ing);
			holder.feedViews = new ArrayList<GridItemView>();
			holder.feedContainer = (LinearLayout) convertView.findViewById(R.id.user_post_feeds);
			holder.divider = convertView.findViewById(R.id.divider);

			// The thumbnail strip's height is the screen width minus a fixed margin, split evenly
			// over the slots the layout declares, so each slot is about as tall as it is wide. For
			// example, a 1080 px width minus a 480 px margin over 3 slots gives 200 px.
			final int feedCount = holder.feedContainer.getChildCount();
			float width = XApplication.getDeviceWidth() - XApplication.getXResource().getDimension(R.dimen.dimen_162);
			float perW = width / feedCount;
			holder.feedContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)perW));
			GridItemView gridItem;
			// Each child of the container is taken as a GridItemView and kept in order, so slot i
			// in feedViews is the i-th thumbnail on screen.
			for(int index = 0; index < feedCount; index++){
				gridItem = (GridItemView) holder.feedContainer.getChildAt(index);
				holder.feedViews.add(gridItem);
			}
			convertView.setTag(holder);
		}
		holder = (ViewHolder) convertView.getTag();
		bindView(holder, position);
		return convertView;
	}

	private void bindView(ViewHolder holder, int position) {
		final FriendItem friendItem = users.get(position);
		holder.nickname.setText(friendItem.getAvatarUrl());

		// Example: with preferSign true, an empty source and a signature of "hi" gives "hi"; with
		// both empty, the line is hidden below.
		String signature = null;
		if (preferSign) {
			if (!TextUtils.isEmpty(friendItem.getSource())) {
				signature = friendItem.getSource();
			} else {
				signature = friendItem.getSignature();
			}
		} else {
			if (!TextUtils.isEmpty(friendItem.getSignature())) {
				signature = friendItem.getSignature();
			} else {
				signature = friendItem.getSource();
			}
		}

		if (!TextUtils.isEmpty(signature)) {
			holder.sign.setText(signature);
			holder.sign.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the row height the same whether or not the line has
			// text.
			holder.sign.setVisibility(View.INVISIBLE);
		}

		// A true isFollowed marks a follow or unfollow request still in progress. The follow
		// button is swapped for a spinning icon, and the rest of the row keeps what the recycled
		// view already showed until the request ends.
		if (friendItem.isFollowed()) {
			holder.followState.setVisibility(View.INVISIBLE);
			holder.followingIcon.setVisibility(View.VISIBLE);
			holder.followingIcon.startAnimation(AnimationUtils.loadAnimation(
					context, R.anim.comment_sending));
		} else {
			holder.followingIcon.clearAnimation();
			holder.followingIcon.setVisibility(View.INVISIBLE);
			holder.followState.setVisibility(View.VISIBLE);

			LogUtil2.logErrorTag("jhf", "------------------>relation:"+friendItem.getFollowedFlag());
			// Flag "1" shows the one-way icon and "3" the mutual icon. Any other value counts as
			// not following and shows the follow icon. The boolean tag under R.id.follow records
			// which case was drawn.
			if (isFollowing(friendItem.getFollowedFlag())) {
				holder.followState.setTag(R.id.follow, true);
				if(friendItem.getFollowedFlag().equals("1")){//单向关注
					holder.followState.setImageDrawable(followedIcon);
				}else{
					holder.followState.setImageDrawable(mutualFollowIcon);//互相关注
				}
				holder.followState.setVisibility(View.VISIBLE);
			} else {
				holder.followState.setTag(R.id.follow, false);
				holder.followState.setImageDrawable(unfollowedIcon);
				holder.followState.setVisibility(View.VISIBLE);
			}
			((CircleView)holder.avatar).setLevel(friendItem.getGender());
			// 设置大V头像，和头像
			ImageLoader.INSTANCE.displayImage(context, holder.avatar, friendItem.getLocation(), ImageOptions.avatarOptions(), null);
			holder.userInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, FollowListAdapter.class);
					openProfile(friendItem);
				}
			});

			// The button's view id carries the user id, so FollowClickListener can read it back
			// from the clicked view.
			holder.followState.setId(Integer.parseInt(friendItem.getUserId()));
			holder.followState.setOnClickListener(new FollowClickListener(
					position));

			// The signed-in user's own row gets no follow button.
			if (friendItem.getUserId().equals(
					AccountPrefs.getAppUid(context))) {
				holder.followState.setVisibility(View.INVISIBLE);
			}
			List<Feed> recommendFeeds = friendItem.getFeeds();
			// Every slot is reset first so recycled thumbnails don't carry over into this row.
			// With 3 slots and 2 feeds, slots 0 and 1 load thumbnails and open the profile on
			// click, and slot 2 shows the empty state. With no feeds the whole strip is GONE.
			if (recommendFeeds != null && recommendFeeds.size() != 0) {
				final int dataCount = recommendFeeds.size();
				final int itemCount = holder.feedViews.size();
				holder.feedContainer.setVisibility(View.VISIBLE);
				for(int i = 0; i < itemCount; i++){
					GridItemView item = holder.feedViews.get(i);
					item.reset();
					final ImageView image = item.getThumbnail();
					if(i < dataCount){
						final Feed feed = recommendFeeds.get(i);
						ImageLoader.INSTANCE.displayImage(context, image, feed.getThumbnailUrl(), ImageOptions.configOptions(null), null);
						item.setOnClickListener(new ProfileClickListener(friendItem));
						// type 2 feeds are shown as video or panorama
						if(2 == feed.getType()){
							if(feed.isPano()){
								item.setPanoView(feed.getMediaInfo());
							}else {
								item.setVideoView(feed.getMediaInfo());
							}
						}else {
							item.setGifView(feed.hasGifImage());
							if(feed.isPano()){
								item.showPanoIcon();
							}
						}
					}else {
						item.showEmpty();
					}
				}
			} else {
				holder.feedContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the profile screen with identity type 0 and the user id. It is started for a result
	 * with request code 1 from whichever activity ActivityStack reports as current, not from the
	 * adapter's context.
	 */
	private void openProfile(FriendItem friendItem){
		Intent intent = new Intent();
		intent.putExtra("profile_identity_type",
				0);
		intent.putExtra("profile_identity_value",
				friendItem.getUserId());
		intent.setClass(context, ProfileInfoFragmentActivity.class);
		Activity activity = ActivityStack.getInstance().getCurrentActivity();
		activity.startActivityForResult(intent, 1);
	}

	@Instrumented
	private class ProfileClickListener implements View.OnClickListener{
		private FriendItem friendItem;
		private ProfileClickListener(FriendItem friendItem) {
			this.friendItem = friendItem;
		}

		@Override
		public void onClick(View view) {
			CrashTrail.getInstance().onClickEventEnter(view, FollowListAdapter.class);
			openProfile(friendItem);
		}
	}

	@Instrumented
	private class FollowClickListener implements android.view.View.OnClickListener {

		/**
		 * Position in users captured at bind time. The click reads the item at this index, so it
		 * matches the clicked row only while the list keeps its order.
		 */
		private int position = -1;

		private FollowClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			CrashTrail.getInstance().onClickEventEnter(v, FollowListAdapter.class);
			// The follow action runs only when checkLoginAndNotify returns false. An item already
			// flagged "1" or "3" asks for confirmation before unfollowing; any other flag follows
			// at once.
			if (!AccountPrefs
					.checkLoginAndNotify((android.app.Activity) null)) {
				String userId = String.valueOf(v.getId());
				if (isFollowing(users.get(position).getFollowedFlag())) {
					showUnfollowDialog(userId, position);
				} else {
					followUser(userId, position);
				}
			}
		}

		/**
		 * Marks the item in progress and redraws before the request starts, so the spinner shows
		 * immediately. Failure only clears the in-progress mark and keeps the old flag.
		 */
		private void followUser(String userId, final int position) {
			users.get(position).setFollowed(true);
			notifyDataSetChanged();
			if(tabType == 0){
				//添加关注
				UmengEventTracker.FollowEvents.addFriend();
			}else if(1 == tabType){
				//推荐关注
				UmengEventTracker.FollowEvents.recommendUser();
			}
			UserFollowManager manager = new UserFollowManager(userId, context);
			manager.followUser(new ResultCallback() {
				@Override
				public void onSuccess(Object result) {
					this.handleFollowResult((User) result);
				}

				@Override
				public void onFail(NetworkException e) {
					users.get(position).setFollowed(false);
					notifyDataSetChanged();
				}

				// A non-null result replaces the item's flag with the server's relation and saves
				// it through UserDao. In all cases the spinner is then cleared. Each callback
				// looks the item up again by position.
				public void handleFollowResult(User followUser) {
					if(followUser != null){
						users.get(position).setFollowedFlag(followUser.getRelation());
						UserDao.updateRelation(XApplication.getContext(), users.get(position).getUserId(), users.get(position).getFollowedFlag());
					}
					users.get(position).setFollowed(false);
					notifyDataSetChanged();
				}

			});
		}
	}

	@Instrumented
	private class UnfollowConfirmListener implements View.OnClickListener{
		private String userId;
		private int position;

		public UnfollowConfirmListener(String userId, int position) {
			this.userId = userId;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			CrashTrail.getInstance().onClickEventEnter(view, FollowListAdapter.class);
			switch (view.getId()) {
			case R.id.dialog_button_ok:
				unfollow(userId, position);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The context must be an Activity, since it is cast here. Any fragment already tagged "dialog"
	 * is removed in the same transaction, so at most one confirmation is shown, and the
	 * transaction goes on the back stack.
	 */
	private void showUnfollowDialog(final String userId, final int position) {
		Activity act = (Activity) context;
		FragmentTransaction ft = act.getFragmentManager().beginTransaction();
		Fragment prev = act.getFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// One listener serves both buttons; only the OK button id triggers the unfollow, and any
		// other id does nothing.
		UnfollowConfirmListener listener = new UnfollowConfirmListener(userId, position);
		MyDialogFragment confirm = MyDialogFragment.newInstance(
				R.string.sure_cancel_follow_msg, R.string.sure_ok, R.string.cancel, listener,
				listener);
		confirm.show(ft, "dialog");
	}

	/**
	 * Follows the same in-progress pattern as followUser: spinner on, request, spinner off on
	 * success or failure.
	 */
	private void unfollow(String userId, final int position) {
		users.get(position).setFollowed(true);
		notifyDataSetChanged();
		UserFollowManager manager = new UserFollowManager(userId, context);
		manager.unfollowUser(new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				handleUnfollowResult((Integer) result);
			}

			@Override
			public void onFail(NetworkException e) {
				users.get(position).setFollowed(false);
				notifyDataSetChanged();
			}

			public void handleUnfollowResult(Integer integer) {
				// A result of 1 means the unfollow took effect, so the flag becomes "0" and is
				// saved. Any other value leaves the flag as it was. A null result would fail on
				// unboxing.
				if(integer == 1){
					users.get(position).setFollowedFlag("0");
					UserDao.updateRelation(XApplication.getContext(), users.get(position).getUserId(), users.get(position).getFollowedFlag());
				}
				users.get(position).setFollowed(false);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * The flag must be non-null. Only "1" and "3" count as following, so for example "0" returns
	 * false.
	 */
	private boolean isFollowing(String flag) {
		return flag.equals("1")/* 单向关注 */ || flag.equals("3")/* 互相关注 */;
	}

	/**
	 * Holds each row's looked-up views and its thumbnail slots, so bindView can refill a recycled
	 * row without searching the view tree.
	 */
	private final class ViewHolder {
		public View userInfo;
		public ImageView avatar;
		public TextView nickname;
		public TextView sign;
		public ImageView followState;
		public ImageView followingIcon;
		public ArrayList<GridItemView> feedViews;
		public LinearLayout feedContainer;
		private View divider;
	}
}
