/*
 * Drives a profile screen: it works out which user to show from the screen arguments, fetches that
 * user through SocialRepository and pushes the result to the attached view. For the signed-in
 * user's own profile it also runs the pick, crop and upload flow for the cover photo and the
 * avatar. The identity arrives either as a user id or as a nickname, and a nickname is first
 * resolved to an id, after which loadProfile calls itself to fetch the user. onReset registers a
 * broadcast receiver, a content observer on user rows and a NeoObserver, plus a FeedManager
 * observer for the own profile; onUpdate undoes them and cancels pending requests and the current
 * upload, so onReset must run first. A photo change goes pickCover or pickAvatar, then
 * onImageCropped, then uploadImage, with photoType and the two path fields carrying state between
 * those steps.
 */
package cn.dradaria.neoshare.profile.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.data.FeedDataObserver;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.observe.NeoObserver;
import cn.dradaria.neoshare.observe.NeoObserverCallback;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.presentation.BasePresenter;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.upload.HeadShotInfo;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.ProfileCoverInfo;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import java.io.File;

/**
 * Acts as presenter, feed observer, NeoObserver callback and upload listener at once, so the same
 * instance is registered with several shared managers and must be removed from each in onUpdate.
 */
public class ProfilePresenter extends BasePresenter<AvatarEditContract.AvatarEditView> implements
        FeedDataObserver, NeoObserverCallback, AvatarEditContract.AvatarEditPresenter,
        UploadListener {
    private Context context;
    private String userId;
    private int identityType;
    private boolean fromNotification = false;
    private BroadcastReceiver profileReceiver;
    private User user;
    private boolean isSelf = false;
    private String identityValue;
    private SocialRepository userRepository;
    private CancelableRegistry requestManager;
    /**
     * Target file chosen by pickCover or pickAvatar; onImageCropped falls back to it when given an
     * empty path.
     */
    private String pendingImagePath;
    /**
     * Output file of the crop step; uploadImage does nothing while this is empty.
     */
    private String croppedImagePath;
    // 0: cover photo, 1: avatar
    private int photoType = -1;
    /**
     * Uuid of the upload submitted last; the upload manager is a shared singleton, so callbacks
     * carrying any other uuid are ignored.
     */
    private String uploadTag;
    private OtherPhotoSenderInfo photoSender;
    protected NeoObserver neoObserver;

    /**
     * The repository and request registry belong to this presenter, so cancelAll in onUpdate only
     * cancels requests started here.
     */
    public ProfilePresenter(Context context) {
        this.context = context;
        userRepository = new SocialRepository();
        requestManager = new CancelableRegistry();
    }

    /**
     * Must run before onReset and loadProfile, because isSelf, which decides what gets registered,
     * is set here.
     */
    public void readArguments(Bundle bundle) {
        identityType = bundle.getInt("profile_identity_type");
        fromNotification = bundle.getBoolean("from_sys_notification");
        parseIdentity(bundle);
    }

    /**
     * Type 0 means the value is a user id and type 1 means it is a nickname compared with the
     * stored one; any other type leaves both userId and identityValue null, so hasUserId is false.
     */
    private void parseIdentity(Bundle bundle) {
        if (identityType == 0) {
            userId = bundle.getString("profile_identity_value");
            isSelf = AccountPrefs.getAppUid(context).equals(userId);
        } else if (identityType == 1) {
            identityValue = bundle.getString("profile_identity_value");
            isSelf = TextUtils.equals(AccountPrefs.getNickName(context), identityValue);
        }
    }

    /**
     * Skipped until a usable id is known; the nickname path calls it again once the id is
     * resolved.
     */
    private void reportProfileView() {
        if (hasUserId()) {
            if (isSelf) {
                ReYunTracker.trackMineProfileView(XApplication.getContext(), userId);
            } else {
                ReYunTracker.trackOthersProfileView(XApplication.getContext(), userId);
            }
        }
    }

    @Override
    public void onReset() {
        // Registration here has no guard against a second call, so onReset and onUpdate are
        // expected to alternate.
        registerReceiver();
        UserDao.registerUserObserver(context, userObserver);
        registerNeoObserver();
        if (isSelf) {
            FeedManager.INSTANCE.registerDataObserver(this);
        }
        reportProfileView();
    }

    private void registerReceiver() {
        // The receiver object is built once and reused, but it is registered again on each call.
        if (profileReceiver == null) {
            profileReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    // INFO reloads with isCache true and INFO_ALL with false; all four actions are
                    // ignored unless this is the own profile with a known id.
                    if ("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO".equals(action)) {
                        if (hasUserId() && isSelf) {
                            loadProfile(true);
                        }
                    } else if ("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO_ALL".equals(action)) {
                        if (hasUserId() && isSelf) {
                            loadProfile(false);
                        }
                    } else if ("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD".equals(action)) {
                        if (hasUserId() && isSelf) {
                            if (isViewAttached()) {
                                getView().showToast(
                                        AccountPrefs.getUserImage(
                                                ProfilePresenter.this.context));
                            }
                        }
                    } else if("PHOTO_CHANGE".equals(action)){
                        // Only the photo_delete subtype is handled: the profile is reloaded and
                        // the deleted feed id is handed to showFailure.
                        String type=intent.getStringExtra("type");
                        if("photo_delete".equals(type)){
                            if(isViewAttached()){
                                String photoId=intent.getStringExtra("feed_id");
                                loadProfile(true);
                                getView().showFailure(photoId);
                            }
                        }
                    }
                }
            };
        }
        final IntentFilter filter = new IntentFilter();
        // For another user's profile the filter has no actions, so the receiver is registered but
        // never called.
        if (isSelf) {
            filter.addAction("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO");
            filter.addAction("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO_ALL");
            filter.addAction("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD");
            filter.addAction("PHOTO_CHANGE");
        }
        context.registerReceiver(profileReceiver, filter);
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the presenter, so onChange
     * runs there; the change uri must carry a userId query parameter to match.
     */
    private ContentObserver userObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String uid = uri.getQueryParameter("userId");
            if (!TextUtils.isEmpty(userId)) {
                if (userId.equals(uid)) {
                    loadProfile(true);
                }
            }
        }
    };

    /**
     * With a usable id the user is fetched directly; otherwise the nickname is first turned into
     * an id and the method calls itself with isCache false. isCache does not change the request
     * and is only forwarded to showUserInfo.
     */
    public void loadProfile(final boolean isCache) {
        fixLoginUserId();
        if (hasUserId()) {
            // Results are dropped when no view is attached, and a null user or a failure both
            // leave the view in its loading state.
            CancelableRequest request = userRepository
                    .login(AccountPrefs.getAppTokenId(context), userId, new DataCallback<User>() {


                        @Override
                        public void onSuccess3(User data) {
                            onUserFetched(data);
                        }

                        public void onUserFetched(User userBean) {
                            if (isViewAttached()) {
                                if (userBean != null) {
                                    user = userBean;
                                    saveUser(userBean);
                                    getView().showUserInfo(userBean, isCache);
                                    // The notification click is tracked once: the flag is cleared
                                    // after the first result that has a display name.
                                    if (fromNotification
                                            && !TextUtils.isEmpty(userBean.getDisplayName())) {

                                        fromNotification = false;
                                        UmengEventTracker.SystemMessageEvents.userClick(
                                                userBean.getDisplayName());
                                    }
                                } else {
                                    getView().showLoading();
                                }
                            }
                        }


                        @Override
                        public void onFailure(Exception e) {
                            if (isViewAttached()) {
                                getView().showLoading();
                            }
                            NeoLog.info("fxltag", "getuser error: " + e.getMessage());
                        }
                    });

            requestManager.register(request);
        } else {

            // identityValue is sent here and the callback yields a user id string.
            CancelableRequest request = userRepository.requestPhoneCode(AccountPrefs.getAppTokenId(context), identityValue, new DataCallback<String>() {
                @Override
                public void onSuccess3(String data) {
                    onUserIdFetched(data);
                }

                public void onUserIdFetched(String userId) {
                    // isSelf is recomputed from the resolved id, since the nickname comparison in
                    // parseIdentity may differ from it.
                    ProfilePresenter.this.userId = userId;

                    isSelf = AccountPrefs.getAppUid(
                            context)
                            .equals(userId);
                    reportProfileView();
                    if (isViewAttached()) {
                        // An empty or "-1" result ends the flow with hideLoading, which keeps the
                        // method from calling itself forever.
                        if (hasUserId()) {
                            loadProfile(false);
                        } else {
                            getView().hideLoading();
                        }
                    }

                }

                @Override
                public void onFailure(Exception e) {
                    if (isViewAttached()) {
                        getView().showLoading();
                    }
                }
            });

            requestManager.register(request);
        }
    }

    public void registerNeoObserver() {
        // Each call creates a new observer. unregisterNeoObserver removes only the most recent
        // one.
        neoObserver = new NeoObserver(NeoObserverManager.ADD_BLACKLIST_TYPE
                | NeoObserverManager.REMOVE_BLACKLIST_TYPE | NeoObserverManager.ADD_SPECIAL_FOLLOW
                | NeoObserverManager.CANCEL_SPECIAL_FOLLOW | NeoObserverManager.SET_FOLLOW
                | NeoObserverManager.CANCEL_FOLLOW);
        NeoObserverManager.INSTANCE.addNeoObserver(neoObserver);
        neoObserver.setListener(this);
    }

    /**
     * Throws if registerNeoObserver has not run, because neoObserver is still null then.
     */
    public void unregisterNeoObserver() {
        neoObserver.setListener(null);
        NeoObserverManager.INSTANCE.removeNeoObserver(neoObserver);
    }

    public boolean isSelf() {
        return isSelf;
    }

    public User getUser() {
        return user;
    }


    /**
     * The fetched user is passed to the repository on every load, and it is also written to
     * AccountPrefs only for the own profile.
     */
    private void saveUser(User userBean) {
        userRepository.deleteUser(userBean);
        if (isSelf) {
            AccountPrefs.saveUser(context, userBean);
        }
    }

    /**
     * Needs the own profile, a known id and a loaded user; the last is required because
     * onConfirmSuccess writes the new url into user.
     */
    public void pickCover() {
        if (isSelf() && hasUserId() && user != null) {
            ensureDirectory(Constant.coverPath);
            pendingImagePath = Constant.coverPath + BitmapUtil.generateFileName();
            photoType = 0;
            getView().showToastWithCode(pendingImagePath, R.string.set_cover);
        }

    }

    public void pickAvatar() {
        if (isSelf() && hasUserId() && user != null) {
            ensureDirectory(Constant.headerPath);
            pendingImagePath = Constant.headerPath + BitmapUtil.generateFileName();
            photoType = 1;
            getView().showToastWithCode(pendingImagePath, R.string.modify_avator);
        }
    }

    /**
     * The result of mkdirs is not checked, so a directory that cannot be created shows up only
     * later, when the file is written.
     */
    private void ensureDirectory(String path2) {
        File tempFile = new File(path2);
        if (!tempFile.exists() || !tempFile.isDirectory()) {
            tempFile.mkdirs();
        }
    }

    /**
     * "-1" counts as no id, like null or empty.
     */
    public boolean hasUserId() {
        return !TextUtils.isEmpty(userId) && !"-1".equals(userId);
    }

    /**
     * Despite its name this starts the crop step: it takes the picked image, chooses a new crop
     * output path and asks the view to launch the crop intent.
     */
    public void onImageCropped(String imagePath) {

        if (TextUtils.isEmpty(imagePath)) {
            imagePath = pendingImagePath;
        }

        FileUtil.scanFile(context, imagePath);
        // Without mounted external storage nothing happens, croppedImagePath keeps its old value
        // and a later uploadImage reuses it.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        /* 有SD卡的情况下进行截图 */
        {
            ensureDirectory(Constant.cropPath);
            //截图后新生成的文件路径
            croppedImagePath = Constant.cropPath + BitmapUtil.generateFileName();
            String path2 = croppedImagePath;
            //截图的文件
            File photoFile = new File(imagePath);
            //截图后生成的文件
            File dstFile = new File(path2);
            Intent intentCrop = null;
            // The cover call passes 1080 and 600 for both pairs of size arguments; the avatar call
            // passes 1 and 1, then 650 and 650. With photoType still -1 no intent is built and
            // nothing is launched.
            if (photoType == 0) {
                intentCrop = FileUtil.buildCropIntent(photoFile, dstFile,
                        1080,
                        600,
                        1080,
                        600);
            } else if (photoType == 1) {
                intentCrop = FileUtil.buildCropIntent(photoFile, dstFile, 1, 1, 650, 650);
            }
            if (intentCrop != null && isViewAttached()) {
                getView().launchIntent(intentCrop);
            }
        }
    }

    /**
     * Shows a progress dialog whose text depends on photoType, then submits the cropped file as a
     * cover or portrait upload.
     */
    public void uploadImage() {
        if (!isViewAttached()) {
            return;
        }
        if (TextUtils.isEmpty(croppedImagePath)) {
            return;
        }
        String dialogMsg = "";
        if (photoType == 0) {
            dialogMsg = XApplication.getXResource().getString(R.string.cover_upload);
        } else if (photoType == 1) {
            dialogMsg = XApplication.getXResource().getString(R.string.loading);
        }
        getView().showDialog(dialogMsg);

        SenderInfoFactory.SenderInfoBuilder builder = null;
        if (photoType == 0) {
            builder = new SenderInfoFactory.SenderInfoBuilder().setPath(croppedImagePath).setType(OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_COVER_PHOTO);
        } else if (photoType == 1) {
            builder = new SenderInfoFactory.SenderInfoBuilder().setPath(croppedImagePath).setType(OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO);

        }
        if (builder != null) {
            // Only one upload is kept: starting a new one cancels the previous sender before
            // uploadTag is replaced.
            if (photoSender != null) {
                photoSender.cancel();
            }
            photoSender = SenderInfoFactory.createSenderInfo(builder);
            uploadTag = photoSender.getUuid();
            // The listener is removed and added again on each submit so this presenter stays
            // registered for the new upload.
            OtherPhotoUploadManager.getInstance().removeListener(this);
            OtherPhotoUploadManager.getInstance().addListener(this);
            OtherPhotoUploadManager.getInstance().submit(photoSender);
        }
    }

    /**
     * Undoes what onReset and uploadImage set up and cancels every request still registered in
     * requestManager.
     */
    @Override
    public void onUpdate() {
        context.getContentResolver().unregisterContentObserver(userObserver);
        OtherPhotoUploadManager.getInstance().removeListener(this);
        if (profileReceiver != null) {
            context.unregisterReceiver(profileReceiver);
        }
        if (isSelf) {
            FeedManager.INSTANCE.unregisterDataObserver(this);
        }
        if (photoSender != null) {
            photoSender.cancel();
        }
        OtherPhotoUploadManager.getInstance().removeListener(this);
        unregisterNeoObserver();
        requestManager.cancelAll();
    }

    /**
     * This and the two failure callbacks below all hand the error text to the view, but only for
     * the current upload.
     */
    @Override
    public void onAuthFailed(String uuid, String error) {
        if (uuid.equals(uploadTag)) {
            if (isViewAttached()) {
                getView().openProfile(error);
            }
        }
    }

    @Override
    public void onUploadFailed(String uuid, String error) {
        if (uuid.equals(uploadTag)) {
            if (isViewAttached()) {
                getView().openProfile(error);
            }
        }
    }

    @Override
    public void onConfirmFailed(String uuid, String error) {
        if (uuid.equals(uploadTag)) {
            if (isViewAttached()) {
                getView().openProfile(error);
            }
        }
    }

    /**
     * photoType is read when the confirmation arrives, not when the upload was submitted, so it
     * must still match the submitted type or the cast fails; for example, a cover upload confirmed
     * after pickAvatar has set it to 1 would be cast to HeadShotInfo.
     */
    @Override
    public void onConfirmSuccess(String uuid, Object object) {
        if (uuid.equals(uploadTag)) {
            String url = "";
            if (photoType == 0) {
                url = ((ProfileCoverInfo) object).getCoverUrl();
                user.setCoverUrl(url);
            } else if (photoType == 1) {
                url = ((HeadShotInfo) object).getOriginalUrl();
                user.setAvatarUrl(url);
            }
            // saveUser already writes to AccountPrefs for the own profile, so the own user is
            // stored there twice.
            saveUser(user);
            if (isSelf) {
                AccountPrefs.saveUser(context, user);
            }
            if (isViewAttached()) {
                getView().showFailureWithCode(url, photoType);
            }
        }
    }

    @Override
    public void onUploadSuccess(String uuid, Object object) {

    }

    /**
     * Registered only for the own profile; a reload happens only when the acting user differs from
     * the subject user.
     */
    @Override
    public void onDataUpdated(String subjectUserID, String modifyUserID) {
        NeoLog.info("profile", "onDataChanged");
        if (!subjectUserID.equals(modifyUserID)) {
            if (isViewAttached()) {
                loadProfile(false);
            }
        }
    }

    /**
     * provider[0] is cast to String, so each event type must send the target user id as its first
     * element.
     */
    @Override
    public void onDataUpdate(int type, Object... provider) {
        if (type == NeoObserverManager.REMOVE_BLACKLIST_TYPE) {
            String userId = (String) provider[0];
            if (user != null && userId != null && userId.equals(this.userId)) {
                user.setInBlackListFlag(false);
            }
        } else if (type == NeoObserverManager.ADD_BLACKLIST_TYPE) {
            // Adding any user to the blacklist reloads the own profile even when that user is not
            // the one shown.
            String userId = (String) provider[0];
            if (user != null && userId != null && userId.equals(this.userId)) {
                user.setInBlackListFlag(true);
                loadProfile(true);
            } else {
                if (isSelf) {
                    loadProfile(true);
                }
            }
        } else if (type == NeoObserverManager.ADD_SPECIAL_FOLLOW) {
            String userId = (String) provider[0];
            if (user != null && userId != null && userId.equals(this.userId)) {
                user.setSpecialFollowFlag(true);
            }
        } else if (type == NeoObserverManager.CANCEL_SPECIAL_FOLLOW) {
            String userId = (String) provider[0];
            if (user != null && userId != null && userId.equals(this.userId)) {
                user.setSpecialFollowFlag(false);
            }
        } else if (type == NeoObserverManager.SET_FOLLOW) {
            String userId = (String) provider[0];
            // && binds tighter than ||, so the reload runs when the ids match or whenever this is
            // the own profile; with isSelf true, an event for id "42" on profile "7" still
            // reloads.
            if (userId != null && userId.equals(this.userId) || isSelf) {
                loadProfile(true);
            }
        } else if (type == NeoObserverManager.CANCEL_FOLLOW) {
            String userId = (String) provider[0];
            if (userId != null && userId.equals(this.userId) || isSelf) {
                loadProfile(true);

            }
        }
    }

    @Override
    public void onDataAdd(int type, Object... provider) {

    }

    @Override
    public void onDataRemove(int type, Object... provider) {

    }

    /**
     * Handles a stored id of "0" for an identity of type 0 shown inside FragmentTabsActivity by
     * reading the uid again from AccountPrefs and treating the profile as the user's own.
     */
    private void fixLoginUserId() {
        if (null != context &&
                identityType == 0 &&
                "0".equalsIgnoreCase(userId) && context instanceof FragmentTabsActivity) {

            NeoLog.error("zs", "Read login user id failed from sharepreference，read again.");
            userId = AccountPrefs.getAppUid(XApplication.getContext());
            isSelf = true;
        }
    }

}
