/*
 * Header view at the top of a circle's detail screen. It shows the cover, name, member count,
 * description, a row of active members and role-dependent icons, and turns taps into new screens
 * or a server request. The constructors only inflate the layout, and setup must run next because
 * it binds every widget field, stores the host activity and draws the first state. updateCircle
 * then refreshes everything from server data, and updateCoverParallax is fed scroll offsets by the
 * host. All click handling goes through one onClick that shares circleItem, the applyingMaster
 * flag and cameraCapturePath with the rest of the class.
 */
package cn.dradaria.neoshare.circle.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.circle.view.CircleApplyMasterActivity;
import cn.dradaria.neoshare.circle.view.CircleNoticeActivity;
import cn.dradaria.neoshare.circle.view.CircleSettingActivity;
import cn.dradaria.neoshare.circle.view.CircleUserListActivity;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.CircleQuitRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleUserView;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ShapeImageView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 圈子详细页面头部
 */
@Instrumented
public class CircleDetailHeadView extends FrameLayout implements View.OnClickListener {
    /**
     * Context from the constructor; used for inflation, dp conversion, strings and building
     * intents.
     */
    private Context context;

    /**
     * Host activity given to setup; it starts every screen opened here and is passed to login
     * checks and the cover window, so setup must run before any tap is handled.
     */
    private Activity activity;

    /**
     * 圈子封面
     */
    private ShapeImageView circleCoverView;

    /**
     * Cover height in whole pixels, truncated from the float given to setup (480.7 becomes 480).
     */
    private int coverHeight;
    private FrameLayout coverParent;

    /**
     * Circle plus the viewer's relation to it; replaced by updateCircle only with a non-null item,
     * and its cover URL is rewritten by loadCover.
     */
    private CircleItem circleItem;

    /**
     * Overlay tinted with the skin's status bar color; it starts fully transparent.
     */
    private ImageView alphaBgImage;

    private TextView circleNameText;

    private TextView totalUserNumText;

    private TextView circleDescText;
    private RelativeLayout activeRootLayout;
    private LinearLayout activeUsersLayout;
    /**
     * The plain icons sit beside the circle name, and the "2" variants are the alternate placement
     * that updateButtons switches to when both icons do not fit there.
     */
    private ImageView applyMasterIcon;
    private ImageView noticeIcon;
    private ImageView noticeIcon2;
    private ImageView applyMasterIcon2;

    private TextView settingText;

    /**
     * Blocks a second apply request while one is in flight; set before the request runs and
     * cleared in both the success and failure callbacks.
     */
    private boolean applyingMaster = false;

    /**
     * File path the cover window is told to write a new photo to; set by captureCover and read
     * back through getCamerCapturePath.
     */
    private String cameraCapturePath;

    public CircleDetailHeadView(Context context) {
        super(context);
        initView(context);
    }

    public CircleDetailHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CircleDetailHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates and attaches the layout only; widget fields stay null until setup calls initViews.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.circle_detail_headview, this, true);
    }

    /**
     * Must be called once after construction; it stores the host and circle, then binds widgets
     * and draws the initial header.
     */
    public void setup(Activity activity, CircleItem circleItem, float coverHeight) {
        this.activity = activity;
        this.circleItem = circleItem;
        this.coverHeight = (int) coverHeight;
        initViews();
    }

    /**
     * Binds widgets, makes this view the click listener for the cover, member row, setting text
     * and all four icons, then draws from the current item.
     */
    private void initViews() {
        coverParent = (FrameLayout) findViewById(R.id.circle_cover_parent);
        circleCoverView = (ShapeImageView) findViewById(R.id.circle_cover);

        alphaBgImage = (ImageView) findViewById(R.id.image_alpha_bg);
        // Color comes from the current skin, and alpha 0 hides the overlay at first.
        alphaBgImage.setBackgroundColor(SkinManager.getInstance().getStatusBarColor());
        alphaBgImage.setAlpha(0.0F);

        totalUserNumText = (TextView) findViewById(R.id.total_user_num);
        circleNameText = (TextView) findViewById(R.id.tv_circle_name);
        activeUsersLayout = (LinearLayout) findViewById(R.id.ll_active_users);
        applyMasterIcon = (ImageView) findViewById(R.id.apply_for_master);
        circleDescText = (TextView) findViewById(R.id.circle_desc);
        activeRootLayout = (RelativeLayout) findViewById(R.id.rl_active_root);

        noticeIcon = (ImageView) findViewById(R.id.circle_notice_icon);
        applyMasterIcon2 = (ImageView) findViewById(R.id.circle_apply_master_2);
        noticeIcon2 = (ImageView) findViewById(R.id.circle_notice_icon_2);

        settingText = (TextView) findViewById(R.id.circle_setting);
        settingText.setOnClickListener(this);

        circleCoverView.setOnClickListener(this);
        activeRootLayout.setOnClickListener(this);
        applyMasterIcon.setOnClickListener(this);
        applyMasterIcon2.setOnClickListener(this);
        noticeIcon.setOnClickListener(this);
        noticeIcon2.setOnClickListener(this);

        updateHeader();
    }

    /**
     * Applies the cover height, then cover and name when an item exists; buttons, members and
     * description wait for updateCircle.
     */
    private void updateHeader() {
        setCoverHeight(coverHeight);
        if (circleItem != null) {
            loadCover(circleItem.getCircle().getCover());
            circleNameText.setText(circleItem.getCircle().getName());
        }
    }

    /**
     * Replaces the cover parent's layout params with LinearLayout params of full width, the given
     * height and 12dp side margins.
     */
    private void setCoverHeight(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setMargins(CommonUtils.dipToPx(context, 12), 0, CommonUtils.dipToPx(context, 12), 0);
        coverParent.setLayoutParams(params);
    }

    /**
     * Full refresh with server data; a null item is ignored and the previous state stays.
     * circleItem.getUser() must be non-null because updateButtons reads its role.
     */
    public void updateCircle(CircleItem circleItem, List<CircleUser> activeUsers) {
        if (circleItem != null) {
            this.circleItem = circleItem;
            loadCover(this.circleItem.getCircle().getCover());
            circleNameText.setText(this.circleItem.getCircle().getName());
            updateButtons(circleItem.getUser());
            setActiveUsersList(activeUsers);

            // The count is turned into a string and formatted into the circle_members_num2
            // resource.
            totalUserNumText.setText(context.getString(R.string.circle_members_num2,
                    circleItem.getCircle().getTotalUserCount() + ""));
            circleDescText.setText(this.circleItem.getCircle().getDescription());
        }
    }

    /**
     * Three cases: owner/admin sees only the inline notice icon, a member gets both notice and
     * apply icons, and anyone else sees only the notice icon.
     */
    private void updateButtons(CircleUser user) {
        if (user.isOwnerOrAdmin()) {
            noticeIcon.setVisibility(View.VISIBLE);
            applyMasterIcon.setVisibility(View.GONE);
            noticeIcon2.setVisibility(View.GONE);
            applyMasterIcon2.setVisibility(View.GONE);
        } else if (user.isMember()) {
            // measure(0, 0) uses UNSPECIFIED specs, so each measured width is the view's natural
            // width, available even before layout.
            circleNameText.measure(0, 0);
            noticeIcon.measure(0, 0);
            applyMasterIcon.measure(0, 0);
            // Space reserved for margins: three times the dimen_36 dimension, in pixels.
            int canUseMaxWidth = (int) (XApplication.getXResource().getDimension(R.dimen.dimen_36) * 3);

            // both icons fit beside the circle name only if name, icons and margins fit in the view width
            boolean canShowTwo = canUseMaxWidth + circleNameText.getMeasuredWidth() + noticeIcon.getMeasuredWidth()
                    + applyMasterIcon.getMeasuredWidth() <= getWidth();
            // Example: with a 1080px view width, 108px reserved, a 500px name and two 60px icons,
            // 728 ≤ 1080, so both inline icons show. Before layout getWidth() is 0, so the
            // alternate pair is chosen.
            if (canShowTwo) {
                noticeIcon.setVisibility(View.VISIBLE);
                applyMasterIcon.setVisibility(View.VISIBLE);
                noticeIcon2.setVisibility(View.GONE);
                applyMasterIcon2.setVisibility(View.GONE);
            } else {
                noticeIcon.setVisibility(View.GONE);
                applyMasterIcon.setVisibility(View.GONE);
                noticeIcon2.setVisibility(View.VISIBLE);
                applyMasterIcon2.setVisibility(View.VISIBLE);
            }

        } else {
            // Viewers who are neither owner/admin nor member see only the notice icon.
            noticeIcon.setVisibility(View.VISIBLE);
            applyMasterIcon.setVisibility(View.GONE);
            noticeIcon2.setVisibility(View.GONE);
            applyMasterIcon2.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty URL is ignored and the current image stays. A non-empty URL is written back
     * into the circle model before display, so circleItem must be set.
     */
    public void loadCover(String url) {
        LogUtil2.logDebug("ct-->loadCover  coverUrl : " + url);
        if (!TextUtils.isEmpty(url)) {
            circleItem.getCircle().setCover(url);
            ImageLoader.INSTANCE.displayImage(getContext(), circleCoverView, url,
                    ImageOptions.configOptions(null), null);
        }
    }

    /**
     * 显示圈子活跃成员
     * 
     * @param activeUsers
     */
    private void setActiveUsersList(List<CircleUser> activeUsers) {
        // Returns early on a null or empty list without clearing the row, so earlier avatars
        // remain.
        if (activeUsers == null || activeUsers.size() <= 0) {
            return;
        }
        LogUtil2.logErrorTag("ct", "ct-->setActiveUsersList  activeUsers.size = "
                + activeUsers.size());
        // Slots = available width / (icon width + gap). If the dimensions resolve to 105px and
        // 30px and the width is 700px, 700 / 135 = 5 users. A non-positive width falls back to at
        // most 6.
        int allWidth = getFavorGridWidth();
        int iconWight = getResources().getDimensionPixelSize(R.dimen.dimen_105);
        int spaceWidth = getResources().getDimensionPixelSize(R.dimen.dimen_30);
        int allIconShowNum = 0;
        int num = 0;
        if (allWidth > 0) {
            allIconShowNum = allWidth / (iconWight + spaceWidth);
            num = Math.min(activeUsers.size(), allIconShowNum);
        } else {
            num = Math.min(activeUsers.size(), 6);
        }
        // Cleared before refilling so repeated updates do not stack duplicate avatars.
        this.activeUsersLayout.removeAllViews();
        for (int i = 0; i < num; i++) {
            CircleUserView userView = new CircleUserView(XApplication.getContext());
            int width = XApplication.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.dimen_105);
            int height = XApplication.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.dimen_90);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // Only views before the last get a right gap, so the last avatar sits flush.
            if (i < num - 1) {
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_30);
            }
            userView.setLayoutParams(params);
            // Final so the anonymous click listener can capture this user.
            final CircleUser user = activeUsers.get(i);
            userView.setCircleRole(user.getRole());
            // A level is set only for users whose role is 3.
            if (user.getRole() == 3) {
                userView.setLevel(user.getLevel());
            }
            ImageLoader.INSTANCE.displayImage(getContext(), userView.getAvator(), user.getAvatarUrl(),
                    ImageOptions.avatarOptions(), null);
            userView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    CrashTrail.getInstance().onClickEventEnter(arg0, CircleDetailHeadView.class);
                    LogUtil2.logDebug("DEBUG  HeadView image click !!!! ");
                    // A tap on the owner logs an extra event before the generic person event.
                    if (user.isOwner()) {
                        UmengEventTracker.CirclePageEvents.circleCenterBuilder();
                    }
                    UmengEventTracker.CirclePageEvents.person();
                    openProfile(user.getUserId());

                }
            });
            activeUsersLayout.addView(userView);
        }
    }

    /**
     * Built from the device width minus three dimension offsets, not from this view's measured
     * width, so it works before layout.
     */
    private int getFavorGridWidth() {

        return XApplication.getDeviceWidth()
                - getResources().getDimensionPixelOffset(R.dimen.dimen_36)
                - getResources().getDimensionPixelOffset(R.dimen.dimen_48)
                - getResources().getDimensionPixelOffset(R.dimen.dimen_168);
    }

    /**
     * A null id opens nothing; otherwise the profile is opened with identity type 0 and the id as
     * value.
     */
    private void openProfile(String teild) {
        if (teild != null) {
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", teild);
            intent.setClass(context, ProfileInfoFragmentActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Each branch needs a non-null circleItem and goes ahead only when checkLoginAndNotify returns
     * false.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, CircleDetailHeadView.class);
        switch (v.getId()) {
        case R.id.circle_cover:
            // Three gates for the cover: canChangeCover, the login check, then captureCover's own
            // isMemberOrPending check.
            if (canChangeCover()) {
                if (circleItem != null && !AccountPrefs.checkLoginAndNotify(activity)) {
                    captureCover();
                }
            }
            break;
        case R.id.apply_for_master:
        case R.id.circle_apply_master_2:
            if (circleItem != null && !AccountPrefs.checkLoginAndNotify(activity)) {
                EventTracker.CircleActions.trackApplyOwner(context);
                // The apply event is tracked on every tap, but the request itself is sent only
                // when none is pending.
                if (!applyingMaster) {
                    applyingMaster = true;
                    // Request built with the circle id; its success result is cast to a string map
                    // and handled below.
                    final ApiRequest<Map<String, String>> applyRequest = new CircleQuitRequest(
                            circleItem.getCircle().getCircleId(),
                            new ResultCallback() {

                                @Override
                                public void onSuccess(Object result) {
                                    handleApplyResult((Map) result);
                                }

                                @Override
                                public void onFail(NetworkException exception) {
                                    applyingMaster = false;
                                    ToastUtil.showToast(R.string.network_error);
                                }

                                public void handleApplyResult(Map<String, String> map) {
                                    // Cleared first so any outcome allows a retry; a null map
                                    // shows nothing.
                                    applyingMaster = false;
                                    if (map != null) {
                                        String code = map.get("code");
                                        // Code "1" opens the apply page and "1001" broadcasts a
                                        // token error tagged like this request. Known 900xxx codes
                                        // show a fixed toast, and "2012" shows the server's
                                        // message if present. Anything else shows unknow_error
                                        // plus the code, e.g. "…: 500", or "…: null" when no code
                                        // was sent.
                                        if ((String.valueOf(1)).equals(code)) {
                                            openApplyMasterPage();
                                        } else if ("1001".equals(code)) {
                                            CommonUtils.sendTokenErrorBroadcast(context,
                                                    "is_apply_master");
                                        } else if ("900009".equals(code)) {
                                            ToastUtil
                                                    .showToast(R.string.circle_not_exist);
                                        } else if ("900004".equals(code)) {
                                            ToastUtil
                                                    .showToast(R.string.apply_circle_master_not_in_circle);
                                        } else if ("900012".equals(code)) {
                                            ToastUtil
                                                    .showToast(R.string.apply_master_more_than_three_circle);
                                        } else if ("900013".equals(code)) {
                                            ToastUtil
                                                    .showToast(R.string.apply_master_waiting_process);
                                        } else if ("900014".equals(code)) {
                                            // 已经是圈主
                                            ToastUtil
                                                    .showToast(R.string.apply_master_already_master);
                                        } else if ("2012".equals(code)) {
                                            String message = map.get("message");
                                            if (message != null) {
                                                ToastUtil.showToast(message);
                                            }
                                        } else {
                                            ToastUtil
                                                    .showToast(getResources().getString(
                                                            R.string.unknow_error)
                                                            + " : " + code);
                                        }
                                    }
                                }
                            });

                    // Same tag as the token-error broadcast above.
                    applyRequest.setTag("is_apply_master");
                    applyRequest.execute();
                    UmengEventTracker.CirclePageEvents.apply();
                }
            }
            break;
        case R.id.rl_active_root:
            if (circleItem != null && !AccountPrefs.checkLoginAndNotify(activity)) {
                UmengEventTracker.CirclePageEvents.person();
                Intent intent = new Intent(context, CircleUserListActivity.class);
                intent.putExtra("circle_name", circleItem.getCircleName());
                intent.putExtra("circle_id", circleItem.getCircle().getCircleId());
                intent.putExtra("circle_role", circleItem.getUser().getRole());
                // The result returns to the host activity's onActivityResult with request code 36.
                activity.startActivityForResult(intent, 36);
            }
            break;
        case R.id.circle_notice_icon:
        case R.id.circle_notice_icon_2:
            if (circleItem != null && !AccountPrefs.checkLoginAndNotify(activity)) {
                Intent noticeIntent = new Intent(context, CircleNoticeActivity.class);
                noticeIntent.putExtra("circle_id", circleItem.getCircle().getCircleId());
                // Passes whether the viewer is owner or admin as a boolean extra.
                noticeIntent.putExtra("is_circle_creator_or_master", circleItem.getUser().isOwnerOrAdmin());
                activity.startActivity(noticeIntent);
            }
            break;
        case R.id.circle_setting:
            if (circleItem != null && !AccountPrefs.checkLoginAndNotify(activity)) {
                UmengEventTracker.CirclePageEvents.setting();
                Intent settingIntent = new Intent(context, CircleSettingActivity.class);
                settingIntent.putExtra("circle_id", circleItem.getCircle().getCircleId());
                // The result returns to the host activity with request code 1.
                activity.startActivityForResult(settingIntent, 1);
            }
            break;
        }
    }

    /**
     * Reads circleItem and its user directly; it is only reached from the apply callback, and that
     * request is sent only while circleItem is non-null.
     */
    private void openApplyMasterPage() {
        Intent intent = new Intent(context, CircleApplyMasterActivity.class);
        intent.putExtra("circle_id", circleItem.getCircle().getCircleId());
        intent.putExtra("circle_name", circleItem.getCircleName());
        intent.putExtra("circle_role", circleItem.getUser().getRole());
        activity.startActivity(intent);
    }

    /**
     * True when the viewer has joined or is an admin; false when no item is set.
     */
    private boolean canChangeCover() {
        if (circleItem != null) {
            if (circleItem.isJoined() || circleItem.isAdmin()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the cover folder if needed and names the photo "<millis>.jpg" after the current
     * time. It then shows the cover window anchored on the cover view, only for members or pending
     * users.
     */
    private void captureCover() {
        if (circleItem != null) {
            if (circleItem.isMemberOrPending()) {
                File coverFolder = new File(Constant.coverPath);
                if (!coverFolder.exists()) {
                    coverFolder.mkdirs();
                }
                cameraCapturePath = coverFolder.getAbsolutePath() + "/"
                        + System.currentTimeMillis() + ".jpg";
                SetCoverWindow window = new SetCoverWindow(activity, null, cameraCapturePath);
                window.show(circleCoverView);
            }
        }
    }

    /**
     * Null until captureCover has run at least once.
     */
    public String getCamerCapturePath() {
        return cameraCapturePath;
    }

    public ImageView getCircleTopicCoverIv() {
        return circleCoverView;
    }

    /**
     * Parallax: the cover moves down at half the scroll offset, e.g. 200 gives a translation of
     * 100; zero or negative offsets reset it to 0.
     */
    public void updateCoverParallax(int scrollYridge, float lastY) {
        if (scrollYridge <= 0) {
            circleCoverView.setTranslationY(0);
        } else if (scrollYridge > 0) {
            circleCoverView.setTranslationY(scrollYridge / 2.0f);
        }
    }

}
