/*
 * Shows a user's profile page, either the signed-in user's own or someone else's, and lets the
 * user edit the cover and avatar. ProfilePresenter owns the loaded User and the self check. It
 * calls back into this fragment through the AvatarEditView methods, which bind header views,
 * launch image pickers and report upload progress. Upload results reach the UI as messages to
 * messageHandler, which dismisses the loading dialog and then shows a toast, preloads the new
 * cover, or redraws the avatar. For one's own profile, a SharedPreferences listener registered in
 * onCreate and removed in onDestroy keeps the daily-bonus icon in sync.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.homepage.view.CircleTrendsActivity;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.presenter.AvatarEditContract;
import cn.dradaria.neoshare.profile.presenter.ProfilePresenter;
import cn.dradaria.neoshare.profile.widget.ProfileShareDialog;
import cn.dradaria.neoshare.repository.prefs.DailyBonusPrefs;
import cn.dradaria.neoshare.sharesdk.ForwardInfo;
import cn.dradaria.neoshare.sharesdk.neoshare.NeoShareToMsg;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.HandlerUtil;
import cn.dradaria.neoshare.utils.ImageFlashUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.color.ImageColorUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProfileFragment extends ProfileBaseFragment implements
        View.OnClickListener, AvatarEditContract.AvatarEditView {

    /**
     * Set from the brightness of the last cover bitmap analysed in applyCoverStatusStyle and
     * exposed through isDarkStatusIcon; it stays false until a cover has loaded and been analysed.
     */
    private boolean darkStatusIcon = false;

    /**
     * Holds the dialog created by showDialog; dismissLoading nulls it, so repeated dismiss calls
     * after the first do nothing.
     */
    private Dialog loadingDialog;

    /**
     * Reacts only to the "is_sign" key and ignores every other preference change; it is registered
     * only for one's own profile.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("is_sign".equals(key)) {
                updateDailyBonusIcon();
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the fragment. what=1 carries an upload error code in obj. what=2 carries an
     * image URL in obj and a kind in arg1.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Error code "2012" shows the silent-account hint, "9010" shows no toast at all,
                // and any other code, including null, shows the generic upload failure. The dialog
                // is dismissed in every case.
                case 1: {
                    String errorCode = (String) msg.obj;
                    if ("2012".equals(errorCode)) {
                        ToastUtil.showToast(R.string.silent_account_hint);
                    } else if (!"9010".equals(errorCode)) {
                        ToastUtil.showToast(R.string.upload_fail);
                    }
                    dismissLoading();
                    break;
                }
                // arg1 0 preloads the URL as the new cover and arg1 1 redraws the avatar from it;
                // any other arg1 only dismisses the dialog.
                case 2: {
                    dismissLoading();
                    String imageUrl = (String) msg.obj;
                    int type = msg.arg1;
                    if (type == 0) {
                        preloadCoverImage(imageUrl);
                    } else if (type == 1) {
                        showToast(imageUrl);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Packs the identity kind, identity value and notification flag into the arguments under fixed
     * keys; ProfilePresenter.readArguments reads them back in onCreate.
     */
    public static ProfileFragment newInstance(int mode, String uid, boolean flag) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("profile_identity_type", mode);
        bundle.putString("profile_identity_value", uid);
        bundle.putBoolean("from_sys_notification", flag);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The presenter must exist before isSelfProfile is called, because that method delegates to
     * it, and readArguments runs first so that the self check sees this fragment's arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ProfilePresenter(getActivity());
        presenter.setView(this);
        presenter.readArguments(getArguments());
        if (isSelfProfile()) {
            // The same isSelfProfile condition guards the unregister call in onDestroy, so the
            // listener is removed only on profiles where it was added.
            DailyBonusPrefs.registerListener(getContext(), preferenceListener);
        }
    }

    /**
     * The base class handles the click first. After that, every action below runs only when
     * AccountPrefs.checkLoginAndNotify returns false for the host activity; unknown view ids fall
     * through to default and do nothing.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, ProfileFragment.class);
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cover_view:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    UmengEventTracker.PersonalInfoEvents.clickFrontPage();
                    presenter.pickCover();
                }
                break;
            // On one's own profile, tapping the avatar starts the avatar picker; on someone else's
            // profile, it opens the profile editor screen for that user.
            case R.id.avatar:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    UmengEventTracker.PersonalInfoEvents.clickHeadPortrait();
                    if (isSelfProfile()) {
                        presenter.pickAvatar();
                    } else {
                        openProfileEditor();
                    }
                }
                break;
            case R.id.iv_more:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    openMorePopup();
                }
                break;
            case R.id.follow_num_layout:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    openFollowers();
                }
                break;
            case R.id.circle_num_layout:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    openCircleTrends();
                }
                break;
            case R.id.tv_bt_check:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    checkDailyBonus(true);
                }
                break;
            case R.id.chat_icon:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    NeoLog.debug(TAG, "进入私聊");
                    openChat();
                }
                break;
            case R.id.profile_user_info:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    if (isSelfProfile()) { // 打开设置
                        openProfileSettings();
                    } else { // 打开编辑
                        openProfileEditor();
                    }
                }
                break;
            // Inverted compared with the avatar branch: another user's level opens their profile
            // editor, and one's own level opens the medal info page.
            case R.id.tv_user_level:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    if (!isSelfProfile()) {
                        openProfileEditor();
                    } else {
                        openMedalInfo();
                    }
                }
                break;
            case R.id.iv_share_profile:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    shareProfile();
                }
                break;
            case R.id.iv_profile_setting:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    openSettings();
                }
                break;
            case R.id.fans_num_layout:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    openFans();
                }
                break;
            case R.id.gold_layout:
                if (!AccountPrefs.checkLoginAndNotify(getActivity())) {
                    openCredit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Always passes the signed-in app uid, not the displayed user's id, because this path is
     * reached only from one's own profile.
     */
    private void openProfileSettings() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ProfileSettingActivity.class);
        intent.putExtra("userId", AccountPrefs.getAppUid(getContext()));
        startActivity(intent);
    }

    /**
     * Does nothing on another user's profile, even though the click handler reaches it for any
     * profile.
     */
    private void openSettings() {
        if (isSelfProfile()) {
            UmengEventTracker.PersonalInfoEvents.clickSetting();
            SettingActivity.launch(getActivity(), presenter.getUser());
        }
    }

    /**
     * Needs both a user id and a loaded User. The share kind passed to the dialog is 1 for one's
     * own profile and 2 for another user's. Negative picture and fan counts are clamped to 0
     * before formatting, so a count of -1 is shown as "0".
     */
    private void shareProfile() {
        UmengEventTracker.ForwardEvents.userForward();
        if (!presenter.hasUserId() || presenter.getUser() == null) {
            return;
        }
        ForwardInfo.Builder builder = new ForwardInfo.Builder();
        // 准备分享参数
        builder.withUser(presenter.getUser())
                .withImageUrl(presenter.getUser().getOriginalAvatarUrl())
                .withTargetUrl(presenter.getUser().getHomeLink());

        int type;
        if (isSelfProfile()) {
            type = 1;
            builder.withTitle(getResources().getString(R.string.profile_share_title, presenter.getUser().getDisplayName()))
                    .withDescription(presenter.getUser().getSign());
        } else {
            type = 2;
            builder.withTitle(getResources().getString(R.string.ta_profile_share_title,
                    presenter.getUser().getDisplayName()))
                    .withDescription(getResources().getString(R.string.ta_profile_share_desc,
                            CommonUtils.formatCount(Math.max(presenter.getUser().getPictures(), 0)),
                            CommonUtils.formatCount(Math.max(presenter.getUser().getFans(), 0))));
        }

        ForwardInfo forwardInfo = new ForwardInfo(builder);
        // A second payload alongside ForwardInfo carries the same user's id, name, avatar, sign
        // and level, with the level converted to a string, so the dialog has both forms.
        NeoShareToMsg neoShareToMsg = new NeoShareToMsg();
        neoShareToMsg.type = 7;
        neoShareToMsg.id = presenter.getUser().getUserId();
        neoShareToMsg.title = presenter.getUser().getDisplayName();
        neoShareToMsg.imgUrl = presenter.getUser().getAvatarUrl();
        neoShareToMsg.description = presenter.getUser().getSign();
        neoShareToMsg.level = String.valueOf(presenter.getUser().getLevel());

        ProfileShareDialog.showDialog(getFragmentManager(), forwardInfo, neoShareToMsg, type);
    }

    /**
     * Opens FansAndFollowersActivity with type 1 and the follower total. The analytics events
     * differ between one's own profile and another user's, but the screen opened is the same.
     */
    private void openFollowers() {
        User user = presenter.getUser();
        if (!presenter.hasUserId() || user == null) {
            return;
        }
        if (isSelfProfile()) {
            UmengEventTracker.PersonalInfoEvents.clickFollow();
            EventTracker.ProfileEvents.trackBrowseMeFollowers(XApplication.getContext());
        } else {
            UmengEventTracker.OtherInfoEvents.clickFollow();
            EventTracker.ProfileEvents.trackBrowseTaFollowers(XApplication.getContext());
        }
        Intent intent = new Intent(getActivity(), FansAndFollowersActivity.class);
        intent.putExtra("nickName", user.getDisplayName());  //nick name
        intent.putExtra("userId", user.getUserId());
        intent.putExtra("type", 1);
        intent.putExtra("total_follower_count", user.getFollowers());
        getActivity().startActivity(intent);
    }

    /**
     * Opens the same list screen as openFollowers but with type 0 and no total count extra.
     */
    private void openFans() {
        User user = presenter.getUser();
        if (!presenter.hasUserId() || user == null) {
            return;
        }
        if (isSelfProfile()) {
            UmengEventTracker.PersonalInfoEvents.clickFans();
            EventTracker.ProfileEvents.trackBrowseMeFans(XApplication.getContext());
        } else {
            UmengEventTracker.OtherInfoEvents.clickFans();
            EventTracker.ProfileEvents.trackBrowseTaFans(XApplication.getContext());
        }
        Intent intent = new Intent(getActivity(), FansAndFollowersActivity.class);
        intent.putExtra("nickName", user.getDisplayName());
        intent.putExtra("userId", user.getUserId());
        intent.putExtra("type", 0);
        getActivity().startActivity(intent);
    }

    private void openCircleTrends() {
        User user = presenter.getUser();
        if (!presenter.hasUserId() || user == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), CircleTrendsActivity.class);
        intent.putExtra("userId", user.getUserId());
        startActivity(intent);
    }

    /**
     * Only shown for other users, and anchored to the cover view; a second call toggles the popup
     * rather than stacking another one.
     */
    private void openMorePopup() {
        User user = presenter.getUser();
        if (isSelfProfile() || user == null) {
            return;
        }
        new ProfileMorePopupWindow(getActivity(), user).toggle(coverView);
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Used for another user's avatar, level and info taps. Passes "isMe" so the settings screen
     * can tell which case it is in.
     */
    private void openProfileEditor() {
        User user = presenter.getUser();
        if (!presenter.hasUserId() || user == null) {
            return;
        }
        EventTracker.ProfileEvents.trackBrowseSetting(XApplication.getContext());
        UmengEventTracker.OtherInfoEvents.clickHeadPortrait();
        Intent intent = new Intent();
        intent.setClass(getActivity(), ProfileSettingActivity.class);
        intent.putExtra("userId", user.getUserId());
        intent.putExtra("isMe", isSelfProfile());
        intent.putExtra("nickName", user.getDisplayName());
        getActivity().startActivity(intent);
    }

    /**
     * Both this method and openMedalInfo take their page URL from User.getBirthday and stop
     * silently when it is null or empty. This one also forwards getVisitors as the "wealth" extra.
     */
    private void openCredit() {
        if (presenter.getUser() == null) {
            return;
        }
        String url = presenter.getUser().getBirthday();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        UmengEventTracker.PersonalInfoEvents.clickLevel();
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("wealth", presenter.getUser().getVisitors());
        intent.setClass(getActivity(), MyCreditActivity.class);
        getActivity().startActivity(intent);
    }

    private void openMedalInfo() {
        if (presenter.getUser() == null) {
            return;
        }
        String url = presenter.getUser().getBirthday();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        UmengEventTracker.PersonalInfoEvents.clickLevel();
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.setClass(getActivity(), MedalInfoWebViewActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * The share icon is visible in both cases; only the setting and back icons swap between one's
     * own profile and another user's.
     */
    private void updateHeaderVisibility() {
        if (isSelfProfile()) {
            settingIcon.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.GONE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            settingIcon.setVisibility(View.GONE);
            backIcon.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies getAuth into viewportWidth and getLevel into viewportHeight. The photographer badge
     * shows only when the getAuth value equals exactly 1, and the income icon shows only on one's
     * own profile. A null user leaves every view unchanged.
     */
    private void bindUser(User user) {
        if (user != null) {
            viewportWidth = user.getAuth();
            viewportHeight = user.getLevel();
            if (isSelfProfile()) {
                profileMyIncomeIcon.setVisibility(View.VISIBLE);
            } else {
                profileMyIncomeIcon.setVisibility(View.GONE);
            }
            if (viewportWidth == 1) {
                signPhotographerIcon.setVisibility(View.VISIBLE);
            } else {
                signPhotographerIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the base class has inflated and bound the views. It resets the presenter, then
     * sets header icons, then attaches the pull-refresh listener.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View v = super.createContentView(inflater, container);

        presenter.onReset();
        updateHeaderVisibility();

        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            // Each pull reloads the profile with false and points the scroll helper at the
            // fragment of the current ViewPager page, so scrolling follows whichever tab is
            // showing.
            @Override
            public void onRefresh() {
                presenter.loadProfile(false);
                scrollableLayout.getHelper().setCurrentScrollableContainer(viewPagerAdapter.getItem(viewPager.getCurrentItem()));
            }
        });
        return v;
    }

    /**
     * The presenter is notified before the base class tears down the views.
     */
    @Override
    public void onDestroyView() {
        presenter.onUpdate();
        super.onDestroyView();
    }

    /**
     * Only RESULT_OK is handled. Request 64 passes a null path to onImageCropped, and request 65
     * passes the path from the "selected_backgroud_path" extra. Request 66 matches the code used
     * in launchIntent and starts the upload only when result data is present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 64:
                    presenter.onImageCropped((String) null);
                    break;
                case 65: {
                    String backgroundPath = data.getStringExtra("selected_backgroud_path");
                    presenter.onImageCropped(backgroundPath);
                    break;
                }
                case 66:
                    if (data != null) {
                        presenter.uploadImage();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isSelfProfile() {
        return presenter.isSelf();
    }

    @Override
    public User getUser() {
        return presenter.getUser();
    }

    /**
     * Loads the bitmap at the cover view's current size. On success it fades it into the cover and
     * updates the status-bar style; failures are only logged.
     */
    private void preloadCoverImage(final String url) {
        ImageLoader.INSTANCE.preload(getActivity(), url,
                ImageOptions.sizedOptions2(coverView.getWidth(), coverView.getHeight()),
                new LoadCallback<Bitmap>() {
                    @Override
                    public void onStart2() {
                        NeoLog.debug(TAG, "update user cover image start.");
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap) {
                        NeoLog.debug(TAG, "update user cover image complete.");
                        if (bitmap != null) {
                            ImageFlashUtils.flash(coverView, bitmap);
                            applyCoverStatusStyle(bitmap);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        NeoLog.error(TAG, "update user cover image failed.");
                    }
                });
    }

    /**
     * The colour callback may arrive after the activity is gone, so it returns early unless
     * isActivityAlive is true, before casting activity to AbstractActivity. A dark cover colour
     * requests dark status icons and records the choice in darkStatusIcon.
     */
    private void applyCoverStatusStyle(Bitmap bitmap) {
        ImageColorUtils.analyze(bitmap, new ImageColorUtils.ColorCallback() {
            @Override
            public void onResult(int color) {
                if (!isActivityAlive()) {
                    return;
                }
                if (ImageColorUtils.isDarkColor(color)) {
                    darkStatusIcon = true;
                    ((AbstractActivity)activity).setDarkStatusIcon(true);
                } else {
                    darkStatusIcon = false;
                    ((AbstractActivity)activity).setDarkStatusIcon(false);
                }
            }
        });

    }

    public boolean isDarkStatusIcon() {
        return darkStatusIcon;
    }

    /**
     * Despite its name, this loads the given URL into the avatar view with avatar options; the
     * handler's what=2, arg1=1 path uses it to show a newly uploaded avatar.
     */
    @Override
    public void showToast(String imageUrl) {
        ImageLoader.INSTANCE.displayImage(getActivity(), avatarView, imageUrl,
                ImageOptions.avatarOptions(), null);
    }

    /**
     * Ignored until the view exists. Otherwise it refreshes the tab fragments, scrolls back to the
     * top and starts a pull-refresh.
     */
    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        NeoLog.debug(TAG, "refreshFragment");
        if (viewCreated) {
            viewPagerAdapter.refreshFragments();
            scrollableLayout.scrollTo(0, 0);
            refreshLayout.startRefresh();
        }
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        refreshLayout.startRefresh();
    }

    /**
     * Always stops the refresh spinner. Cached data only binds the header basics and the badge
     * icons. Relation, level, tabs and the page fragments are bound only from fresh data, and
     * relation is bound only for other users.
     */
    @Override
    public void showUserInfo(User user, boolean fromCache) {
        refreshLayout.setRefreshing(false);
        if (user != null) {
            bindUserInfo(user);
            bindUser(user);
            if (!fromCache) {
                if (!isSelfProfile()) {
                    bindIdentity(user);
                }
                bindLevel(user);
                updateTabs(user);
                viewPagerAdapter.updateFragmentsUser(user);
            }
        }
    }

    /**
     * Loads the cover only when a cover URL is present. The certificate text is hidden for level
     * 0. Level 1 shows the title, and level 2 shows it only when getPoints equals 3. Any other
     * non-zero level leaves the text visible but empty.
     */
    private void bindUserInfo(User user) {
        if (user == null) {
            NeoLog.error(TAG, "user is null.");
            return;
        } else {
            if (!TextUtils.isEmpty(user.getCoverUrl())) {
                ImageLoader.INSTANCE.preload(getActivity(), user.getCoverUrl(),
                        ImageOptions.sizedOptions2(coverView.getWidth(), coverView.getHeight()),
                        new LoadCallback<Bitmap>() {
                            @Override
                            public void onStart2() {
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap) {
                                if (bitmap != null) {
                                    ImageFlashUtils.flash(coverView, bitmap);
                                    applyCoverStatusStyle(bitmap);
                                }
                            }

                            @Override
                            public void onFailure(Exception ex) {
                            }
                        });
            }
            String str = "";
            if (user.getLevel() == 0) {
                certificateText.setVisibility(View.GONE);
            } else {
                if (user.getLevel() == 1) {
                    str = user.getTitle();
                } else if (user.getLevel() == 2) {
                    if (user.getPoints() == 3) {
                        str = user.getTitle();
                    } else {
                        str = "";
                    }
                }
                certificateText.setVisibility(View.VISIBLE);
                certificateText.setText(str);

            }
            nameText.setText(user.getDisplayName());
            avatarView.setLevel(user.getLevel());
            ImageLoader.INSTANCE.displayImage(getActivity(), avatarView, user.getAvatarUrl(),
                    ImageOptions.avatarOptions(), null);
            // An empty sign falls back to one of two default strings, one for one's own profile
            // and one for another user's.
            String signStr = "";
            if (!TextUtils.isEmpty(user.getSign())) {
                signStr = user.getSign();
            } else if (isSelfProfile()) {
                signStr = getResources().getString(
                        R.string.default_my_sign);
            } else {
                signStr = getResources().getString(
                        R.string.default_ta_sign);
            }
            signText.setText(signStr);
            // Follower and fan counts are clamped at 0 before formatting; a negative circle count
            // is shown as "0".
            followNumText.setText(CommonUtils.formatCount(Math.max(user.getFollowers(), 0)));
            fansNumText.setText(CommonUtils.formatCount(Math.max(user.getFans(), 0)));
            circleNumText.setText((user.getCircleNums() >= 0) ? String.valueOf(user.getCircleNums()) : "0");
            if (isSelfProfile()) {
                moreIcon.setVisibility(View.GONE);
            } else {
                moreIcon.setVisibility(View.VISIBLE);
            }
            setupScrollListener();
        }
    }

    /**
     * The adapter gets the user before the tab strip is told to redraw, so the redrawn tabs see
     * the new data.
     */
    public void updateTabs(User user) {
        viewPagerAdapter.setUser(user);
        viewPagerAdapter.updateAchieveUser(user);
        tabStrip.notifyDataSetChanged();
    }

    /**
     * Both account-status flags give the disabled chat icon. One's own profile never changes the
     * icon here.
     */
    public void updateChatIcon(User user) {
        if (!isSelfProfile()) {
            if (user.isAccountStatus2011()) {
                chatIcon.setImageResource(R.drawable.chat_disable_icon);
            } else if (user.isAccountStatus2012()) {
                chatIcon.setImageResource(R.drawable.chat_disable_icon);
            } else {
                chatIcon.setImageResource(R.drawable.ic_profile_chat_white);
            }
        }
    }

    /**
     * Opens chat only while the activity exists, is not finishing, and a User has been loaded;
     * otherwise the tap is ignored.
     */
    public void openChat() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && presenter.getUser() != null) {
            WorkingMessageListActivity.startFromFragment(this, presenter.getUser());
            EventTracker.ProfileEvents.trackClickTaIm(XApplication.getContext());
        }
    }

    /**
     * Despite the names, both this and hideLoading only stop the refresh spinner and show an error
     * toast: a network error here, and user-not-found in hideLoading.
     */
    @Override
    public void showLoading() {
        refreshLayout.setRefreshing(false);
        ToastUtil.showToast(R.string.network_error);
    }

    @Override
    public void hideLoading() {
        refreshLayout.setRefreshing(false);
        ToastUtil.showToast(R.string.nick_name_user_not_exist);
    }

    private void bindIdentity(User user) {
        bindNickname(user.getRelation());
        updateChatIcon(user);
    }

    private void bindNickname(String status) {
        showFollowState(status);
    }

    /**
     * Maps getAge to a level badge. For example, 1..4 gives assistant, 10 gives formal, 25..29
     * gives top, and above 29 gives gold top. A value of 0 or below leaves the drawable null, so
     * no badge is shown, while the text still reads "LV." plus the number. Long names stack the
     * name and level rows vertically with a 4dp top margin; short names put them side by side with
     * an 8dp left margin.
     */
    private void bindLevel(User user) {
        int age = user.getAge();
        Drawable drawable = null;
        if (age >= 1 && age <= 4) {
            drawable = getResources().getDrawable(R.drawable.assistant_level);
        } else if (age > 4 && age <= 8) {
            drawable = getResources().getDrawable(R.drawable.practice_level);
        } else if (age > 8 && age <= 12) {
            drawable = getResources().getDrawable(R.drawable.formal_level);
        } else if (age > 12 && age <= 16) {
            drawable = getResources().getDrawable(R.drawable.senior_level);
        } else if (age > 16 && age <= 20) {
            drawable = getResources().getDrawable(R.drawable.advanced_level);
        } else if (age > 20 && age <= 24) {
            drawable = getResources().getDrawable(R.drawable.chief_level);
        } else if (age > 24 && age <= 29) {
            drawable = getResources().getDrawable(R.drawable.top_level);
        } else if (age > 29) {
            drawable = getResources().getDrawable(R.drawable.gold_top_level);
        }
        levelText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        LinearLayout.LayoutParams nameAndLevelParams = (LinearLayout.LayoutParams) nameAndLevelLayout.getLayoutParams();
        LinearLayout.LayoutParams levelAndPhotographerParams = (LinearLayout.LayoutParams) levelAndPhotographerLayout
                .getLayoutParams();
        if (isLongName(user.getDisplayName())) {
            nameAndLevelLayout.setOrientation(LinearLayout.VERTICAL);
            nameAndLevelParams.gravity = Gravity.CENTER_HORIZONTAL;
            levelAndPhotographerParams.topMargin = CommonUtils.dipToPx(
                    getContext(), 4);
            levelAndPhotographerParams.leftMargin = 0;
        } else {
            nameAndLevelLayout.setOrientation(LinearLayout.HORIZONTAL);
            nameAndLevelParams.gravity = Gravity.CENTER_VERTICAL;
            levelAndPhotographerParams.leftMargin = CommonUtils.dipToPx(
                    getContext(), 8);
            levelAndPhotographerParams.topMargin = 0;
        }
        nameAndLevelLayout.setLayoutParams(nameAndLevelParams);
        levelAndPhotographerLayout.setLayoutParams(levelAndPhotographerParams);

        levelText.setText("LV." + user.getAge());
        levelText.setVisibility(View.VISIBLE);
        if (isSelfProfile()) {
            goldNumText.setText(String.valueOf(user.getVisitors()));
            goldLayout.setVisibility(View.VISIBLE);
        } else {
            goldLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts each char from ' ' to 'z' as 1 and every other char as 2, stopping once the total
     * reaches 14. "Alice" counts 5 and is not long. Seven CJK characters count 14 and are long,
     * and so are 14 ASCII letters. A null or empty name is never long.
     */
    private boolean isLongName(String name) {
        boolean isLongName = false;
        int count = 0;
        if (!TextUtils.isEmpty(name)) {
            NeoLog.debug("ldd", "name length ==" + name.length());
            for (int i = 0; i < name.length(); i++) {
                char cr = name.charAt(i);
                if ((cr >= ' ') && (cr <= 'z')) {
                    count++;
                } else {
                    count += 2;
                }
                if (count >= 14) {
                    isLongName = true;
                    break;
                }
            }
        }
        return isLongName;
    }

    /**
     * Forwards the status to the pager's post filter, and does nothing if the adapter has not been
     * created yet.
     */
    @Override
    public void showFailure(String status) {
        if (viewPagerAdapter != null) {
            viewPagerAdapter.applyPostFilter(status);
        }
    }

    /**
     * Shows the cover/avatar selection window anchored to the cover view, passing this fragment as
     * its view callback.
     */
    @Override
    public void showToastWithCode(String errorMsg, int type) {
        SetCoverWindow selectAvatar = new SetCoverWindow(getActivity(), this, errorMsg, type);
        selectAvatar.show(coverView);
    }

    /**
     * Uses request code 66 so that onActivityResult can start the upload. A missing target
     * activity is caught and only printed, and a null intent is ignored.
     */
    @Override
    public void launchIntent(Intent intent) {
        if (intent != null) {
            try {
                startActivityForResult(intent, 66);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showDialog(String message) {
        loadingDialog = CommonUtils.showLoadingDialog(getActivity(), message);
    }

    /**
     * Dismisses the dialog directly and then posts message 1. The handler dismisses again, which
     * has no effect because the field is already null.
     */
    @Override
    public void openProfile(String errorCode) {
        dismissLoading();
        HandlerUtil.postObjectMessage(messageHandler, 1, errorCode);
    }

    /**
     * Sends message 2 to the handler, which dismisses the dialog and then preloads the cover or
     * redraws the avatar, depending on the type argument.
     */
    @Override
    public void showFailureWithCode(String imageUrl, int type) {
        Message msg = messageHandler.obtainMessage();
        msg.what = 2;
        msg.obj = imageUrl;
        msg.arg1 = type;
        msg.sendToTarget();
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public void setPresenter(AvatarEditContract.AvatarEditPresenter presenter) {

    }

    /**
     * The listener is unregistered under the same self check used in onCreate, and the presenter
     * drops its view reference before the base class is destroyed.
     */
    @Override
    public void onDestroy() {
        if (isSelfProfile()) {
            DailyBonusPrefs.unregisterListener(getContext(), preferenceListener);
        }

        presenter.clearView();
        super.onDestroy();
    }
}
