/*
 * Header of a circle detail screen: a cover with mask and fading overlay, the circle name, member
 * count, description, a row of active-user avatars and an apply-for-master button. Construction
 * only inflates the layout; setup must run next, because it looks up the child views that setData,
 * loadCover and onHeaderScroll use and sizes the cover and header. Clicks open the member list, a
 * cover picker, or send an apply-for-master check through CircleService, whose reply arrives in
 * responseListener. The host calls onHeaderScroll to drive parallax and fading while scrolling.
 */
package cn.dradaria.neoshare.circle.view;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.config.StoragePaths;
import cn.dradaria.neoshare.circle.view.CircleApplyMasterActivity;
import cn.dradaria.neoshare.circle.CircleItem;
import cn.dradaria.neoshare.circle.CircleUser;
import cn.dradaria.neoshare.circle.view.CircleUserListActivity;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.CircleUserView;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ToastUtil;

import java.io.File;
import java.util.List;

public class CircleDetailHeadView extends FrameLayout implements View.OnClickListener {
	/**
	 * context comes from construction and builds intents and strings; activity comes from setup
	 * and starts the other screens.
	 */
	Context context;
	Activity activity;

	private ImageView coverView;
	private ImageView maskView;
	private ImageView alphaBackground;
	private TextView nameView;
	private TextView memberNumView;
	private LinearLayout activeUsersLayout;
	private TextView descView;
	private ImageView applyMasterView;

	/**
	 * Path made by the last cover click that opened the picker; null until then, and read through
	 * getPhotoPath.
	 */
	private String photoPath;
	private CircleItem circleItem;
	private RelativeLayout activeRootLayout;

	private int coverHeight;
	private int headHeight;

	/**
	 * Set when an apply-for-master check is sent and cleared when a response or error with the
	 * same tag arrives, so repeated taps send one request at a time.
	 */
	private boolean applyingMaster = false;

	public CircleDetailHeadView(Context context) {
		super(context);
		initLayout(context);
	}

	public CircleDetailHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public CircleDetailHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	private void initLayout(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.circle_detail_headview, this, true);
	}

	/**
	 * Heights arrive as floats and are truncated to ints. getLayoutParams must be non-null here,
	 * so the view needs layout params, for example from being inflated into a parent, before this
	 * runs.
	 */
	public final void setup(Activity activity, CircleItem circle, float coverHeight, float headHeight) {
		this.activity = activity;
		this.circleItem = circle;
		this.coverHeight = (int) coverHeight;
		this.headHeight = (int) headHeight;
		coverView = (ImageView) findViewById(R.id.circle_cover);
		maskView = (ImageView) findViewById(R.id.img_cover_masking);
		alphaBackground = (ImageView) findViewById(R.id.image_alpha_bg);
		// Starts fully transparent; onHeaderScroll raises its alpha.
		alphaBackground.setBackgroundColor(Color.argb(0, 255, 255, 255));

		memberNumView = (TextView) findViewById(R.id.total_user_num);
		nameView = (TextView) findViewById(R.id.tv_circle_name);
		activeUsersLayout = (LinearLayout) findViewById(R.id.ll_active_users);
		applyMasterView = (ImageView) findViewById(R.id.apply_for_master);
		descView = (TextView) findViewById(R.id.circle_desc);
		activeRootLayout = (RelativeLayout) findViewById(R.id.rl_active_root);

		coverView.setOnClickListener(this);
		activeRootLayout.setOnClickListener(this);
		applyMasterView.setOnClickListener(this);

		int initCoverHeight = this.coverHeight;
		// One params object is shared by the cover, mask and overlay, so all three get the same
		// height, top gravity and bottom margin.
		LayoutParams coverParams = new LayoutParams(LayoutParams.MATCH_PARENT, initCoverHeight);
		coverParams.gravity = Gravity.TOP;
		int bottom = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_564);
		coverParams.bottomMargin = bottom;
		coverView.setLayoutParams(coverParams);
		maskView.setLayoutParams(coverParams);
		alphaBackground.setLayoutParams(coverParams);

		int layoutHeight = this.headHeight;
		ViewGroup.LayoutParams headParams = getLayoutParams();
		headParams.height = layoutHeight;
		setLayoutParams(headParams);

		// The circle may be null here; cover and name then wait for setData.
		if (this.circleItem != null) {
			loadCover(this.circleItem.getCircle().getCoverUrl());
			nameView.setText(this.circleItem.getCircle().getName());
		}
	}

	/**
	 * A null item changes nothing. The apply button shows only for a joined member who is neither
	 * master nor vice master.
	 */
	public final void setData(CircleItem item, List<CircleUser> activeUsers) {
		if (item != null) {
			this.circleItem = item;
			loadCover(this.circleItem.getCircle().getCoverUrl());
			nameView.setText(this.circleItem.getCircle().getName());
			CircleUser user = item.getCircleUser();
			if (user.isJoined() && !user.isMaster() && !user.isViceMaster()) {
				applyMasterView.setVisibility(VISIBLE);
			} else {
				applyMasterView.setVisibility(GONE);
			}
			if (activeUsers != null && activeUsers.size() > 0) {
				AppLog.d("ct", "ct-->setActiveUsersList  activeUsers.size = " + activeUsers.size());
				int activeUsersCount;
				int activeUsersMarginRight = getResources().getDimensionPixelSize(R.dimen.dimen_30);
				int leftLogoWidth = getResources().getDimensionPixelOffset(R.dimen.dimen_36);
				int rightImgMargin = getResources().getDimensionPixelOffset(R.dimen.dimen_48);
				int nubiaLogoWidth = getResources().getDimensionPixelOffset(R.dimen.dimen_168);
				// Avatars fill the screen width minus fixed side widths, and each slot takes an
				// avatar width plus its right margin. Example: 540 pixels available and slots of
				// 105 plus 30 pixels give 540 / 135 = 4 avatars, capped by the number of users.
				int availableWidth = XApplication.getDeviceWidth() - leftLogoWidth - rightImgMargin - nubiaLogoWidth;
				if (availableWidth > 0) {
					int activeUserImageCount = availableWidth
							/ (getResources().getDimensionPixelSize(R.dimen.dimen_105) + activeUsersMarginRight);
					activeUsersCount = Math.min(activeUsers.size(), activeUserImageCount);
				} else {
					// With no width left, the row falls back to at most six avatars.
					activeUsersCount = Math.min(activeUsers.size(), 6);
				}

				// Cleared first so repeated setData calls replace the avatars instead of
				// appending.
				activeUsersLayout.removeAllViews();
				for (int i = 0; i < activeUsersCount; i++) {
					CircleUserView userLayout = new CircleUserView(XApplication.getContext());
					int width = XApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_105);
					int height = XApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dimen_90);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
					// Every avatar except the last gets the right margin, matching the slot width
					// used in the count above.
					if (i < activeUsersCount - 1) {
						params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_30);
					}
					userLayout.setLayoutParams(params);
					final CircleUser user1 = activeUsers.get(i);
					final int userRole = user1.getRole();
					userLayout.setRole(userRole);
					// For role value 3 the avatar also shows the user's role title.
					if (userRole == 3) {
						userLayout.setRoleTitle(user1.getRoleTitle());
					}
					ImageLoaderHolder.getImageLoader().displayImage(user1.getAvatarUrl(), userLayout.getAvatarView(),
							CommonUtils.getAvatarImageOptions());
					userLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLog.log("DEBUG  HeadView image click !!!! ");
							if (user1.isMaster()) {
								Statistics.detailStats.onMasterClick();
							}
							UmengEventTracker.CirclePageEvents.person();
							String userId = user1.getUserId();
							// A null user id or a missing login stops here; in the second case
							// handleNotLogin has already opened the login screen.
							if (userId == null || handleNotLogin()) {
								return;
							}
							Intent intent = new Intent();
							intent.putExtra("profile_identity_type", 0);
							intent.putExtra("profile_identity_value", userId);

							intent.setClass(context, ProfileInfoFragmentActivity.class);
							activity.startActivity(intent);
						}
					});
					activeUsersLayout.addView(userLayout);
				}
			}
			// Runs whether or not there are active users.
			memberNumView.setText(context.getString(R.string.circle_members_num2, this.circleItem.getCircle().getMemberCount() + ""));
			descView.setText(this.circleItem.getCircle().getDescription());
		}
	}

	/**
	 * An empty url keeps the current cover; a non-empty one is also stored on the circle, so
	 * circleItem must already be set.
	 */
	public final void loadCover(String url) {
		AppLog.log("ct-->loadCover  coverUrl : " + url);
		if (!TextUtils.isEmpty(url)) {
			circleItem.getCircle().setCoverUrl(url);
			ImageLoaderHolder.getImageLoader().displayImage(url, coverView, CommonUtils.getCoverImageOptions());
		}
	}

	/**
	 * Opens the login screen and returns true when login is needed, so callers can simply stop.
	 */
	final boolean handleNotLogin() {
		boolean notLogin = LoginHelper.needLogin(XApplication.getContext());
		if (notLogin) {
			CommonUtils.startLogin(activity);
		}
		return notLogin;
	}

	@Override
	public void onClick(final View clickView) {
		switch (clickView.getId()) {
		case R.id.rl_active_root:
			// Opens only for a loaded circle and a logged-in user; the activity from setup gets
			// the result under request code 36.
			if (circleItem == null || handleNotLogin()) {
				// do nothing
			} else {
				UmengEventTracker.CirclePageEvents.person();
				Intent intent = new Intent(context, CircleUserListActivity.class);
				intent.putExtra("circle_id", circleItem.getCircle().getId());
				intent.putExtra("circle_role", circleItem.getCircleUser().getRole());
				activity.startActivityForResult(intent, 36);
			}
			break;

		case R.id.circle_cover:
			// Only an owner or joined member passes, and only one who canManage gets the picker;
			// other taps have no effect.
			final boolean isCoverViewVisible = circleItem == null ? false : circleItem.isOwner() || circleItem.isJoined();
			if (!isCoverViewVisible || handleNotLogin()) {
				// do nothing
			} else if (circleItem != null && circleItem.canManage()) {
				File cacheImageDir = new File(StoragePaths.IMAGE_CACHE_DIR);
				if (!cacheImageDir.exists()) {
					cacheImageDir.mkdirs();
				}
				// A timestamp name gives each pick its own file in the image cache directory,
				// which is created above if absent.
				photoPath = cacheImageDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
				SetCoverWindow photoPicker = new SetCoverWindow(activity, null, photoPath);
				photoPicker.show(coverView);
			}
			break;

		case R.id.apply_for_master:
			// A pending check or a login redirect ends the tap here.
			if (handleNotLogin() || applyingMaster) {
				break;
			}
			applyingMaster = true;
			CircleService.INSTANCE.checkApplyMaster(circleItem.getCircle().getId(), "is_apply_master",
					responseListener);
			UmengEventTracker.CirclePageEvents.apply();
			break;

		default:
			// do nothing
			break;
		}
	}

	/**
	 * Ignores other tags. Error code 1 opens the apply screen with the circle id, name and role;
	 * otherwise getMessage holds a code that picks a toast, and an unknown code is appended to the
	 * generic error text.
	 */
	ServiceCallback responseListener = new ServiceCallback() {
		@Override
		public void onSuccess(String response, String tag) {
			AppLog.e("s", "is_apply_master response data:" + response);
			if ("is_apply_master".equals(tag)) {
				applyingMaster = false;
				JsonBaseParser result = new JsonBaseParser();
				result.onRawResponse(response);
				if (1 == result.getErrorCode()) {
					Intent i = new Intent(context, CircleApplyMasterActivity.class);
					i.putExtra("circle_id", circleItem.getCircle().getId());
					i.putExtra("circle_name", circleItem.getName());
					i.putExtra("circle_role", circleItem.getCircleUser().getRole());
					activity.startActivity(i);
				} else {
					String errCode = result.getMessage();
					if ("1001".equals(errCode)) {
						CommonUtils.handleTokenExpired(context, "is_apply_master");
					} else if ("900009".equals(errCode)) {
						ToastUtil.show(R.string.circle_not_exist);
					} else if ("900004".equals(errCode)) {
						ToastUtil.show(R.string.apply_circle_master_not_in_circle);
					} else if ("900012".equals(errCode)) {
						ToastUtil.show(R.string.apply_master_more_than_three_circle);
					} else if ("900013".equals(errCode)) {
						ToastUtil.show(R.string.apply_master_waiting_process);
					} else if ("900014".equals(errCode)) {
						ToastUtil.show(R.string.apply_master_already_master);
					} else if ("2012".equals(errCode)) {
						// For this code the server's error message is shown as received.
						ToastUtil.show(result.getErrorMessage());
					} else {
						ToastUtil.show(getResources().getString(R.string.unknow_error) + " : " + errCode);
					}
				}
			}
		}

		@Override
		public void onError(ServiceError error, String tag) {
			if ("is_apply_master".equals(tag)) {
				// Resets the flag so the button works again after a network error.
				applyingMaster = false;
				ToastUtil.show(R.string.network_error);
			}
		}

	};

	public final String getPhotoPath() {
		return photoPath;
	}

	public final ImageView getCoverView() {
		return coverView;
	}

	/**
	 * A positive translation moves the cover and mask by half of it, for parallax; zero or less
	 * pins them at 0. Example: ratio 0.4 gives the name alpha 0.6 and the overlay alpha (int)(255
	 * * 0.4) = 102.
	 */
	public final void onHeaderScroll(int headTranslationY, float ratio) {
		if (headTranslationY <= 0) {
			coverView.setTranslationY(0);
			maskView.setTranslationY(0);
		} else if (headTranslationY > 0) {
			coverView.setTranslationY(headTranslationY / 2.0f);
			maskView.setTranslationY(headTranslationY / 2.0f);
		}
		nameView.setAlpha(1 - ratio);
		alphaBackground.setBackgroundColor(Color.argb((int) (255 * ratio), 255, 255, 255));
	}

}
