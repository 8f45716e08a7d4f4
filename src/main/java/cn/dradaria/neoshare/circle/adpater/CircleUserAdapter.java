/*
 * Backs a list of circle members. Each row shows an avatar with a level, a nickname with a role
 * badge, a signature or title, and an operation control that is either a follow icon or a text
 * button, depending on who is viewing. Taps on that control go through handleItemClick, which
 * either opens a CircleUserPopupWindow or follows or unfollows the user. The public toggleMaster,
 * transferCircle and confirmExitCircle methods start management actions from outside the adapter.
 * Confirmations pass through showConfirmDialog and ConfirmClickListener, which send the network
 * requests. Each request marks the row as operating so it shows a spinner, and its callback clears
 * that flag or removes the row, then refreshes the list.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.circle.widget.CircleUserPopupWindow;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.CircleMemberRemoveRequest;
import cn.dradaria.neoshare.network.circle.CircleMemberStatusRequest;
import cn.dradaria.neoshare.network.circle.CircleOwnerTransferRequest;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.RepositoryManager;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.RemainTimeParser;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

public class CircleUserAdapter extends BaseAdapter {
	/**
	 * Rows in display order, stored by reference. The adapter changes entries in place (operating
	 * flag, role, relation) and removes rows on a successful exit, so the caller's list changes
	 * too.
	 */
	private List<CircleUser> users;
	private LayoutInflater inflater;
	/**
	 * Used to inflate rows, to load strings and animations, to reach the fragment manager for
	 * dialogs, and to receive setResult after an ownership transfer.
	 */
	private Activity activity;
	/**
	 * The viewing user. Its role decides which control every row shows, and it is changed to
	 * member after a successful transfer.
	 */
	private CircleUser currentUser;
	private Resources resources;
	/**
	 * Search term set through setKeyword. When it is non-empty, the first case-insensitive match
	 * in each nickname and sign is coloured red.
	 */
	private CharSequence keyword;
	/**
	 * Used only to fill the exit-circle confirmation text.
	 */
	private String circleName;

	public CircleUserAdapter(List<CircleUser> users, CircleUser currentUser,
			Activity activity, String circleName) {
		this.users = users;
		this.activity = activity;
		this.inflater = LayoutInflater.from(this.activity);
		this.resources = this.activity.getResources();
		this.currentUser = currentUser;
		this.circleName = circleName;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both report zero rows.
		if (users != null && users.size() > 0) {
			return users.size();
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// The user id must be a decimal string that fits in an int; otherwise parseInt throws
		// NumberFormatException.
		return Integer.parseInt(users.get(position).getUserId());
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// New rows are inflated once and their child views are cached in a ViewHolder kept as the
		// view's tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.circleuser_listitem, null);
			holder = new ViewHolder();
			holder.avatar = (CircleView) convertView.findViewById(R.id.avator);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.nickname);
			holder.sign = (TextView) convertView.findViewById(R.id.sign);
			holder.operateImg = (ImageView) convertView
					.findViewById(R.id.operate_img);
			holder.operating = (ImageView) convertView
					.findViewById(R.id.operating);
			holder.operateLayout = convertView
					.findViewById(R.id.operate_layout);
			holder.operate = (TextView) convertView.findViewById(R.id.operate);
			holder.operateFrame = (FrameLayout) convertView
					.findViewById(R.id.operate_frame);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Binding runs on recycled views as well as new ones. That is why every bind step sets
		// each visibility, drawable and listener explicitly rather than relying on defaults.
		bindViewHolder(position, holder);
		return convertView;
	}

	private void bindViewHolder(final int position, ViewHolder holder) {
		final CircleUser user = users.get(position);
		bindAvatar(holder.avatar, user);
		bindNickname(holder.nickname, user);
		bindSign(holder.sign, user);
		bindFollowView(holder, position, user);
	}

	private void bindAvatar(CircleView avatar, CircleUser user) {
		avatar.setLevel(user.getLevel());
		ImageLoader.INSTANCE.displayImage(activity, avatar, user.getAvatarUrl(),
				ImageOptions.avatarOptions(), null);
	}

	private void bindNickname(TextView nickname, CircleUser user) {
		String desc = user.getDisplayName();
		if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(desc)) {
			SpannableStringBuilder style = new SpannableStringBuilder(
					user.getDisplayName());
			// The match is found on lower-cased copies but the span is applied to the original
			// text. For example, with "Alice" and keyword "LI", start is 1 and fin is 3, so "li"
			// turns red.
			int start = desc.toLowerCase().indexOf(
					keyword.toString().toLowerCase());
			if (start == -1) {
				nickname.setText(desc);
			} else {
				int fin = start + keyword.length();
				style.setSpan(new ForegroundColorSpan(Color.RED), start, fin,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				nickname.setText(style);
			}
		} else {
			nickname.setText(desc);
		}
		// isAdmin is checked first, so a user for whom both checks hold gets the circle_master
		// badge. The final branch clears the badge so a recycled row does not keep a stale one.
		if (user.isAdmin()) {
			nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.circle_master, 0);
		} else if (user.isOwner()) {
			nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.circle_creator, 0);
		} else {
			nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	private void bindSign(TextView sign, CircleUser user) {
		String desc = null;
		// Falls back to the title when the sign is null or empty. Highlighting then follows the
		// same rules as the nickname.
		if (!TextUtils.isEmpty(user.getSign())) {
			desc = user.getSign();
		} else {
			desc = user.getTitle();
		}
		if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(desc)) {
			SpannableStringBuilder style = new SpannableStringBuilder(desc);
			int start = desc.toLowerCase().indexOf(
					keyword.toString().toLowerCase());
			if (start == -1) {
				sign.setText(desc);
			} else {
				int fin = start + keyword.length();
				style.setSpan(new ForegroundColorSpan(Color.RED), start, fin,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sign.setText(style);
			}
		} else {
			sign.setText(desc);
		}
	}

	private void bindFollowView(ViewHolder holder, int position, CircleUser user) {
		LogUtil2.logInfoTag("zpyzpy", "bindFollowView me role = " + currentUser.getRole());
		// Splits the viewer's own row from everyone else's. The own row opens the popup menu
		// (menuFlag true); other rows pass menuFlag false.
		if (user.getUserId().equals(currentUser.getUserId())) {
			// 角色 1: 圈主, 2: 管理员, 3: 成员
			if (currentUser.getRole() == 1
					|| currentUser.getRole() == 2
					|| currentUser.getRole() == 3) {
				holder.operateLayout.setVisibility(View.VISIBLE);
			// While a request for this row is running, a spinning indicator replaces the operate
			// frame. The click listener is removed so the row cannot start a second request.
			if (user.isOperating()) {
				holder.operateFrame.setVisibility(View.INVISIBLE);
				holder.operating.setVisibility(View.VISIBLE);
				holder.operating.startAnimation(AnimationUtils.loadAnimation(
						activity, R.anim.comment_sending));
				holder.operateLayout.setOnClickListener(null);
			} else {
				// An idle own row shows the text label instead of the follow icon and opens the
				// menu on tap.
				holder.operateFrame.setVisibility(View.VISIBLE);
				holder.operateImg.setVisibility(View.INVISIBLE);
				holder.operate.setVisibility(View.VISIBLE);
				holder.operating.clearAnimation();
				holder.operating.setVisibility(View.INVISIBLE);
				holder.operateLayout.setOnClickListener(new ItemClickListener(
						position, true));
			}
			} else {
				// For any role other than 1, 2 or 3, the own row has no control at all.
				holder.operateLayout.setVisibility(View.GONE);
				holder.operateLayout.setOnClickListener(null);
			}
		} else {
			holder.operateLayout.setVisibility(View.VISIBLE);
			// Owners and admins see the text label on other members' rows, and a tap on it later
			// opens the management popup.
			if (currentUser.isOwner() || currentUser.isAdmin()) {
				if (user.isOperating()) {
					holder.operateFrame.setVisibility(View.INVISIBLE);
					holder.operating.setVisibility(View.VISIBLE);
					holder.operating.startAnimation(AnimationUtils
							.loadAnimation(activity, R.anim.comment_sending));
				} else {
					holder.operateFrame.setVisibility(View.VISIBLE);
					holder.operateImg.setVisibility(View.INVISIBLE);
					holder.operate.setVisibility(View.VISIBLE);
					holder.operating.clearAnimation();
					holder.operating.setVisibility(View.INVISIBLE);
				}
			} else {
				if (user.isOperating()) {
					holder.operateFrame.setVisibility(View.INVISIBLE);
					holder.operating.setVisibility(View.VISIBLE);
					holder.operating.startAnimation(AnimationUtils
							.loadAnimation(activity, R.anim.comment_sending));
				} else {
					holder.operateFrame.setVisibility(View.VISIBLE);
					holder.operating.clearAnimation();
					holder.operating.setVisibility(View.INVISIBLE);
					holder.operate.setVisibility(View.INVISIBLE);
					holder.operateImg.setVisibility(View.VISIBLE);
					// The relation string picks the icon: "1" shows has_followed, "3" shows
					// btn_follow_mutual, and any other value shows un_followed. equals is called
					// on it, so it must not be null.
					String relation = user.getRelation();
					if (relation.equals("1")) {
						holder.operateImg
								.setImageResource(R.drawable.has_followed);
					} else if (relation
							.equals("3")){
						holder.operateImg.setImageResource(R.drawable.btn_follow_mutual);
					}else {
						holder.operateImg
								.setImageResource(R.drawable.un_followed);
					}
				}
			}
			// Other rows always get a listener with menuFlag false; what a tap does is decided
			// later by the viewer's role in handleItemClick.
			holder.operateLayout.setOnClickListener(new ItemClickListener(
					position, false));
		}
	}

	/**
	 * Holds the row's child views so getView binds them without searching the layout again.
	 */
	private final class ViewHolder {
		public CircleView avatar;
		public TextView nickname;
		public TextView sign;
		public ImageView operateImg;
		public ImageView operating;
		public View operateLayout;
		public FrameLayout operateFrame;
		private TextView operate;
	}

	/**
	 * Members open the popup only on their own row, where menuFlag is true. Owners and admins open
	 * it on any row. Everyone else, including members tapping another user, falls through to
	 * follow or unfollow.
	 */
	public void handleItemClick(View v, int position, boolean menuFlag) {
		if (currentUser.isMember() && menuFlag) {
			showPopupMenu(v, position);
		} else if (currentUser.isAdmin() || currentUser.isOwner()) {
			showPopupMenu(v, position);
		} else {
			toggleFollow(position);
		}
	}

	/**
	 * Called from the row listener for viewers without management rights.
	 */
	public void toggleFollow(int position) {
		CircleUser cUser = users.get(position);
		// Relations "1" and "3" mean followed and ask for confirmation before unfollowing. Every
		// other value shows the unfollowed icon and starts a follow at once.
		if (!cUser.getRelation().equals("1") && !cUser.getRelation().equals("3")) {
			followUser(cUser.getUserId(), position);
		} else {
			showConfirmDialog(ACTION_UNFOLLOW, cUser.getUserId(),
					cUser.getDisplayName(), position);
		}
	}
	
	/**
	 * Asks for confirmation with the circle name, then asks the repository to leave the circle
	 * identified by currentUser's circle id, using the stored app token.
	 */
	public void confirmExitCircle(final int position) {
        DialogUtils.newMessageDialog(activity,
                activity.getString(R.string.exit_circle_tip, this.circleName),
                activity.getString(R.string.exit),
                activity.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 捕获停留路径
                        CrashTrail.getInstance().onClickEventEnter(v,
                                CircleUserAdapter.class);
                        // The row shows the spinner before the request is sent and keeps it until
                        // one of the callbacks below runs.
                        users.get(position).setOperating(true);
                        notifyDataSetChanged();
                        RepositoryManager.getInstance().fetchCircleInfo(
                                AccountPrefs.getAppTokenId(activity), currentUser.getCircleId(),
                                new DataCallback() {
                                    @Override
                                    public void onSuccess3(Object result) {
                                        RemainTimeParser remainTimeParser = (RemainTimeParser) result;
                                        handleExitResult(remainTimeParser);
                                    }

                                    public void handleExitResult(RemainTimeParser remainTimeParser) {
                                        // Error code 1 counts as success and removes the row at
                                        // the captured position. Any other code restores the row
                                        // and shows the exit-failed toast.
                                        if (1 == remainTimeParser.getErrorCode()) {
                                            users.remove(position);
                                            notifyDataSetChanged();
                                        } else {
                                        	users.get(position).setOperating(false);
                                            notifyDataSetChanged();
                                            ToastUtil.showToast(R.string.exit_circle_failed);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception exception) {
                                    	users.get(position).setOperating(false);
                                        notifyDataSetChanged();
                                        ToastUtil.showToast(R.string.exit_circle_failed);
                                    }
                                });
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 捕获停留路径
                        CrashTrail.getInstance().onClickEventEnter(v,
                                CircleUserAdapter.class);
                    }
                });
    }

	/**
	 * A fresh popup is built on every tap, from the viewer, the tapped user and that user's
	 * position, and toggled at the tapped view.
	 */
	private void showPopupMenu(View v, int position) {
		CircleUserPopupWindow menu = new CircleUserPopupWindow(activity,
				currentUser, users.get(position), position);
		menu.toggle(v);
	}

	/**
	 * Starts the follow request, then records two analytics events; the events are recorded
	 * whether or not the request later succeeds.
	 */
	private void followUser(String userId, final int position) {
		users.get(position).setOperating(true);
		notifyDataSetChanged();
		ResultCallback callback = new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				User user = (User) result;
				handleFollowResult(user);
			}

			// A null user leaves the relation unchanged but still clears the operating flag. A
			// non-null user's relation is copied into the row and saved through UserDao so other
			// screens see it.
			public void handleFollowResult(User user) {
				if (user != null) {
					users.get(position).setRelation(user.getRelation());
					UserDao.updateRelation(XApplication.getContext(), users.get(position).getUserId(), users.get(position).getRelation());
				}
				users.get(position).setOperating(false);
				notifyDataSetChanged();
			}

			@Override
			public void onFail(NetworkException exception) {
				users.get(position).setOperating(false);
				notifyDataSetChanged();
			}
		};
		UserFollowManager manager = new UserFollowManager(userId,
				activity);
		manager.followUser(callback);
		// 友盟 统计 关注 数量
		UmengEventTracker.FollowEvents.circleUser();
		// 关注 事件统计
		EventTracker.FollowingEvents
				.trackFollowing(
						activity,
						EventTracker.FollowingEvents.circleUserList);
	}

	/**
	 * Action codes chosen in showConfirmDialog and executeAction; only their distinctness matters
	 * to this class.
	 */
	private final static int ACTION_UNFOLLOW = 2; // 取消关注
	private final static int ACTION_TOGGLE_MASTER = 5; // 设置管理员
	private final static int ACTION_REMOVE_MASTER = 6; // 取消管理员
	private final static int ACTION_TRANSFER_CIRCLE = 7; // 移交圈子

	/**
	 * Reached only after the unfollow confirmation is accepted.
	 */
	private void unfollowUser(final String userId, final int position) {
		users.get(position).setOperating(true);
		notifyDataSetChanged();
		ResultCallback callback = new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				Integer relation = (Integer) result;
				handleUnfollowResult(relation);
			}

			public void handleUnfollowResult(Integer relation) {
				// A result of 1 resets the row's relation to "0", which binds the un_followed
				// icon, and saves it through UserDao; any other result only clears the operating
				// flag.
				if (relation == 1) {
					users.get(position).setRelation(
							"0");
					UserDao.updateRelation(XApplication.getContext(), users.get(position).getUserId(), users.get(position).getRelation());
				}
				users.get(position).setOperating(false);
				notifyDataSetChanged();
			}

			@Override
			public void onFail(NetworkException exception) {
				users.get(position).setOperating(false);
				notifyDataSetChanged();
			}
		};
		UserFollowManager manager = new UserFollowManager(userId,
				activity);
		manager.unfollowUser(callback);
	}

	/**
	 * 设置或取消圈主
	 */
	public void toggleMaster(int position) {
		// Admins are offered removal. Other members are offered promotion unless the list already
		// holds five or more admins.
		CircleUser cUser = users.get(position);
		if (users.get(position).isAdmin()) {
			UmengEventTracker.CircleManageEvents.deleteHost();
			showConfirmDialog(ACTION_REMOVE_MASTER, cUser.getUserId(),
					cUser.getDisplayName(), position);
		} else {
			int count = countMasters();
			// With five admins in the list, count is 5, so the limit toast is shown and no dialog
			// opens.
			if (count >= 5) {
				ToastUtil.showToast(R.string.circle_master_enough);
			} else {
				UmengEventTracker.CircleManageEvents.setHost();
				showConfirmDialog(ACTION_TOGGLE_MASTER, cUser.getUserId(),
						cUser.getDisplayName(), position);
			}
		}
	}

	/**
	 * 移交圈子
	 */
	public void transferCircle(int position) {
		CircleUser cUser = users.get(position);
		// Only an owner viewer gets a dialog; for anyone else the call does nothing.
		if (currentUser.isOwner()) {
			UmengEventTracker.CircleManageEvents.changeHost();
			showConfirmDialog(ACTION_TRANSFER_CIRCLE, cUser.getUserId(),
					cUser.getDisplayName(), position);
		}
	}

	/**
	 * 返回管理员的个数
	 */
	private int countMasters() {
		// Counts only the rows currently loaded in this adapter; a null list gives zero.
		int count = 0;
		if (users != null) {
			for (CircleUser user : users) {
				count += user.isAdmin() ? 1 : 0;
			}
		}
		return count;
	}

	public void setKeyword(CharSequence keyword) {
		this.keyword = keyword;
	}

	/**
	 * 对话框
	 */
	private void showConfirmDialog(int action, String userId,
			String username, int position) {
		// Any dialog already tagged "dialog" is removed in the same transaction, so at most one
		// confirmation is shown. The transaction is added to the back stack, so Back dismisses the
		// dialog.
		String hint = null;
		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// Unfollow uses a fixed message. The three management actions format the target's display
		// name into their message. Any other action code leaves the hint null.
		switch (action) {
		case ACTION_UNFOLLOW:
			hint = resources.getString(R.string.sure_cancel_follow_msg);
			break;
		case ACTION_TOGGLE_MASTER:
			hint = String.format(
					resources.getString(R.string.confirm_set_circle_master),
					username);
			break;
		case ACTION_REMOVE_MASTER:
			hint = String.format(
					resources.getString(R.string.confirm_revoke_circle_master),
					username);
			break;
		case ACTION_TRANSFER_CIRCLE:
			hint = String.format(
					resources.getString(R.string.confirm_transfer_circle),
					username);
			break;
		}
		// One listener serves both buttons; ConfirmClickListener tells them apart by view id.
		View.OnClickListener listener = new ConfirmClickListener(action, userId,
				position);
		MyDialogFragment.newInstance(hint,
				resources.getString(R.string.sure_ok),
				resources.getString(R.string.cancel), listener, listener)
				.show(ft, "dialog");
	}

	/**
	 * Carries one confirmed action, its target user id and row position from the dialog to the
	 * request code.
	 */
	@Instrumented
	private class ConfirmClickListener implements View.OnClickListener {
		private String userId;
		private int action;
		private int position;

		public ConfirmClickListener(int action, String userId, int position) {
			this.action = action;
			this.userId = userId;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// 捕获停留路径
			CrashTrail.getInstance().onClickEventEnter(v,
					CircleUserAdapter.class);
			// Only the OK button runs the action; cancel only records the click.
			switch (v.getId()) {
			case R.id.dialog_button_ok:
				executeAction();
				break;
			}
		}

		/**
		 * Each branch marks the row operating, refreshes, and sends one request. Its callbacks
		 * then index users by the position captured when the dialog was built.
		 */
		private void executeAction() {
			switch (action) {
			case ACTION_UNFOLLOW:
				unfollowUser(userId, position);
				break;
			case ACTION_TOGGLE_MASTER:
				UmengEventTracker.trackCircleSetHost();
				users.get(position).setOperating(true);
				notifyDataSetChanged();
				new CircleMemberStatusRequest(currentUser.getCircleId(), userId,
						new ResultCallback() {

							@Override
							public void onSuccess(Object result) {
								final JsonBaseParser parser = (JsonBaseParser) result;
								handleStatusResult(parser);
							}

							public void handleStatusResult(JsonBaseParser parser) {
								// Error code 1 promotes the row to role 2. Other codes go to
								// showOperateError, which also clears the spinner.
								if (parser.getErrorCode() == 1) {
									users.get(position)
											.setOperating(false);
									// 2: 管理员
									users.get(position).setRole(
											2);
									notifyDataSetChanged();
								} else {
									showOperateError(position, parser);
								}
							}

							@Override
							public void onFail(NetworkException exception) {
								users.get(position)
										.setOperating(false);
								notifyDataSetChanged();
								ToastUtil.showToast(R.string.operate_fail);
							}
						}).execute();
				break;
			case ACTION_REMOVE_MASTER:
				UmengEventTracker.trackCircleDeleteHost();
				users.get(position).setOperating(true);
				notifyDataSetChanged();
				new CircleMemberRemoveRequest(currentUser.getCircleId(), userId,
						new ResultCallback() {

							@Override
							public void onSuccess(Object result) {
								final String str = (String) result;
								handleRemoveResult(str);
							}

							public void handleRemoveResult(String str) {
								// This request reports success as the string "1", which demotes
								// the row to role 3. Any other string only clears the spinner,
								// with no toast.
								if (String.valueOf(1).equals(str)) {
									users.get(position)
											.setOperating(false);
									// 3: 成员
									users.get(position).setRole(
											3);
									notifyDataSetChanged();
								} else {
									users.get(position)
											.setOperating(false);
									notifyDataSetChanged();
								}
							}

							@Override
							public void onFail(NetworkException exception) {
								users.get(position)
										.setOperating(false);
								notifyDataSetChanged();
								ToastUtil.showToast(R.string.operate_fail);
							}
						}).execute();
				break;
			case ACTION_TRANSFER_CIRCLE:
				LogUtil2.logInfoTag("CircleUserAdapter", "TRANSFER_CIRCLE");
				users.get(position).setOperating(true);
				notifyDataSetChanged();
				new CircleOwnerTransferRequest(currentUser.getCircleId(),
						userId, new ResultCallback() {

							@Override
							public void onSuccess(Object result) {
								final JsonBaseParser jsonParser = (JsonBaseParser) result;
								handleTransferResult(jsonParser);
							}

							public void handleTransferResult(
									JsonBaseParser jsonParser) {
								// On error code 1, the viewer and the viewer's own row in the list
								// drop to role 3 and the target becomes role 1, so the next bind
								// redraws badges and controls.
								if (1 == jsonParser.getErrorCode()) {
									// 自己降为成员(3), 对方成为圈主(1)
									currentUser
											.setRole(3);
									users.get(position)
											.setOperating(false);
									users.get(position).setRole(
											1);
									// currentUser may be a separate object from the viewer's row
									// in users, so the matching row is found by user id and
									// updated too.
									for (CircleUser user : users) {
										if (user.getUserId().equals(
												currentUser.getUserId())) {
											user.setRole(3);
											break;
										}
									}
									// 把移交成功的结果返回给调用方
									Intent it = new Intent();
									it.putExtra("userId",
											currentUser.getUserId());
									it.putExtra("circle_id",
											currentUser.getCircleId());
									it.putExtra("circle_role",
											currentUser.getRole());
									activity.setResult(Activity.RESULT_OK, it);
									notifyDataSetChanged();
								} else {
									// 移交陷入错误处理流程
									showOperateError(position, jsonParser);
								}
							}

							@Override
							public void onFail(NetworkException exception) {
								users.get(position)
										.setOperating(false);
								notifyDataSetChanged();
								ToastUtil.showToast(R.string.operate_fail);
							}
						}).execute();
				break;
			}
		}
	}

	/**
	 * Binds a row position and menu flag to the click that getView sets on the operate layout.
	 */
	@Instrumented
	private class ItemClickListener implements View.OnClickListener {
		private int position = -1;
		private boolean menuFlag = false;

		private ItemClickListener(int position, boolean menuFlag) {
			this.position = position;
			this.menuFlag = menuFlag;
		}

		@Override
		public void onClick(View v) {
			// 捕获停留路径
			CrashTrail.getInstance().onClickEventEnter(v,
					CircleUserAdapter.class);
			handleItemClick(v, position, menuFlag);
		}
	}
	
	/**
	 * A null parser returns at once without clearing the row's operating flag.
	 */
	private void showOperateError(int position, JsonBaseParser jsonParser) {
		if (jsonParser != null) {
			// The branch is chosen from getMessage(), not from getErrorCode(). Each known value
			// maps to its own toast, and unknown values show the generic failure toast.
			final String errorCode = jsonParser.getMessage();
			users.get(position).setOperating(false);
			notifyDataSetChanged();
			if ("900012".equals(errorCode)) {
				ToastUtil.showToast(R.string.set_master_limit);
			} else if ("900021".equals(errorCode)) {
				ToastUtil.showToast(R.string.transfer_circle_limit);
			} else if ("2012".equals(errorCode)) {
				final String tip = jsonParser.getErrorMessage();
				if (!TextUtils.isEmpty(tip)) {
					ToastUtil.showToast(tip);
				}
			} else if ("2011".equals(errorCode)) {
				// For this value, the server's message is shown only when getSilenceMe() is 0 and
				// the message is non-empty; otherwise nothing is shown.
				int silence = jsonParser.getSilenceMe();
				final String tip = jsonParser.getErrorMessage();
				if (silence == 0 && !TextUtils.isEmpty(tip)) {
					ToastUtil.showToast(jsonParser.getErrorMessage());
				}
			} else if ("900009".equals(errorCode)) {
				ToastUtil.showToast(R.string.circle_not_exist);
			} else if ("900021"
					.equals(errorCode)) {
			    ToastUtil.showToast(R.string.user_own_circle_cannot_transfer);
			} else {
				ToastUtil.showToast(R.string.operate_fail);
			}
		}
	}
}
