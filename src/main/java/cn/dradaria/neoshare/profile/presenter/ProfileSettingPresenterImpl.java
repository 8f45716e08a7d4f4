/*
 * Backs the profile-settings screen: loads the user through SocialRepository, turns unparsable sex
 * and birthday values into "0", saves edits and mirrors a saved nickname locally. Avatar changes
 * run openCamera or openGallery, then onActivityResult with code 17 or 18, which launches a square
 * crop under code 1003; the 1003 result submits the cropped file to OtherPhotoUploadManager.
 * Upload callbacks are matched against the current upload's uuid and posted to a Handler that
 * calls the view. onReset must run before loads, saves or callbacks, since it creates the
 * repository, registry and handler; onUpdate cancels them.
 */
package cn.dradaria.neoshare.profile.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.profile.model.CategoryGroup;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.service.db.AddressDao;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.upload.HeadShotInfo;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the profile setting contract
 */
public class ProfileSettingPresenterImpl implements
        ProfileSettingContract.ProfileSettingPresenter,
        UploadListener {

    /**
     * Read from the province_name array resource in the constructor and returned as the same array
     * on each call.
     */
    private String[] provinceNames;
    /**
     * Three labels built in the constructor in fixed order from sex_sec, sex_man and sex_woman.
     */
    private String[] sexNames;

    /**
     * Null until loadUserInfo succeeds; normalizeUser replaces it and onConfirmSuccess writes the
     * new avatar URL into it.
     */
    private User userInfo;
    private String userId;

    /**
     * One list instance returned by every getAreaList call and refilled in place, so callers
     * holding it see later refreshes.
     */
    private List<CategoryGroup> areaList = new ArrayList<>();
    /**
     * A single fixed file for every camera capture, so each new photo overwrites the previous one.
     */
    private final String cameraPhotoPath = new String(Constant.headerPath + "camera_photo.jpg");
    /**
     * Crop output path recorded when the crop is launched and read back when result 1003 arrives.
     */
    private String pendingImagePath;

    private ProfileSettingContract.ProfileSettingView view;

    /**
     * The upload in progress, if any; starting a new upload cancels it, and so does onUpdate.
     */
    private OtherPhotoSenderInfo photoSenderInfo;
    /**
     * Uuid of the latest upload; listener callbacks carrying any other id are ignored.
     */
    private String portraitPhotoId;

    /**
     * Created in onReset with the no-argument Handler constructor, so it uses the looper of the
     * thread that calls onReset.
     */
    private Handler handler;
    private SocialRepository repository;
    private CancelableRegistry requestManager;

    /**
     * Only view, user id and picker labels are set here; repository, registry and handler stay
     * null until onReset.
     */
    public ProfileSettingPresenterImpl(Activity activity,
                                       ProfileSettingContract.ProfileSettingView view,
                                       String userId) {
        this.view = view;
        this.userId = userId;

        Resources resource = activity.getResources();
        this.provinceNames = resource.getStringArray(R.array.province_name);
        this.sexNames = new String[]{
                resource.getString(R.string.sex_sec),
                resource.getString(R.string.sex_man),
                resource.getString(R.string.sex_woman)
        };
    }

    @Override
    public void onReset() {
        // Creates the objects that loads, saves and upload callbacks use, so it must run before
        // loadUserInfo, saveUserInfo or any upload.
        this.requestManager = new CancelableRegistry();
        this.repository = new SocialRepository();
        this.handler = new ProfileSettingHandler();
    }

    @Override
    public void onUpdate() {
        // Dropping queued messages keeps an avatar result or error posted just before this from
        // reaching the view afterwards.
        handler.removeCallbacksAndMessages(null);
        requestManager.cancelAll();
        // Unregistering stops further upload callbacks from reaching this presenter.
        OtherPhotoUploadManager.getInstance().removeListener(this);

        if (null != photoSenderInfo) {
            photoSenderInfo.cancel();
        }
    }

    @Override
    public void saveUserInfo(boolean modifyInfo, final User changedInfo, boolean modifyPortrait) {
        // The changed user and both flags go to the repository as given; success is decided from
        // the reply string below.
        CancelableRequest request = repository.updateUser(changedInfo, modifyInfo, modifyPortrait, new DataCallback() {
            @Override
            public void onSuccess(Object data) {
                onModifyResult((String) data);
            }

            @Override
            public void onFailure(Exception exception) {
                NeoLog.info("ProfileSettingPresenter", "modifyUserInfo onError");
                // A failure passes null as the message, unlike a rejected reply, which passes the
                // reply text.
                view.showSaveError(null);
            }

            private void onModifyResult(String jsonResponse) {
                NeoLog.info("ProfileSettingPresenter", "modifyUserInfo onComplete:" + jsonResponse);

                // Only the exact reply "1" counts as saved; any other text, null included, is
                // passed to showSaveError as the message.
                if ("1".equals(jsonResponse)) {
                    // changedInfo, not the loaded userInfo, supplies the nickname that is stored
                    // locally.
                    onSaveSucceeded(changedInfo);
                } else {
                    view.showSaveError(jsonResponse);
                }
            }
        });
        requestManager.register(request);
    }

    /**
     * After telling the view, writes the saved display name into AccountPrefs and, keyed by
     * userId, into UserDao.
     */
    private void onSaveSucceeded(User user) {
        view.onSaveSuccess();
        AccountPrefs.setNickName(XApplication.getContext(), user.getDisplayName());
        UserDao.updateNickname(XApplication.getContext(), userId, user.getDisplayName());
    }

    @Override
    public void loadUserInfo() {
        CancelableRequest request = repository.fetchUser(userId, new DataCallback() {

            @Override
            public void onSuccess(Object data) {
                // Cast unchecked to ApiResponse<User>; the element type is not checked at runtime.
                onUserInfoLoaded((ApiResponse<User>) data);
            }

            @Override
            public void onFailure(Exception exception) {
                NeoLog.info("ProfileSettingPresenter", "getUserInfo onError");
                view.showLoadError(null);
            }

            private void onUserInfoLoaded(ApiResponse<User> response) {
                NeoLog.info("ProfileSettingPresenter", "getUserInfo onComplete");
                if (response != null) {
                    // Code 1 is success; any other code shows the server's message.
                    if (response.getCode() == 1) {
                        // userInfo is replaced only on success, so a failed reload keeps the
                        // previous user.
                        normalizeUser(response.getData());
                        view.showUserInfo(userInfo);
                    } else {
                        view.showLoadError(response.getMessage());
                    }
                } else {
                    view.showLoadError(null);
                }
            }
        });
        requestManager.register(request);
    }

    /**
     * Example: sex "2" parses to 2 and is kept; "abc" or null makes parseInt throw, sex stays -1
     * and is set to "0"; a literal "-1" also ends as "0". Birthday text follows the same rule.
     */
    private void normalizeUser(User user) {
        userInfo = user;

        int sex = -1;
        try {
            sex = Integer.parseInt(user.getSex());
        } catch (Exception ex) {
            // not a number, treated as unset
        }
        if (-1 == sex) {
            userInfo.setSex("0");
        }

        int birth = -1;
        try {
            birth = Integer.parseInt(user.getBirthdayText());
        } catch (Exception ex) {
            // not a number, treated as unset
        }
        if (-1 == birth) {
            userInfo.setBirthdayText("0");
        }
    }

    /**
     * Shows progress first, then replaces any running upload, so only the newest file's uuid is
     * matched by later callbacks.
     */
    private void uploadAvatar(String path) {
        view.showUploadProgress();
        SenderInfoFactory.SenderInfoBuilder builder = new SenderInfoFactory
                .SenderInfoBuilder()
                .setPath(path)
                .setType(OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO);
        if (null != photoSenderInfo) {
            photoSenderInfo.cancel();
        }
        photoSenderInfo = SenderInfoFactory.createSenderInfo(builder);
        portraitPhotoId = photoSenderInfo.getUuid();
        // Removing before adding leaves this presenter added by one addListener call however many
        // uploads are started.
        OtherPhotoUploadManager.getInstance().removeListener(ProfileSettingPresenterImpl.this);
        OtherPhotoUploadManager.getInstance().addListener(ProfileSettingPresenterImpl.this);
        OtherPhotoUploadManager.getInstance().submit(photoSenderInfo);
        NeoLog.info("ProfileSettingPresenter", "uploadUserAvatar path:" + path
                + ";mPortraitPhotoId:" + portraitPhotoId);
    }

    @Override
    public void onAuthFailed(String id, String errMsg) {
        String errDisplay = TextUtils.isEmpty(errMsg) ?
                XApplication.getXResource().getString(R.string.auth_error) :
                XApplication.getXResource().getString(R.string
                        .auth_error) + errMsg;
        // An errMsg of exactly "2012" replaces the text with silent_account_hint; otherwise
        // auth_error is used, with errMsg appended when it is not empty.
        String msg = "2012".equals(errMsg) ?
                XApplication.getXResource().getString(R.string.silent_account_hint) :
                errDisplay;

        notifyUploadFailed(id, msg);
    }

    @Override
    public void onUploadFailed(String id, String errMsg) {
        // String concatenation turns a null errMsg into the text "null" after the prefix; the same
        // holds for confirm failures below.
        notifyUploadFailed(id, XApplication.getXResource().getString(R.string
                .update_error) + errMsg);
    }

    @Override
    public void onConfirmFailed(String id, String errMsg) {
        notifyUploadFailed(id, XApplication.getXResource().getString(R.string
                .confirm_error) + errMsg);
    }

    @Override
    public void onConfirmSuccess(String id, Object result) {
        NeoLog.info("ProfileSettingPresenter", "onConfirmSucc id:" + id
                + ";mPortraitPhotoId:" + portraitPhotoId);

        // Only the current upload's confirmation counts: an empty or stale id, or a null result,
        // is dropped.
        if (!TextUtils.isEmpty(id) && id.equals(portraitPhotoId) && null != result) {
            userInfo.setAvatarUrl(((HeadShotInfo) result).getOriginalUrl());
            // The view call is posted as message 2 so it runs on the handler's thread rather than
            // the thread the upload manager calls back on.
            handler.obtainMessage(2, result).sendToTarget();
        }
    }

    /**
     * Only the confirm step, not the raw upload, completes an avatar change here.
     */
    @Override
    public void onUploadSuccess(String id, Object result) {
        // Do nothing
    }

    private void notifyUploadFailed(String id, String errMsg) {
        NeoLog.info("ProfileSettingPresenter", "uploadUserAvatarFailed id:" + id +
                ";mPortraitPhotoId:" + portraitPhotoId);

        if (!TextUtils.isEmpty(id) && id.equals(portraitPhotoId)) {
            // Message 3 carries the text to the handler, which shows it in the share dialog.
            handler.obtainMessage(3, errMsg).sendToTarget();
        }
    }

    @Override
    public String[] getProvinceNames() {
        return provinceNames;
    }

    @Override
    public String[] getSexNames() {
        return sexNames;
    }

    @Override
    public User getCurrentUser() {
        return userInfo;
    }

    @Override
    public List<CategoryGroup> getAreaList() {
        // Copies only when AddressDao.provinces has entries; otherwise the list keeps its previous
        // contents, empty on first use.
        if (AddressDao.provinces != null && AddressDao.provinces.size() > 0) {
            areaList.clear();
            areaList.addAll(AddressDao.provinces);
        }

        return areaList;
    }

    @Override
    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        NeoLog.debug("requestCode==" + requestCode);

        // 17, 18 and 1003 are the request codes passed by openCamera, openGallery and cropImage.
        switch (requestCode) {
            case 17:
                // Camera results need RESULT_OK because the photo is written to cameraPhotoPath,
                // not returned in data.
                if (resultCode == Activity.RESULT_OK) {
                    handleCameraResult(fragment);
                }
                break;

            case 18:
                // Gallery results are checked only for non-null data, which holds the chosen Uri.
                if (null != data) {
                    handleGalleryResult(data, fragment);
                }
                break;

            case 1003:
                // The crop counts when data is non-null and an output path was recorded;
                // pendingImagePath is not cleared afterwards.
                if (null != data && !TextUtils.isEmpty(pendingImagePath)) {
                    uploadAvatar(pendingImagePath);
                }

                break;
            default:
                break;
        }
    }

    private void handleCameraResult(Fragment fragment) {
        // The captured file is scanned before cropping; the crop writes to a new file under the
        // header directory.
        FileUtil.scanFile(fragment.getActivity(), cameraPhotoPath);
        // Aspect 1:1 with width 650 gives a 650 by 650 crop, reported under code 1003.
        pendingImagePath = cropImage(fragment, cameraPhotoPath, 1, 1,
                650, 1003);
        NeoLog.debug("onActivityFromCamera" + pendingImagePath);
    }

    private void handleGalleryResult(Intent data, Fragment fragment) {
        String path = getPathFromUri(fragment.getActivity(), data.getData());
        // A Uri that resolves to no path ends the flow silently, with no crop and no message.
        if (path == null) {
            return;
        }
        pendingImagePath = cropImage(fragment, path, 1, 1, 650,
                1003);
        NeoLog.debug("onActivityFromGallery" + pendingImagePath);
    }

    @Override
    public void openCamera(Fragment fragment) {
        // The directory and an empty target file are created before the Uri is built; a failed
        // createNewFile is ignored and the capture still starts.
        File headerFile = new File(Constant.headerPath);
        if (!headerFile.exists()) {
            headerFile.mkdirs();
        }
        File file = new File(cameraPhotoPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // ignored
            }
        }
        Uri uri = FileUtil.getFileUri(file);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        fragment.startActivityForResult(i, 17);
    }

    @Override
    public void openGallery(Fragment fragment) {
        // If no app handles the pick intent, the exception is printed and nothing is shown to the
        // user.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            fragment.startActivityForResult(intent, 18);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private String cropImage(Fragment fragment, String path, int aspectX, int aspectY, int outputX,
                             int resultCode) {
        // The directory is created only when external storage is mounted; the crop is launched
        // either way.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File file = new File(Constant.headerPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        String outputPath = Constant.headerPath + BitmapUtil.generateFileName();
        // Height is outputX times aspectY/aspectX in float, then truncated: 650 with 1:1 gives
        // 650, and 650 with aspectX 4 and aspectY 3 gives 487.5, so 487.
        Intent i = FileUtil.buildCropIntent(
                new File(path),
                new File(outputPath),
                aspectX,
                aspectY,
                outputX,
                (int) (outputX * ((float) aspectY / aspectX))
        );

        fragment.startActivityForResult(i, resultCode);
        // The path is returned as soon as the crop activity starts, before any file exists there.
        return outputPath;
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. A null Uri, or an
     * exception before a value is read (an empty cursor fails at getString), leaves null; a null
     * cursor falls back to the Uri's own path. The finally block closes the cursor only when an
     * exception left it open.
     */
    public static String getPathFromUri(Activity activity, Uri contentUri) {
        Cursor cursor = null;
        String result = null;

        if (contentUri != null) {
            try {
                try {
                    String[] imgs = {MediaStore.Images.Media.DATA};
                    cursor = activity.getContentResolver().query(contentUri, imgs, null, null,
                            null);
                    if (cursor != null) {
                        int idx = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        result = cursor.getString(idx);
                        cursor.close();
                        cursor = null;
                    } else {
                        result = contentUri.getPath();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Runs view updates for upload callbacks: message 2 carries a HeadShotInfo and message 3 an
     * error string.
     */
    private class ProfileSettingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    view.onAvatarUploaded((HeadShotInfo) msg.obj);
                    break;
                case 3:
                    // Upload errors reuse the share dialog with no feed sender.
                    view.showShareDialog(null, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
