/*
 * Shows a user's profile page, either the signed-in user's own or another user's, found by user id
 * or by nickname from the fragment arguments. onCreate works out the identity and sets enabled,
 * which is true for the signed-in user's own profile; that flag decides which broadcasts are
 * registered and which click actions apply. onViewCreated calls requestUserInfo, and
 * showMutualFollowed binds the loaded user to the header views. Cover and avatar edits go through
 * a picker, a camera or gallery result, a crop activity and an upload, whose listener callbacks
 * post messages to messageHandler to update the views. Broadcasts, the user content observer,
 * medal callbacks and action reports each trigger a reload of the user.
 */
package cn.dradaria.neoshare.profile.center;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.ForwardInfo;
import cn.dradaria.neoshare.discovery.view.ShareDialog;
import cn.dradaria.neoshare.e.a.RequestCallback;
import cn.dradaria.neoshare.e.a.RequestError;
import cn.dradaria.neoshare.e.b.a.ChatPermissionRequest;
import cn.dradaria.neoshare.f.ActionReporter;
import cn.dradaria.neoshare.f.MessageListener;
import cn.dradaria.neoshare.f.MessageSubscription;
import cn.dradaria.neoshare.feed.FeedDispatcher;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.g.PrivateChatHelper;
import cn.dradaria.neoshare.g.ProfileLoader;
import cn.dradaria.neoshare.i.ImageUploadResult;
import cn.dradaria.neoshare.i.UploadListener;
import cn.dradaria.neoshare.i.UploadManager;
import cn.dradaria.neoshare.i.UploadRequestFactory;
import cn.dradaria.neoshare.i.UploadResult;
import cn.dradaria.neoshare.i.UploadTask;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.c.DataCallback;
import cn.dradaria.neoshare.c.DataError;
import cn.dradaria.neoshare.profile.DarenInfo;
import cn.dradaria.neoshare.profile.FansAndFollowersActivity;
import cn.dradaria.neoshare.profile.FavorAndStoreActivity;
import cn.dradaria.neoshare.profile.MedalInfoListener;
import cn.dradaria.neoshare.profile.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.profile.ProfileSettingActivity;
import cn.dradaria.neoshare.profile.SettingActivity;
import cn.dradaria.neoshare.profile.b.ProfileMenu;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.h.Statistics;
import cn.dradaria.neoshare.b.StoragePaths;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.b.ParsedResult;
import cn.dradaria.neoshare.service.c.UserInfoResponse;
import cn.dradaria.neoshare.service.d.UserByNicknameResponse;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.FileUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.LogUtil;
import cn.dradaria.neoshare.utils.MedalInfoManager;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.HashMap;

public class ProfileFragment extends ProfileBaseFragment implements View.OnClickListener, MessageListener, FeedDispatcher.FeedListener, UploadListener {
    /**
     * Which image the current pick, crop and upload is for: 0 for the cover, 1 for the avatar, -1
     * before any pick. onClick sets it before opening the picker, and cropImage, onActivityResult
     * and the upload result handler all read it later. It is never reset, so the last tapped
     * target applies to every result that follows.
     */
    private int imageTarget = -1;
    /**
     * File path handed to SetCoverWindow for a new camera photo; request 64 in onActivityResult
     * crops the file at this path and skips the crop when the path is empty.
     */
    private String photoPath;
    private PrivateChatHelper privateChatHelper;
    /**
     * Page URL from the last medal info accepted for this user; the level click handler opens it
     * only when it is non-empty.
     */
    private String medalUrl;
    /**
     * 0: identified by user id, 1: identified by nick name
     */
    private int identityType = -1;
    /**
     * Set by bindUser. showFollowButton does nothing until a user has been bound at least once.
     */
    private boolean userLoaded = false;
    /**
     * Shown in onActivityResult while a cropped image uploads; showFollowProgress dismisses it and
     * nulls the field.
     */
    private Dialog progressDialog;
    private ProfileLoader profileLoader;
    /**
     * Id of the upload task this fragment submitted last; upload callbacks carrying any other id
     * are ignored.
     */
    private String pendingRequestId;
    /**
     * Output file picked by cropImage when the crop starts. Request 66 uploads this file, so it is
     * kept in a field between starting the crop activity and receiving its result.
     */
    private String cropOutputPath;

    /**
     * Nickname to look up when the fragment was created with identity type 1; requestUserInfo uses
     * it only while showFollowed rejects userId.
     */
    private String nickNameArg;

    private TextView emptyPostTip;

    /**
     * Gets medal info from MedalInfoManager. A result is dropped unless it carries a URL and its
     * user id equals this profile's userId, so a reply for another profile cannot overwrite this
     * header.
     */
    private MedalInfoListener profileLevelListener = new MedalInfoListener() {
        @Override
        public void onSuccess(DarenInfo info) {
            if (info == null) {
                return;
            }
            if (info.getUrl() == null) {
                return;
            }
            if (info.getUserId() == null || !info.getUserId().equals(userId)) {
                return;
            }

            medalUrl = info.getUrl();
            TypedArray medalBg = getContext()
                .getResources()
                .obtainTypedArray(R.array.medal);
            int li = Integer.parseInt(info.getLevel());
            // Medal backgrounds go in groups of four levels: levels 1 to 4 give index 0, 5 to 8
            // give index 1, and level 9 gives (9-1)/4 = 2. Integer division truncates toward zero,
            // so level 0 also gives (0-1)/4 = 0. Any index past the array's end, or a negative
            // one, falls back to the first background.
            int level_id = (li - 1) / 4;
            AppLog.verbose("jdoe", "lv id = " + level_id);
            int resId = -1;
            if (level_id >= 0 && level_id < medalBg.length()) {
                resId = medalBg.getResourceId(level_id, -1);
            } else {
                resId = medalBg.getResourceId(0, -1);
            }
            levelText.setBackgroundResource(resId);
            levelText.setText("Lv " + info.getLevel());
            levelText.setVisibility(View.VISIBLE);
            wealthText.setText(
                XApplication.getXResource().getString(R.string.gold_coins)
                    + info.getGold());
            wealthText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError() {
        }
    };
    /**
     * Handles upload outcomes on the looper of the thread that built the fragment. what 20 carries
     * a toast text for a rejected, failed or cancelled upload. what 21 carries the upload response
     * for a success.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Failure path: show the text posted by sendMessageToHandler, then dismiss the
                // progress dialog.
                case 20: {
                    ToastUtil.show((String)msg.obj);
                    showFollowProgress();
                    return;
                }
                case 21: {
                    // The result is dropped if no user is loaded or the profile is not the
                    // signed-in user's own, because only the owner can start these uploads from
                    // onClick.
                    if (user == null || !enabled) {
                        return;
                    }
                    // imageTarget still holds the target chosen when the picker opened, so it
                    // decides whether this response updates the cover or the avatar.
                    if (imageTarget == 0) {
                        if (msg.obj != null) {
                            // Cover responses are cast to ImageUploadResult. The progress dialog
                            // is dismissed only after the new image finishes or fails loading into
                            // the view, and a failed load also shows the failure type's name.
                            final String url = ((ImageUploadResult)msg.obj)
                                .getUrl();
                            ImageLoaderHolder.getLoader().displayImage(
                                url,
                                coverView,
                                CommonUtils.getCoverOptions(), new SimpleImageLoadingListener() {

                                    @Override
                                    public void a(View arg0) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String arg0, View arg1,
                                                  Bitmap arg2) {
                                        showFollowProgress();
                                    }

                                    @Override
                                    public void onLoadingFailed(View arg0,
                                                  FailReason arg1) {
                                        ToastUtil.show(arg1.getType().name());
                                        showFollowProgress();
                                    }

                                    @Override
                                    public void a() {
                                    }

                                });
                            // The new URL goes on the in-memory user, and bindUser passes that
                            // user to ProfileLoader.saveUser.
                            user.setCoverUrl(url);
                            bindUser(user);
                        } else {
                            // A null cover response only shows the update-failed toast.
                            ToastUtil.show(XApplication.getXResource()
                                .getString(R.string.update_cover_fail));
                        }
                    } else if (imageTarget == 1) {
                        // For the avatar, a null response dismisses the progress dialog before the
                        // failure toast in the else branch below.
                        if (msg.obj == null) {
                            showFollowProgress();
                        }
                        if (msg.obj != null) {
                            // Avatar responses are cast to UploadResult, not ImageUploadResult.
                            // The URL is handed to LoginHelper.saveAvatarUrl before the image is
                            // displayed and the user is saved.
                            final String url = ((UploadResult)msg.obj)
                                .getUrl();
                            LoginHelper.saveAvatarUrl(
                                XApplication.getContext(), url);
                            ImageLoaderHolder.getLoader().displayImage(
                                url,
                                avatarView,
                                CommonUtils.getAvatarOptions(), new SimpleImageLoadingListener() {

                                    @Override
                                    public void a(View arg0) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String arg0, View arg1,
                                                  Bitmap arg2) {
                                        showFollowProgress();
                                    }

                                    @Override
                                    public void onLoadingFailed(View arg0,
                                                  FailReason arg1) {
                                        ToastUtil.show(arg1.getType().name());
                                        showFollowProgress();
                                    }

                                    @Override
                                    public void a() {
                                    }

                                });
                            user.setAvatarUrl(url);
                            bindUser(user);
                        } else {
                            ToastUtil.show(XApplication.getXResource()
                                .getString(R.string.update_portrait_fail));
                        }
                    }
                    return;
                }
            }
        }
    };
    /**
     * Built once in onCreate and unregistered from the activity in onDestroy.
     */
    private BroadcastReceiver profileReceiver;
    /**
	 * UserInfo observer
	 */
    private ContentObserver userInfoObserver = new ContentObserver(new Handler()) {
        // Runs when user data watched through UserDao changes. The changed user's id comes from
        // the URI's userId query parameter. Only a match with this profile's userId reloads the
        // user from ProfileLoader, rebinds the views and asks for fresh medal info.
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String id = uri.getQueryParameter("userId");
            AppLog.info("ProfileFragment", "CO-->onChange 1 id = " + id);
            if (!TextUtils.isEmpty(userId) && userId.equals(id)) {
                AppLog.info("ProfileFragment", "CO-->userId id equal,go on");
                // The reload goes through a DataCallback; on error the current views are left
                // unchanged.
                profileLoader.loadUser(userId, new DataCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        User data = (User)result;
                        if (data != null) {
                            // The field is replaced before showMutualFollowed, which reads the
                            // field rather than taking a parameter.
                            user = data;
                            showMutualFollowed();
                            AppLog.debug("asmith", "updateHead xxx");
                            MedalInfoManager.getInstance().requestMedalInfo(userId);
                        }
                    }

                    @Override
                    public void onError(DataError error) {
                    }
                });
            }
            AppLog.info("ProfileFragment", "CO-->userId id not equal.");
        }
    };

    private boolean fromSysNotification = false;

    /**
     * Builds a fragment for a profile found by user id. An empty or null id makes onCreate fall
     * back to the signed-in user's id, which turns it into the own profile.
     */
    public static ProfileFragment newInstanceByUserId(String userIdArg) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("profile_identity_type", 0);
        args.putString("profile_identity_value", userIdArg);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * identifiedBy is the identity type read in onCreate: 0 treats userIdStr as a user id, 1
     * treats it as a nickname, and any other value resolves neither. fromSysNotification makes
     * each successful load by id log a notification statistic with the user's display name.
     */
    public static ProfileFragment newInstance(int identifiedBy,
                                              String userIdStr, boolean fromSysNotification) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("profile_identity_type", identifiedBy);
        args.putString("profile_identity_value", userIdStr);
        args.putBoolean("from_sys_notification", fromSysNotification);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, neither userId nor nickNameArg is set here and enabled is not
        // assigned.
        Bundle args = getArguments();
        if (args != null) {
            identityType = args.getInt("profile_identity_type");

            if (identityType == 0) {
                userId = args.getString("profile_identity_value");
                AppLog.verbose("profile", "------->userId: " + userId);
                if (TextUtils.isEmpty(userId)) {
                    userId = LoginHelper.getUserId(XApplication.getContext());
                }
                // Own profile only when the resolved id equals the signed-in id. For example, an
                // empty argument falls back to the signed-in id, so enabled becomes true.
                enabled = LoginHelper.getUserId(XApplication.getContext())
                    .equals(userId);
            } else if (identityType == 1) {
                nickNameArg = args.getString("profile_identity_value");
                if (TextUtils.isEmpty(nickNameArg)) {
                    nickNameArg = LoginHelper.getNickName(XApplication
                        .getContext());
                }

                // The nickname case compares nicknames instead. showMutualFollowed later
                // recomputes enabled from the loaded user's id.
                enabled = LoginHelper.getNickName(XApplication
                    .getContext()).equals(nickNameArg);
            }


            fromSysNotification = args.getBoolean("from_sys_notification");
        }

        // The receiver is created only once per fragment instance. Each branch is chosen by the
        // intent action, and registered actions with no branch here, such as MESSAGE_NEW_FANS or
        // UPDATE_FOLLOWERS, reach onReceive but do nothing.
        if (null == profileReceiver) {
            profileReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    String action = intent.getAction();
                    if ("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO".equals(action)) {
                        AppLog.info("ProfileFragment", "onReceive:  ACTION_MODIFY_PROFILE_INFO");
                        if (!TextUtils.isEmpty(userId) && userId.equals(LoginHelper.getUserId(context))) {

                            // The reload runs 100 ms later on messageHandler, and only when this
                            // profile belongs to the signed-in user.
                            messageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestUserInfo();
                                }
                            }, 100);
                        }
                    } else if ("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD".equals(action)) {

                        AppLog.info("ProfileFragment", "onReceive:  ACTION_MODIFY_PROFILE_HEAD");

                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // These checks run when the delayed task fires, not when the
                                // broadcast arrives, so they see the userId and avatarView current
                                // at that moment.
                                if (!TextUtils.isEmpty(userId) && userId.equals(LoginHelper.getUserId(XApplication.getContext())) && avatarView != null) {

                                    ImageLoaderHolder.getLoader().displayImage(LoginHelper.getAvatarUrl(XApplication.getContext()),
                                        avatarView, CommonUtils.getAvatarOptions(), null);

                                }
                            }
                        }, 100);
                    } else if ("LOGIN_STATUS_CHANGED".equals(action)) {
                        AppLog.info("ProfileFragment", "onReceive:  LOGIN_STATUS_CHANGED");
                        // Only a profile hosted in FragmentTabsActivity switches to the newly
                        // signed-in id. A profile opened for a particular user keeps its userId
                        // and just reloads.
                        if (getActivity() != null && getActivity() instanceof FragmentTabsActivity) {
                            userId = LoginHelper.getUserId(XApplication.getContext());
                        }
                        requestUserInfo();
                    } else if ("PHOTO_CHANGE".equals(action)) {
                        AppLog.info("ProfileFragment", "onReceive:  PHOTO_CHANGE");
                        String type = intent.getStringExtra("type");
                        // Only deletions are handled: the counts are reloaded and the deleted feed
                        // is removed from the pager by its id.
                        if ("photo_delete".equals(type)) {
                            String feedId = intent.getStringExtra("feed_id");
                            AppLog.verbose("ProfileFragment", "--------------->onReceive feedId: " + feedId);
                            requestUserInfo();
                            pagerAdapter.removeFeed(feedId);
                        }

                    }
                }
            };
        }
        // Own-profile actions are registered only when enabled, and every instance listens for
        // UPDATE_FOLLOWERS and LOGIN_STATUS_CHANGED. enabled is fixed at this point, so a profile
        // found by nickname gets the own-profile actions only if the nickname matched.
        IntentFilter filter = new IntentFilter();
        if (enabled) {
            filter.addAction("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO");
            filter.addAction("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD");
            filter.addAction("MESSAGE_NEW_FANS");
            filter.addAction("PHOTO_CHANGE");
            filter.addAction("add_friend_guid");
            filter.addAction("bind_mobile");
            filter.addAction("label_display_mode_changed");
        }
        filter.addAction("UPDATE_FOLLOWERS");
        filter.addAction("LOGIN_STATUS_CHANGED");
        // Registered on the host activity, so onDestroy unregisters it through getActivity()
        // again.
        getActivity().registerReceiver(profileReceiver, filter);

        // Feed updates are subscribed to only for the own profile; onDestroy removes the listener
        // only when enabled.
        if (enabled) {
            FeedDispatcher.INSTANCE.addListener(this);
        }

        privateChatHelper = new PrivateChatHelper();
        // ProfileLoader takes the fragment's context, so it is built here while the fragment is
        // attached.
        profileLoader = new ProfileLoader(getContext());
    }

    @Override
    public void onClick(View v) {
        // Every branch except the chat one first sends signed-out users to login. The share branch
        // logs its event even before that check.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cover_view: {
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                // Only the owner with a loaded user can change the cover. The cover directory is
                // created if missing, a fresh file name is chosen for the camera output, and
                // imageTarget is set to 0 before the picker opens, so later results know which
                // image they belong to.
                if (user != null && enabled) {
                    Statistics.myProfile.onCoverClick();
                    File dir = new File(StoragePaths.COVER_DIR);
                    if (!dir.exists())
                        dir.mkdirs();
                    photoPath = StoragePaths.COVER_DIR + FileUtils.generateFileName();

                    imageTarget = 0;
                    SetCoverWindow picker = new SetCoverWindow(getActivity(), this,
                        photoPath);
                    picker.show(v);
                }
                break;
            }
            case R.id.avatar: {
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                if (user != null) {
                    // On the own profile the avatar follows the cover flow with imageTarget 1 and
                    // the portrait directory. On another user's profile, the tap opens the profile
                    // settings page through showFollowButton.
                    if (enabled) {
                        UmengEventTracker.PersonalInfoEvents.clickHeadPortrait();
                        File dir = new File(StoragePaths.PORTRAIT_DIR);
                        if (!dir.exists())
                            dir.mkdirs();
                        photoPath = StoragePaths.PORTRAIT_DIR + FileUtils.generateFileName();
                        imageTarget = 1;
                        SetCoverWindow picker = new SetCoverWindow(getActivity(),
                            this, photoPath,
                            R.string.modify_avator);
                        picker.show(v);
                    } else {
                        showFollowButton();
                    }
                }
                break;
            }
            case R.id.level_click_area:
            case R.id.tv_name:
            case R.id.tv_user_wealth:
            case R.id.tv_user_level: {
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                // The medal page opens only for the signed-in user's own id and only once a medal
                // URL has arrived; otherwise the tap goes to showFollowButton. userId is
                // dereferenced here, so it must already be set.
                if (!TextUtils.isEmpty(medalUrl) && userId.equals(LoginHelper.getUserId(XApplication.getContext()))) {
                    UmengEventTracker.PersonalInfoEvents.clickLevel();
                    Intent it = new Intent();
                    it.putExtra("url", medalUrl);
                    it.setClass(getActivity(), MedalInfoWebViewActivity.class);
                    getActivity().startActivity(it);
                } else {
                    showFollowButton();
                }
                break;
            }
            case R.id.tv_follow_num: {
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                // showFollowed rejects an empty or "-1" userId, so these lists are not opened
                // before an id is known.
                if (!showFollowed())
                    break;
                if (user != null) {
                    if (enabled) {
                        UmengEventTracker.PersonalInfoEvents.clickFollow();
                    } else {
                        UmengEventTracker.OtherInfoEvents.clickFollow();
                    }
                    Intent it = new Intent(getActivity(),
                        FansAndFollowersActivity.class);
                    it.putExtra("nickName", user.getDisplayName());
                    it.putExtra("userId", userId);
                    // The follow count sends type 1 along with the total follower count, while the
                    // fans count below sends type 0 with no total.
                    it.putExtra("type", 1);
                    it.putExtra("total_follower_count", user
                        .getFollowers());
                    LogUtil.debug("TOTAL_FOLLOWER_COUNT=" + user.getFollowers());
                    getActivity().startActivity(it);
                }

                break;
            }
            case R.id.tv_fans_num: {
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                if (!showFollowed())
                    break;
                if (user != null) {
                    if (enabled) {
                        UmengEventTracker.PersonalInfoEvents.clickFans();
                    } else {
                        UmengEventTracker.OtherInfoEvents.clickFans();
                    }
                    Intent it = new Intent(getActivity(),
                        FansAndFollowersActivity.class);
                    it.putExtra("nickName", user.getDisplayName());
                    it.putExtra("userId", userId);
                    it.putExtra("type", 0);
                    getActivity().startActivity(it);
                }
                break;
            }
            case R.id.tv_post_and_favor_num: {
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                if (!showFollowed())
                    break;
                if (user != null) {
                    Intent it = new Intent(getActivity(),
                        FavorAndStoreActivity.class);
                    it.putExtra("userId", userId);
                    it.putExtra("nickName", user.getDisplayName());
                    // The owner opens the stores list with type 8 and the store count; others open
                    // favorites with type 9.
                    if (enabled) {
                        Statistics.myProfile.onStoreClick();
                        it.putExtra("type", 8);
                        it.putExtra("store_num", user.getStores());
                    } else {
                        Statistics.userProfile.onFavorClick();
                        it.putExtra("type", 9);
                    }
                    getActivity().startActivity(it);
                }
                break;
            }
            case R.id.iv_more:
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                // The more menu is shown only on another user's profile.
                if (user != null && !enabled) {
                    new ProfileMenu(getActivity(), user).show(v);
                }
                break;
            case R.id.iv_profile_setting: {
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                if (enabled) {
                    UmengEventTracker.PersonalInfoEvents.clickSetting();
                    Intent it = new Intent();
                    it.setClass(getActivity(), SettingActivity.class);
                    getActivity().startActivity(it);
                }
                break;
            }
            case R.id.iv_share_profile: {
                UmengEventTracker.ForwardEvents.userForward();
                if (LoginHelper.isNotLoggedIn(XApplication.getContext())) {
                    CommonUtils.startLogin(getActivity());
                    break;
                }
                if (!showFollowed())
                    break;
                if (user != null) {
                    ForwardInfo info = new ForwardInfo();
                    if (enabled) {
                        info.setTitle(XApplication.getXResource().getString(
                            R.string.profile_share_title,
                            user.getDisplayName()));
                    } else {
                        info.setTitle(XApplication.getXResource().getString(
                            R.string.ta_profile_share_title,
                            user.getDisplayName()));
                    }
                    // The avatar field is preferred, with the avatar URL as a fallback when it is
                    // empty.
                    info.setImageUrl(
                        TextUtils.isEmpty(user.getAvatar()) ? user
                            .getAvatarUrl() : user.getAvatar());
                    info.setTag(user.getTag());
                    // The own profile shares its signature. Another user's share text formats
                    // picture and fan counts, each clamped at zero first.
                    if (enabled) {
                        info.setDescription(user.getSign());
                    } else {
                        info.setDescription(XApplication.getXResource().getString(
                            R.string.ta_profile_share_desc,
                            CommonUtils.formatCount(Math.max(user.getPictures(), 0)),
                            CommonUtils.formatCount(Math.max(user.getFans(), 0))));
                    }

                    new ShareDialog(getActivity(), info).show(v);
                }
                break;
            }
            case R.id.ll_private_chat:
                final String fromNickname = LoginHelper.getToken(XApplication.getContext());
                final String currentUserId = LoginHelper.getUserId(XApplication.getContext());
                // Both ids are joined with a comma, signed-in user first, for the permission
                // request; this reads user without a null check.
                String Ids = currentUserId + "," + user.getUserId();

                new ChatPermissionRequest(fromNickname, Ids, new RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        HashMap<String, String> map = (HashMap<String, String>) data;

                        // Any result that is not exactly two entries, a null one included, still
                        // opens the chat. Only a full status map can block it, and a failed
                        // request in onFail also opens the chat.
                        if (map == null || map.size() != 2) {
                            Activity activity = getActivity();
                            // The activity is checked because the callback can arrive after the
                            // fragment has detached or while the activity is finishing.
                            if (activity != null && !activity.isFinishing()) {
                                Intent newIntent = new Intent(activity, WorkingMessageListActivity.class);
                                newIntent.putExtra("talker", user);
                                activity.startActivity(newIntent);
                            }
                        } else {
                            String curStatus = map.get(LoginHelper.getUserId(XApplication.getContext()));
                            String tagetUerStatus = map.get(user.getUserId());
                            // The signed-in user's own "2012" status is checked first and only
                            // shows a toast. After that, a target status of "2011" or "2012" is
                            // stored as the user's source and the chat button is redrawn before
                            // the toast. Any other combination opens the chat.
                            if ("2012".equals(curStatus)) {
                                ToastUtil.show(R.string.silent_account_hint);
                            } else if ("2011".equals(tagetUerStatus)) {
                                user.setSource("2011");
                                updatePrivateChatButton();
                                ToastUtil.show(R.string.block_account_disable_chat);
                            } else if ("2012".equals(tagetUerStatus)) {
                                user.setSource("2012");
                                updatePrivateChatButton();
                                ToastUtil.show(R.string.silent_account_disable_chat);
                            } else {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    Intent newIntent = new Intent(activity, WorkingMessageListActivity.class);
                                    newIntent.putExtra("talker", user);
                                    activity.startActivity(newIntent);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFail(RequestError error) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            Intent newIntent = new Intent(activity, WorkingMessageListActivity.class);
                            newIntent.putExtra("talker", user);
                            activity.startActivity(newIntent);
                        }
                    }
                }).execute();
                break;

            default: {
                break;
            }
        }
    }

    /**
     * Marks the profile as loaded and passes the given user to ProfileLoader.saveUser. The
     * parameter hides the field of the same name.
     */
    private void bindUser(User user) {
        userLoaded = true;
        this.profileLoader.saveUser(user);
    }

    /**
     * Dismisses and forgets the upload progress dialog; it does nothing when no dialog is showing.
     */
    void showFollowProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * jump to profileset page
     */
    private void showFollowButton() {
        // Needs both an id and an earlier bind, because it reads the user's display name below.
        if (userId == null || !userLoaded) {
            return;
        }
        Statistics.userProfile.onProfileInfoClick();
        Intent it = new Intent();


        it.setClass(getActivity(), ProfileSettingActivity.class);
        it.putExtra("userId", userId);
        // isMe is recomputed by comparing ids rather than read from enabled.
        it.putExtra("isMe",
            userId.equals(LoginHelper.getUserId(XApplication.getContext())));
        it.putExtra("nickName", user.getDisplayName());
        getActivity().startActivity(it);

    }

    private boolean showFollowed() {
        // An id of "-1" counts as missing, just like a null or empty one.
        return !TextUtils.isEmpty(userId) && !"-1".equals(userId);
    }

    /**
     * Binds the loaded user to the header: cover, names, level, avatar, signature and counts. It
     * then loads the pager, the follow state and the chat button. It also resets userId and
     * enabled from the user, which turns a nickname-based profile into an id-based one for later
     * requests.
     */
    void showMutualFollowed() {
        if (user == null) {
            return;
        }
        AppLog.info("ProfileFragment", "initUserInfoViews");
        bindUser(user);
        userId = user.getUserId();//for nickname means
        enabled = LoginHelper.getUserId(XApplication
            .getContext()).equals(user.getUserId());

        ImageLoaderHolder.getLoader().displayImage(user.getAddress(), coverView,
            CommonUtils.getCoverOptions(), null);

        titleNameText.setText(user.getDisplayName());

        nameText.setText(user.getDisplayName());

        avatarView.setLevel(user.getLevel());
        ImageLoaderHolder.getLoader()
            .displayImage(
                user.getAvatarUrl(),
                avatarView,
                CommonUtils.getAvatarOptions());
        // The signature falls back first to the title, then to a default text that differs between
        // the own profile and another user's.
        String sign = !TextUtils.isEmpty(user.getSign()) ? user.getSign()
            : !TextUtils.isEmpty(user.getTitle()) ? user
            .getTitle()
            : (enabled ? getResources().getString(
            R.string.default_my_sign) : getResources()
            .getString(R.string.default_ta_sign));
        signText.setText(sign);

        // Negative counts are shown as zero before formatting.
        followNumText.setText(CommonUtils
            .formatCount(Math.max(user.getFollowers(), 0))
            + " "
            + XApplication.getXResource().getString(
            R.string.follow));
        fansNumText.setText(CommonUtils.formatCount(Math.max(user.getFans(), 0))
            + " "
            + XApplication.getXResource().getString(R.string.fans));
        // The third counter shows stores on the own profile and likes on others. The more icon is
        // hidden only on the own profile.
        if (enabled) {
            postFavorNumText.setText(CommonUtils.formatCount(Math.max(user
                .getStores(), 0))
                + " "
                + XApplication.getXResource().getString(
                R.string.store));
            moreIcon.setVisibility(View.GONE);
        } else {
            postFavorNumText.setText(CommonUtils.formatCount(Math.max(user
                .getLikes(), 0))
                + " "
                + XApplication.getXResource().getString(
                R.string.favorite));
            moreIcon.setVisibility(View.VISIBLE);
        }

        // The pager reloads only when refreshing is false. onMessage sets it before calling
        // requestUserInfo, so those reloads skip the pager.
        if (!refreshing) {
            pagerAdapter.load(userId);
            refreshing = false;
        }


        loadFollowState();

        updatePrivateChatButton();

        // The empty-posts stub applies only to the profile hosted in FragmentTabsActivity. A
        // picture count of zero or less shows the stub and the tip, and the tip is looked up again
        // each time.
        if (getActivity() != null && getActivity() instanceof FragmentTabsActivity) {
            AppLog.info("ProfileFragment", "stub...");
            if (user.getPictures() <= 0) {
                AppLog.info("ProfileFragment", "stub...<=0");
                emptyStub.setVisibility(View.VISIBLE);

                // Saved in the field so a later bind with pictures can hide the tip again.
                emptyPostTip = (TextView)rootView.findViewById(R.id.login_user_empty_post_tip);
                if (emptyPostTip != null) {
                    emptyPostTip.setVisibility(View.VISIBLE);
                }

            } else {
                AppLog.info("ProfileFragment", "stub...>0");
                if (emptyPostTip != null) {
                    emptyPostTip.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The chat button is shown only on another user's profile. Its icon and text follow the user's
     * source status, which the chat permission result can change.
     */
    void updatePrivateChatButton() {
        if (!enabled) {
            privateChatLayout.setVisibility(View.VISIBLE);
            if (user.isFrom2011()) {
                chatIcon.setImageResource(R.drawable.chat_disable_icon);
                chatText.setText(R.string.account_set_block);
            } else if (user.isFrom2012()) {
                chatIcon.setImageResource(R.drawable.chat_disable_icon);
                chatText.setText(R.string.account_set_silent);
            } else {
                chatIcon.setImageResource(R.drawable.profile_private_chat);
                chatText.setText(R.string.private_chat);
            }
        }

    }

    /**
     * The owner gets settings and share; others get back and share.
     */
    private void updateActionButtons() {
        if (enabled) {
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
     * Loads the profile by id when showFollowed accepts userId, otherwise by nickname. The
     * nickname lookup only supplies the id and then calls this method again to load by id. The
     * first argument passed to CircleService is the login token.
     */
    void requestUserInfo() {
        final String loginId = LoginHelper.getToken(XApplication.getContext());
        if (showFollowed()) {
            AppLog.debug("asmith", "getUserInfo xxx");
            CircleService.INSTANCE.getUserById(loginId, userId,
                "requestUserInfo", new AsyncLoadTask() {
                    @Override
                    protected Object doInBackground(String retString) {
                        UserInfoResponse response = new UserInfoResponse();
                        response.parse(retString);
                        // Parsing returns the response's result object, which the callback below
                        // casts to User.
                        return response.getResult();
                    }

                    @Override
                    protected void onPostExecute(Object response, String id) {
                        // Results that arrive after the fragment has detached are ignored, since
                        // the views and activity are gone.
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        User data = (User)response;
                        if (data != null) {
                            AppLog.info("Get by UserId:\n" + data.toString());
                            user = data;
                            // The pager adapter and tab strip get the fresh user before the header
                            // is rebound.
                            pagerAdapter.setUser(user);
                            tabStrip.update();
                            if (fromSysNotification && user.getDisplayName() != null) {
                                Statistics.notification.onProfileOpened(user.getDisplayName());
                            }
                        } else {
                            ToastUtil.show(R.string.network_error);
                        }
                        // showMutualFollowed runs even when the data is null and returns early if
                        // no user was ever loaded. It can change enabled, so the action buttons
                        // are updated after it.
                        showMutualFollowed();
                        updateActionButtons();
                    }

                    @Override
                    protected void onError() {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        ToastUtil.show(R.string.network_error);
                        // Clears refreshing so the next successful bind reloads the pager again.
                        refreshing = false;
                    }
                });
            // Medal info is requested alongside the user, and the answer arrives through
            // profileLevelListener.
            MedalInfoManager.getInstance().requestMedalInfo(userId);
        } else if (!TextUtils.isEmpty(nickNameArg)) {
            CircleService.INSTANCE.getUserByNickName(loginId,
                nickNameArg, "requestUserInfoByNickName", new AsyncLoadTask() {
                    @Override
                    protected Object doInBackground(String retString) {
                        AppLog.verbose("upload", "---------->data:" + retString);
                        UserByNicknameResponse response = new UserByNicknameResponse();
                        response.parse(retString);
                        return response.getResult();
                    }

                    @Override
                    protected void onPostExecute(Object response, String id) {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        ParsedResult result = (ParsedResult)response;
                        // The nickname response wraps the User in a ParsedResult, unlike the id
                        // response.
                        User data = result != null ? (User)result.getData() : null;
                        if (data != null) {
                            // The lookup only resolves the id. The repeated call takes the id
                            // branch once showFollowed accepts the new userId.
                            userId = data.getUserId();
                            requestUserInfo();
                        } else {
                            ToastUtil.show(R.string.network_error);
                        }
                    }

                    @Override
                    protected void onError() {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        ToastUtil.show(R.string.network_error);
                    }
                });
        }


    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observer, medal listener and subscription are registered once the view exists, and
        // onDestroyView undoes all three.
        UserDao.registerUserObserver(getActivity(), userInfoObserver);
        MedalInfoManager.getInstance().addListener(profileLevelListener);
        updateActionButtons();
        // Initial load; the pull-to-refresh listener below repeats it.
        requestUserInfo();
        loadFollowState();
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                requestUserInfo();
            }
        });

        // This fragment receives the reported actions in onMessage through this subscription.
        dialogHelper = new MessageSubscription(111);
        ActionReporter.INSTANCE.register(dialogHelper);
        dialogHelper.setListener(this);
    }

    @Override
    public void onDestroyView() {
        // The observer is unregistered through the application context's content resolver.
        if (userInfoObserver != null) {
            XApplication.getContext().getContentResolver()
                .unregisterContentObserver(userInfoObserver);
        }
        MedalInfoManager.getInstance().removeListener(profileLevelListener);
        ActionReporter.INSTANCE.unregister(dialogHelper);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels outstanding requests by tag, including both tags used in requestUserInfo.
        CircleService.INSTANCE.cancel("requestUserInfo");
        CircleService.INSTANCE.cancel("requestUserInfoByNickName");
        CircleService.INSTANCE.cancel("REFRESH_GRID_FEED");
        CircleService.INSTANCE.cancel("LOAD_MORE_GRID_FEED");
        CircleService.INSTANCE.cancel("request_timeline_feed_new");
        CircleService.INSTANCE.cancel("request_timeline_feed_loadmore");
        CircleService.INSTANCE.cancel("requestFollowState");
        CircleService.INSTANCE.cancel("requestUserFollowed");
        CircleService.INSTANCE.cancel("requestUserUnFollowed");
        if (profileReceiver != null) {
            getActivity().unregisterReceiver(profileReceiver);
        }
        if (enabled) {
            FeedDispatcher.INSTANCE.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results go on. Requests 64 and 65 both start a crop and remember its
        // output path, and 66 uploads that output.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // photo written to photoPath
            case 64:
                if (TextUtils.isEmpty(photoPath)) {
                    break;
                }
                CropIntents.scanFile(getActivity(), photoPath);
                cropOutputPath = cropImage(photoPath);
                break;
            // photo chosen from an existing image
            case 65:
                // This local variable hides the field, so the camera path in the field stays as it
                // was.
                String photoPath = data
                    .getStringExtra("selected_backgroud_path");
                if (TextUtils.isEmpty(photoPath)) {
                    break;
                }
                CropIntents.scanFile(getActivity(), photoPath);
                cropOutputPath = cropImage(photoPath);
                break;
            // cropped image ready for upload
            case 66:
                // data must be non-null even though the file to upload comes from cropOutputPath,
                // not from the intent.
                if (data != null) {
                    String outputPath = cropOutputPath;
                    if (!TextUtils.isEmpty(outputPath)) {
                        // The progress text depends on the target. With no target set, no dialog
                        // is shown and no upload is submitted.
                        String tip = "";
                        if (imageTarget == 0) {
                            tip = XApplication.getXResource().getString(
                                R.string.cover_upload);
                        } else if (imageTarget == 1) {
                            tip = XApplication.getXResource().getString(
                                R.string.loading);
                        }
                        if (!TextUtils.isEmpty(tip)) {
                            progressDialog = CommonUtils.showProgressDialog(
                                getActivity(), tip);
                        }
                        if (imageTarget == 0) {
                            UploadRequestFactory.UploadRequest request = new UploadRequestFactory.UploadRequest();
                            request.path = outputPath;
                            request.type = UploadTask.UploadType.PROFILE_COVER_PHOTO;
                            UploadTask task = UploadRequestFactory
                                .create(request);
                            // The task id is stored and the listener set before submit, so the
                            // callbacks for this task can be matched against pendingRequestId.
                            pendingRequestId = task.getId();
                            UploadManager.getInstance().setListener(this);
                            UploadManager.getInstance().submit(task);
                        } else if (imageTarget == 1) {
                            UploadRequestFactory.UploadRequest request = new UploadRequestFactory.UploadRequest();
                            request.path = outputPath;
                            request.type = UploadTask.UploadType.PROFILE_PORTRAIT_PHOTO;
                            UploadTask task = UploadRequestFactory
                                .create(request);
                            pendingRequestId = task.getId();
                            UploadManager.getInstance().setListener(this);
                            UploadManager.getInstance().submit(task);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Starts the crop activity for the source file and returns the output path, or an empty string
     * when external storage is not mounted. The output always goes in the portrait directory,
     * covers included. Cover crops pass the cover view's width and height as measured now. If no
     * activity handles the crop intent, the path is still returned but no request 66 result will
     * arrive.
     */
    private String cropImage(String sourcePath) {
        String outputPath = "";
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(StoragePaths.PORTRAIT_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            outputPath = StoragePaths.PORTRAIT_DIR + FileUtils.generateFileName();
            Intent intent = null;
            if (imageTarget == 0) {
                int viewWidth = coverView.getWidth();
                int viewHeight = coverView.getHeight();
                intent = CropIntents.createCropIntent(new File(sourcePath),
                    new File(outputPath), 1080, 600,
                    viewWidth, viewHeight);
            } else if (imageTarget == 1) {
                // Avatar crops use fixed values: 1 and 1, then 650 for both output sizes.
                int size = 650;
                intent = CropIntents.createCropIntent(new File(sourcePath),
                    new File(outputPath), 1, 1, size, size);
            }
            if (intent != null) {
                try {
                    startActivityForResult(intent, 66);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return outputPath;
    }


    @Override
    public boolean isSelf() {
        return enabled;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void onError(String requestId, String code) {
        // Upload callbacks match on pendingRequestId, so requestId must be non-null. Each final
        // callback calls finish on the manager before posting to the handler.
        if (requestId.equals(pendingRequestId)) {
            UploadManager.getInstance().finish();
            String tip = XApplication.getXResource().getString(
                R.string.auth_error);
            // Code "2012" replaces the generic auth error text with the silent-account hint.
            if ("2012".equals(code)) {
                tip = XApplication.getXResource().getString(R.string.silent_account_hint);
            }
            sendMessageToHandler(tip);
        }
    }

    @Override
    public void onFailure(String requestId, String message) {
        // The upload's own failure message is shown as it is.
        if (requestId.equals(pendingRequestId)) {
            UploadManager.getInstance().finish();
            sendMessageToHandler(message);
        }
    }

    @Override
    public void onCancel(String requestId) {
        if (requestId.equals(pendingRequestId)) {
            UploadManager.getInstance().finish();
            String tip = XApplication.getXResource().getString(
                R.string.confirm_error);
            sendMessageToHandler(tip);
        }
    }

    @Override
    public void onProgress(String requestId, Object progress) {
    }

    /**
     * Passes the raw response to messageHandler as what 21; the cast to the right result type
     * happens there, based on imageTarget.
     */
    @Override
    public void onSuccess(String requestId, Object response) {
        if (requestId.equals(pendingRequestId)) {
            UploadManager.getInstance().finish();
            Message message = messageHandler.obtainMessage();
            message.what = 21;
            message.obj = response;
            message.sendToTarget();
        }
    }

    /**
     * Posts a what 20 message so the toast and the dialog dismissal run on the handler's looper.
     */
    private void sendMessageToHandler(String obj) {
        Message message = messageHandler.obtainMessage();
        message.what = 20;
        message.obj = obj;
        message.sendToTarget();
    }

    /**
     * When needsRefresh is set, the pager is cleared, the layout scrolls to the top and
     * pull-to-refresh is triggered, whose listener calls requestUserInfo.
     */
    @Override
    public void refreshFragment() {
        super.refreshFragment();
        LogUtil.info("ProfileFragment", "refreshFragment");
        if (needsRefresh) {
            pagerAdapter.reset();
            scrollLayout.scrollTo(0, 0);
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onUserChanged(String fromId, String currentId) {
        // Returns early when the two ids are equal or the activity is gone. Otherwise it reloads
        // with the current userId; the two ids are only compared.
        if (fromId.equals(currentId)) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        requestUserInfo();
        pagerAdapter.load(userId);
    }

    /**
     * Handles reported actions, where the first argument is an id compared with userId. Codes 2
     * and 1 clear or set liked, and 4 and 8 set or clear favored. Code 1 also reloads on a match,
     * or for any id on the own profile. Each reload sets refreshing first, so showMutualFollowed
     * skips the pager.
     */
    @Override
    public void onMessage(int message, Object... args) {
        if (message == 2) {
            String feedId = (String)args[0];
            if (feedId != null && feedId.equals(userId)) {
                user.setLiked(false);
            }
        } else if (message == 1) {
            String feedId = (String)args[0];
            if (feedId != null && feedId.equals(userId)) {
                user.setLiked(true);
                refreshing = true;
                requestUserInfo();
            } else {
                if (enabled) {
                    refreshing = true;
                    requestUserInfo();
                }
            }
        } else if (message == 4) {
            String feedId = (String)args[0];
            if (feedId != null && feedId.equals(userId)) {
                user.setFavored(true);
            }
        } else if (message == 8) {
            String feedId = (String)args[0];
            if (feedId != null && feedId.equals(userId)) {
                user.setFavored(false);
            }
        } else if (message == 32) {
            String deletedId = (String)args[0];

            // && binds tighter than ||, so this reloads when the id matches or the profile is the
            // owner's; for example, on the own profile any deleted id triggers a reload.
            if (deletedId != null && deletedId.equals(userId) || enabled) {
                refreshing = true;
                requestUserInfo();
            }

        } else if (message == 64) {
            String feedId = (String)args[0];
            if ((feedId != null && feedId.equals(userId)) || enabled) {
                refreshing = true;
                requestUserInfo();
            }
        }

    }
}
