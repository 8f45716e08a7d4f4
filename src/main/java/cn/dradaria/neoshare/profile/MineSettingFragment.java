/*
 * Shows the signed-in user's profile for editing (avatar, nickname, sex, area, signature) together
 * with a points title and level. onCreateView inflates the layout once and asks CircleService for
 * "getUserInfo". The service answers through userCallback, which parses the response and posts a
 * numbered Message to handler, and handler applies it to the views. Sex and area are picked on a
 * wheel popup. currentSexId/currentAreaId follow the wheel, and savedSexId/savedAreaId hold the
 * value restored on cancel. An avatar goes camera or gallery, then crop, then UploadManager, and
 * saveUserInfo diffs the form against currentUser before sending "modifyUserInfo".
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.common.StoragePaths;
import cn.dradaria.neoshare.discovery.SuggestLabelsActivity;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.upload.UploadManager;
import cn.dradaria.neoshare.upload.UploadRequestFactory;
import cn.dradaria.neoshare.upload.UploadResult;
import cn.dradaria.neoshare.upload.UploadTask;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.base.ParsedResult;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.UserInfoResponse;
import cn.dradaria.neoshare.service.parser.ResponseParser;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.utils.UserPointsManager;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.wheel.OnWheelChangedListener;
import cn.dradaria.neoshare.view.wheel.WheelAdapter;
import cn.dradaria.neoshare.view.wheel.WheelView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

/**
 * Implements the upload callbacks for avatar uploads and the points callbacks from
 * UserPointsManager, and handles its own click events for the picker and the labels.
 */
@Instrumented
public class MineSettingFragment extends Fragment implements View.OnClickListener, UploadListener,
        MedalInfoListener {

    Context context;
    ImageView headerImage;
    private EditText nickNameEdit;
    private ScrollView scrollView;

    private TextView sexText;
    private TextView areaText;
    private EditText signEdit;

    private RelativeLayout previewHeader;

    /**
     * Fixed capture file inside StoragePaths.directory; each camera shot overwrites the same file,
     * and openCamera creates it when missing.
     */
    private final String cameraPhotoPath = new String(StoragePaths.directory
            + "camera_photo.jpg");

    private CircleService userService;
    private String userId;
    private ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();

    private LoadingView loadingView = null;
    private Dialog progressDialog = null;
    private Dialog saveDialog = null;
    private Resources resources;

    /**
     * Copy of currentUser with the edited fields applied, built by saveUserInfo; handler cases 35
     * and 36 read it, so it must be set before those messages arrive.
     */
    private User modifiedUser;

    /**
     * Indexed by currentAreaId; filled from the province_name array in onCreateView before any
     * user data is shown.
     */
    private String[] provinceNames = null;
    /**
     * Built from sexStringIds in onCreateView; index 0, 1 and 2 match the numeric sex codes that
     * addUserUi parses from the user record.
     */
    private String[] sexNames = null;
    private int[] sexStringIds = { R.string.sex_sec, R.string.sex_man,
            R.string.sex_woman };

    /**
     * Set to true by saveUserInfo when any field differs from currentUser; it decides between
     * sending an update request and navigating away directly.
     */
    private boolean hasChanges = false;
    User currentUser;
    private WheelView sexWheel;
    private WheelView areaWheel;
    // the view with pop-up list
    private LinearLayout popContent;
    // this view controls the alpha pop menu, the view is a subview of popView
    private View alphaView;
    private View popView;
    private FrameLayout popContainer;
    private TextView cancelText;
    private TextView completeText;

    /**
     * Save current user's selections
     */
    int currentSexId = -1;
    int currentAreaId = -1;

    /**
     * Snapshot taken when the picker opens; cancel copies it back into the current id, and
     * complete overwrites it with the chosen id.
     */
    private int savedSexId = -1;
    private int savedAreaId = -1;
    private WheelAdapter sexAdapter;
    private WheelAdapter areaAdapter;

    /**
     * Filled by updateDaren once points load; stays null until then, which disables the "how to
     * be" link in onClick.
     */
    private DarenInfo userPoints;

    private TextView darenText;
    private TextView levelText;
    private TextView howToBeDarenText;
    /**
     * Output path of the pending crop, returned by cropImage; the crop result case uploads this
     * file.
     */
    private String photoPath;

    /**
     * 0, modify sex<br>
     * 1, modify area<br>
     */
    private int pickerType = 0;

    ProfileSettingActivity activity;

    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell the capture,
     * pick, crop and permission results apart.
     */
    private static final int REQUEST_TAKE_PHOTO_CODE = 17;
    private static final int REQUEST_CHOOSE_PHOTO_CODE = 18;
    private static final int REQUEST_CROP_IMAGE_CODE = 1003;
    private static final int REQUEST_PERMISSION_CAMERA = 101;

    // whether to open the suggested labels page after saving
    private boolean openSuggestLabels = false;

    /**
     * Turns each service reply, chosen by its type string, into a handler message: 1 user loaded,
     * 0 load failed, 33 photo result, 36 sex updated, 35 info saved, 37 save failed.
     */
    private ServiceCallback userCallback = new ServiceCallback() {

        @Override
        public final void onSuccess(String s, java.lang.String type) {
            AppLog.d("zpy", "onComplete:" + s);
            // obtainMessage returns a message whose what is 0, so a type that matches no branch
            // below is delivered as case 0 with a null obj and shows the error state.
            Message message = handler.obtainMessage();
            if (type.equals("getUserInfo")) {
                UserInfoResponse userResponse = new UserInfoResponse();
                userResponse.parse(s);
                // Code 1 means success; otherwise the server message goes to case 0, which checks
                // it against "1001" to send the user to login.
                if (userResponse.getCode() == 1) {
                    User user = userResponse.getUser();
                    message.what = 1;
                    message.obj = user;
                } else {
                    message.what = 0;
                    message.obj = userResponse.getMessage();
                }
            } else if ("requestUpdateUserPhoto".equals(type)
                    || "requestRemoveUserPhoto".equals(type)) {
                ParsedResult parsedResult = ResponseParser.parse(s);
                message.what = 33;
                message.obj = parsedResult;
            } else if ("requestUpdateUserSex".equals(type)) {
                ParsedResult parsedResult = ResponseParser.parse(s);
                message.what = 36;
                message.obj = parsedResult;
            } else if ("modifyUserInfo".equals(type)) {
                // Profile saves are parsed with JsonBaseParser; error code 1 posts 35 with the
                // data, and any other code posts 37 with the error message that case 37 matches
                // against.
                final JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(s);
                if (response.getErrorCode() == 1) {
                    message.what = 35;
                    message.obj = response.getData();
                } else {
                    message.what = 37;
                    message.obj = response.getErrorMessage();
                }
            }
            handler.sendMessage(message);
        }

        @Override
        public final void onError(ServiceError serviceerror, java.lang.String type) {
            // On failure obj stays null. "getUserInfo" shows the error view, the photo types reach
            // updateHeader(null) and show the update error toast, and "modifyUserInfo" shows the
            // generic save error. Any other type stays at what 0.
            Message message = handler.obtainMessage();
            if (type.equals("getUserInfo")) {
                message.what = 0;
            } else if ("requestUpdateUserPhoto".equals(type)
                    || "requestRemoveUserPhoto".equals(type)) {
                message.what = 33;
            } else if ("modifyUserInfo".equals(type)) {
                message.what = 37;
            }
            handler.sendMessage(message);
        }
    };

    /**
     * Runs every UI update posted by the service callbacks, the upload listener and the points
     * listener, on the looper of the thread that created it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case 0:
                // "1001" is treated as a lost login: the loading view goes empty and the login
                // screen opens; any other failure shows the error view.
                if (message.obj != null && "1001".equals(message.obj)) {
                    loadingView.showEmpty();
                    CommonUtils.openLogin(context, 
                    		"getUserInfo");
                } else {
                    loadingView.showError();
                }
                break;

            case 1:
                // The user must be stored before the points request, because the fields later
                // compared in saveUserInfo come from currentUser; points come back through
                // onUserPointsLoaded as case 39.
                currentUser = (User) message.obj;
                addUserUi(currentUser);
                UserPointsManager.getInstance().loadUserPoints(userId);
                break;
            case 33:
                // Photo results close the upload progress dialog first. updateHeader then shows
                // the new avatar, or an error toast when obj is null, and the broadcast lets other
                // screens refresh the avatar.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                updateHeader((UploadResult) message.obj);
                activity.sendBroadcast(new Intent("cn.dradaria.neoshare.profile.MODIFY_PROFILE_HEAD"));
                
                break;
            case 36:
                // Case 36 falls through into 35 so that a sex update also runs the shared
                // after-save steps: toast, local nickname store, broadcast and navigation.
                updateUserSex((ParsedResult) message.obj);
                // fall through
            case 35:
                if (saveDialog != null) {
                    saveDialog.dismiss();
                }
                ToastUtil.show(resources.getString(R.string.user_info_modify_sucess));
                // Stores the nickname from modifiedUser locally whether or not it changed;
                // modifiedUser must already be set by saveUserInfo.
                updateNickname(modifiedUser.getDisplayName());
                activity.sendBroadcast(new Intent("cn.dradaria.neoshare.profile.MODIFY_PROFILE_INFO"));
                
                // Navigation is skipped when the host activity is gone or finishing, since
                // starting activities from it would fail.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Matches saveUserInfo's no-change path: either open the suggested labels
                    // page, or go to the tab screen and close this activity.
                    if (openSuggestLabels) {
                        Intent suggestLabels = new Intent(getActivity(),
                                SuggestLabelsActivity.class);
                        startActivity(suggestLabels);
                    } else {
                        Intent intent = new Intent(
                                getActivity(), FragmentTabsActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
                break;
            case 37: {
                if (saveDialog != null && activity != null
                        && !activity.isFinishing()) {
                    saveDialog.dismiss();
                }
                Object error = message.obj;
                // "1001" opens login and "2010" means the nickname is already taken; every other
                // error, including a null from onError, shows the generic save error.
                if ("1001".equals(error)) {
                    CommonUtils.openLogin(context, "");
                } else if ("2010".equals(error)) {
                    ToastUtil.show(resources
                            .getString(R.string.nick_name_modify_error_exist));
                } else {
                    ToastUtil.show(resources
                            .getString(R.string.user_info_modify_error));
                }
                break;
            }
            case 39:
                // No break here; control falls into default, which only breaks.
                updateDaren((DarenInfo) message.obj);
                loadingView.hideLoading();
            default:
                break;
            }
        }
    };

    private View rootView;

    /**
     * Visitors are sent to login instead. Signed-in users get a dialog whose camera entry goes
     * through the permission check and whose gallery entry opens the picker; both close the dialog
     * after starting.
     */
    private void showHeaderDialog() {
        if (LoginHelper.isVisitor(XApplication.getContext())) {
            CommonUtils.openLogin(context,
                    "editHeader--->getVisitiorLoginStatus");
        } else {

            final String title = getString(R.string.dialog_title);
            final String cancelText = getString(R.string.cancel);
            View contentView = LayoutInflater.from(context).inflate(
                    R.layout.dialog_profile_header, null);
            final Dialog dialog = DialogUtils.createDialog(activity, title,
                    contentView, cancelText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            TextView cameraText = (TextView) contentView
                    .findViewById(R.id.camera);

            cameraText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkCameraPermission();
                    dialog.dismiss();
                }
            });
            TextView galleryText = (TextView) contentView
                    .findViewById(R.id.gallery);
            galleryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGallery();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Applies a finished avatar upload. It shows the new URL, writes it to currentUser, login
     * prefs and the local user row by id, and for login type 1 also copies it to the avatar file
     * name plus ".jpg".
     */
    private void updateHeader(UploadResult uploadResult) {
        if (uploadResult != null) {
            String imageUrl = uploadResult.getUrl();
            imageLoader.displayImage(imageUrl, headerImage,
                    CommonUtils.getAvatarOptions(), null);
            currentUser.setAvatarUrl(imageUrl);
            LoginHelper.saveAvatar(context, imageUrl);
            final String userId = LoginHelper.getUserId(context);
            ContentValues cv = new ContentValues();
            cv.put("avatar", imageUrl);
            UserDao.updateUserById(XApplication.getContext(), userId, cv);
            if (1 == LoginHelper.getLoginType(context)) {
                final String path = LoginHelper.getAvatarFileName(context)
                        + ".jpg";
                if (!TextUtils.isEmpty(imageUrl)) {
                    LoginHelper.copyFile(imageUrl, path);
                }

            }
        } else {
            ToastUtil.show(resources.getString(R.string.update_error));
        }
    }

    /**
     * Formats the level line; for example level 3 with experience 120 becomes "Lv3 " followed by
     * the experience label and "120".
     */
    private void updateDaren(DarenInfo userPoints) {
        this.userPoints = userPoints;
        if (this.userPoints != null) {
            darenText.setText(this.userPoints.getTitle());
            levelText.setText("Lv" + this.userPoints.getLevel() + " "
                    + XApplication.getXResource().getString(
                            R.string.experienc_value)
                    + this.userPoints.getExperience());
        }
    }

    /**
     * Status 1 saves the new sex to login prefs, and error "10004" sends the user to login; a null
     * result changes nothing.
     */
    private void updateUserSex(ParsedResult result) {
        if (result != null) {
            if (result.getStatus() == 1) {
                LoginHelper.saveSex(context, modifiedUser.getSex());
            } else if ("10004".equals(result.getErrorCode())) {
                CommonUtils.openLogin(context, 
                		"requestUpdateUserSex");
            }
        }
    }

    /**
     * Keeps the login prefs and the local user table in step with the saved nickname, keyed by the
     * stored user id.
     */
    private void updateNickname(String nickName) {
        LoginHelper.saveNickname(context, nickName);
        final String userId = LoginHelper.getUserId(context);
        ContentValues cv = new ContentValues();
        cv.put("nickname", nickName);
        UserDao.updateUserById(XApplication.getContext(), userId, cv);
    }

    /**
     * Fills the form from a user record; a sex or area that fails to parse falls back to index 0,
     * so for example a null sex shows sexNames[0]. Parsed values must stay inside sexNames and
     * provinceNames or the lookups throw.
     */
    private void addUserUi(User u) {
        scrollView.setVisibility(View.VISIBLE);
        if (u != null) {
            AppLog.d("zpy", "addUserUi:" + u);
            imageLoader.displayImage(u.getAvatarUrl(), headerImage,
                    CommonUtils.getAvatarOptions(), null);
            nickNameEdit.setText(u.getDisplayName());
            int sexId = 0;
            try {
                sexId = Integer.parseInt(u.getSex());
            } catch (Exception e) {
                // Do nothing
            }
            // A sex of "-1" is rewritten to "0" on currentUser too, so saveUserInfo compares "0"
            // with index 0 and does not report a change.
            if (sexId == -1) {
                currentUser.setSex("0");
                sexId = 0;
            }
            currentSexId = sexId;
            sexText.setText(sexNames[sexId]);
            int areaId = 0;
            try {
                areaId = Integer.parseInt(u.getArea());
            } catch (Exception e) {
                // Do nothing
            }
            if (areaId == -1) {
                areaId = 0;
            }
            currentAreaId = areaId;
            areaText.setText(provinceNames[areaId]);
            signEdit.setText(u.getSign());
        }
    }

    /**
     * Opens the camera at once when permission is held; otherwise it asks for it, and
     * onRequestPermissionsResult opens the camera if granted.
     */
    private void checkCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA },
                    REQUEST_PERMISSION_CAMERA);
        }
    }

    /**
     * Picks an image from external media; with no app to handle it the exception is only printed
     * and nothing else happens.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(photoPickerIntent,
                    REQUEST_CHOOSE_PHOTO_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static MineSettingFragment newInstance() {
        MineSettingFragment instance = new MineSettingFragment();
        return instance;
    }

    /**
     * The host must be a ProfileSettingActivity or this cast throws; context is the application
     * context, used for prefs, resources and service calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ProfileSettingActivity) getActivity();
        context = XApplication.getContext();
        userService = CircleService.INSTANCE;
        userId = LoginHelper.getUserId(context);
        resources = context.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // rootView is kept across view recreation; a reused view is detached from its old parent
        // first so it can be returned again, and only the first inflation binds views and requests
        // user info.
        if (rootView != null) {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_me_profile, parent,
                    false);
            scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
            headerImage = (ImageView) rootView.findViewById(R.id.header);
            headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHeaderDialog();
                }
            });
            previewHeader = (RelativeLayout) rootView
                    .findViewById(R.id.preview_header);
            previewHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showAvatar(currentUser);
                }
            });
            nickNameEdit = (EditText) rootView.findViewById(R.id.nickname);
            sexText = (TextView) rootView.findViewById(R.id.sex);

            areaText = (TextView) rootView.findViewById(R.id.area);
            signEdit = (EditText) rootView.findViewById(R.id.sign);

            popContainer = (FrameLayout) rootView
                    .findViewById(R.id.fm_view_pop);
            // The picker layout is inflated once and added into popContainer; showPopup and
            // hidePopup then only change visibility and run animations.
            popView = getActivity().getLayoutInflater().inflate(
                    R.layout.frm_pop_list, null);
            popContent = (LinearLayout) popView
                    .findViewById(R.id.layout_content);
            alphaView = (View) popView.findViewById(R.id.alpha);
            sexWheel = (WheelView) popView.findViewById(R.id.listView);
            areaWheel = (WheelView) popView
                    .findViewById(R.id.listview_area);

            cancelText = (TextView) popView
                    .findViewById(R.id.textView_cancel);
            completeText = (TextView) popView
                    .findViewById(R.id.textView_complete);

            cancelText.setOnClickListener(this);
            completeText.setOnClickListener(this);
            popContent.setOnClickListener(this);
            // Taps on the dim area reach the R.id.alpha case, which cancels the picker just like
            // the cancel button.
            popView.findViewById(R.id.alpha).setOnClickListener(this);
            popContainer.addView(popView);

            sexText.setOnClickListener(this);
            areaText.setOnClickListener(this);

            loadingView = (LoadingView) rootView.findViewById(R.id.empty);
            provinceNames = resources.getStringArray(R.array.province_name);
            // sexNames must exist before addUserUi runs; the user request below starts only after
            // this, so the reply always finds it filled.
            sexNames = new String[] { resources.getString(sexStringIds[0]),
                    resources.getString(sexStringIds[1]),
                    resources.getString(sexStringIds[2]) };

            darenText = (TextView) rootView.findViewById(R.id.da_ren);
            levelText = (TextView) rootView.findViewById(R.id.level);
            howToBeDarenText = (TextView) rootView
                    .findViewById(R.id.how_to_be_daren);
            howToBeDarenText.setOnClickListener(this);
            AppLog.d("zpy", "getUserInfo");
            // Without a stored user id no request is sent and the loading view shows its empty
            // state.
            if (userId != null && !TextUtils.isEmpty(userId)) {
                loadingView.showLoading();
                userService.request(context, "getUserInfo",
                        userCallback, userId);
            } else {
                loadingView.showEmpty();
            }

        }
        // Registered on every onCreateView and unregistered in onDestroyView, so the points
        // callbacks only arrive while a view exists.
        UserPointsManager.getInstance().register(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        UserPointsManager.getInstance().unregister(this);
        super.onDestroyView();
    }

    /**
     * Ensures the directory and capture file exist, then hands the file's Uri to the camera as
     * EXTRA_OUTPUT so the full-size photo is written there instead of returned in the Intent.
     */
    final void openCamera() {
        File stempFolder = new File(StoragePaths.directory);
        if (!stempFolder.exists()) {
            stempFolder.mkdirs();
        }
        File photoFile = new File(cameraPhotoPath);
        if (!photoFile.exists()) {
            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                AppLog.e("hanchuang", e.getMessage());
            }
        }
        Uri uri = Uri.fromFile(photoFile);
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results form a chain: a capture or a pick starts the crop and records its output in
        // photoPath, and the crop result uploads that file.
        switch (requestCode) {
        case REQUEST_TAKE_PHOTO_CODE: {
            if (resultCode == Activity.RESULT_OK) {
                AppLog.i("jhf", "----------->Path: " + cameraPhotoPath);
                // The capture is scanned into the media store before cropping; only RESULT_OK
                // continues.
                CropIntents.scanFile(context, cameraPhotoPath);
                photoPath = cropImage(cameraPhotoPath);
            }

            break;
        }
        case REQUEST_CHOOSE_PHOTO_CODE: {
            // This branch checks only for returned data. If no path can be read, getPathFromUri
            // returns null, new File(null) throws, and the catch below drops the pick.
            if (data != null) {
                try {
                    photoPath = cropImage(getPathFromUri(activity,
                            data.getData()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            break;
        }

        case REQUEST_CROP_IMAGE_CODE:
            // Both the crop reply and a recorded output path are needed; otherwise the upload is
            // skipped.
            if (data == null || TextUtils.isEmpty(photoPath)) {
                break;
            }
            progressDialog = CommonUtils.showLoadingDialog(activity, 
            		getString(R.string.loading));
            String photoPath = this.photoPath;

            // upload user profile photo
            UploadRequestFactory.UploadRequest req = new UploadRequestFactory.UploadRequest();
            req.path = photoPath;
            req.type = UploadTask.UploadType.PROFILE_PORTRAIT_PHOTO;
            UploadTask task = UploadRequestFactory.createTask(req);
            // The upload path becomes the tag filter; every upload callback ignores tags that do
            // not end with it.
            requestTag = task.getUploadPath();
            UploadManager.getInstance().addListener(this);
            UploadManager.getInstance().startTask(task);
            break;
        default:
            break;
        }
    }

    /**
     * Creates the directory when external storage is mounted and asks for a 1:1 crop scaled to 650
     * by 650 into a newly named file. The path is returned before cropping finishes, so the caller
     * must keep it for the crop result.
     */
    private String cropImage(String filePath) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File filefolder = new File(StoragePaths.directory);
            if (!filefolder.exists()) {
                filefolder.mkdirs();
            }
        }
        String photoPath = StoragePaths.directory + FileUtils.generateFileName();
        Intent intent = CropIntents.getCropIntent(new File(filePath),
                new File(photoPath), 1, 1, 650, 650);
        startActivityForResult(intent, REQUEST_CROP_IMAGE_CODE);
        return photoPath;
    }

    /**
     * Reads the DATA column of the picked item; a null cursor falls back to the Uri's own path,
     * and any exception is printed and yields null.
     */
    private static String getPathFromUri(Activity activity, Uri uri) {
        String path = null;
        Cursor cursor = null;
        if (uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            try {
                cursor = activity.getContentResolver().query(uri,
                        projection, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                    cursor.close();
                } else {
                    path = uri.getPath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return path;
    }

    /**
     * Update user info
     * 
     * @param openSuggest whether to open the suggested labels page afterwards
     */
    public final void saveUserInfo(boolean openSuggest) {
        this.openSuggestLabels = openSuggest;
        // Nothing loaded yet means nothing to compare against, so the call does nothing, not even
        // navigation.
        if (currentUser == null) {
            return;
        }
        // Starts as a full copy of currentUser so the request always carries every field, with
        // only changed ones overwritten below.
        modifiedUser = new User();
        modifiedUser.setUserId(currentUser.getUserId());
        modifiedUser.setName(currentUser.getName());
        modifiedUser.setNickname(currentUser.getDisplayName());
        modifiedUser.setSex(currentUser.getSex());
        modifiedUser.setArea(currentUser.getArea());
        modifiedUser.setSign(currentUser.getSign());
        modifiedUser.setAvatarUrl(currentUser.getAvatarUrl());

        if (StringUtils.isInvalidInput(nickNameEdit.getText().toString())) {
            ToastUtil.show(resources.getString(R.string.nick_name_format_error));
            return;
        }

        String sign = signEdit.getText().toString();

        if (StringUtils.isInvalidInput(sign)) {
            ToastUtil.show(resources
                    .getString(R.string.user_info_modify_invaild_string));
            return;
        }

        // if has change nickName
        boolean isModifyNickName = false;
        String nickname = nickNameEdit.getText().toString();
        String oldNickname = currentUser.getDisplayName();
        // Requires currentUser to have a non-null display name; isModifyNickName is also passed to
        // the update request.
        if (!oldNickname.equals(nickname)) {
            isModifyNickName = true;
        }
        if (isModifyNickName) {
            if (nickname.length() < 2) {
                ToastUtil.show(resources
                        .getString(R.string.nick_name_length_error));
                return;
            }
            if (!CommonUtils.isValidNickname(nickname)) {
                ToastUtil.show(resources
                        .getString(R.string.nick_name_format_error));
                return;
            }

            modifiedUser.setNickname(nickname);
            hasChanges = true;
        }

        // If has changes User sex.
        String sex = currentUser.getSex();
        // An id of -1 means the picker never set one, so there is no change. For example a picked
        // id of 2 against a stored "1" gives "2" != "1", which marks a change and sends "2".
        if ((currentSexId != -1 && TextUtils.isEmpty(sex))
                || (currentSexId != -1 && !sex.equals(currentSexId + ""))) {
            hasChanges = true;
            modifiedUser.setSex(currentSexId + "");
        }

        // If has changes User area
        String area = currentUser.getArea();
        // Same rule as sex: a picked area counts as changed when the stored area is empty or
        // differs from its decimal string.
        if ((currentAreaId != -1 && TextUtils.isEmpty(area))
                || (currentAreaId != -1 && !(String.valueOf(currentAreaId)
                        .equals(area)))) {
            hasChanges = true;
            modifiedUser.setArea(currentAreaId + "");
        }

        String s = signEdit.getText().toString();
        String oldValue = currentUser.getSign();
        if (!oldValue.equals(s)
                || (TextUtils.isEmpty(s) && !TextUtils.isEmpty(oldValue))) {
            hasChanges = true;
            modifiedUser.setSign(s);
        }

        // With changes, the request runs behind saveDialog and its reply arrives as case 35 or 37;
        // without changes it navigates the same way the success case does.
        if (hasChanges) {
            AppLog.d("zpy", "updateUserInfo, new User = " + modifiedUser);
            saveDialog = CommonUtils.showLoadingDialog(activity, 
            		getString(R.string.user_info_modify));
            userService.requestUserUpdate("modifyUserInfo", userCallback,
                    modifiedUser, isModifyNickName);
        } else {
            if (openSuggest) {
                Intent intent = new Intent(getActivity(),
                        SuggestLabelsActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(),
                        FragmentTabsActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    /**
     * isShown is true only when the container and all its ancestors are visible, so a host can use
     * it to close the picker first on back.
     */
    public final boolean isPopShown() {
        return popContainer.isShown();
    }

    /**
     * Restores the id captured when the picker opened, discarding any wheel movement, then
     * animates the picker out.
     */
    public final void onPickerCancel() {
        if (pickerType == 0) {
            // canceled modify sex
            AppLog.i("susan.gu", "oldSexId=" + savedSexId + "currentSexId="
                    + currentSexId);
            currentSexId = savedSexId;
        } else if (pickerType == 1) {
            // canceled modify area
            AppLog.i("susan.gu", "oldAreaId=" + savedAreaId + "currentAreaId="
                    + currentAreaId);
            currentAreaId = savedAreaId;
        }
        hidePopup();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.textView_cancel: {
            onPickerCancel();
            break;
        }
        // Commits the wheel position: the label shows it and the snapshot moves to it, so a later
        // cancel keeps this choice.
        case R.id.textView_complete: {
            if (pickerType == 0) {
                // do modify user sex
                sexText.setText(sexNames[currentSexId]);
                savedSexId = currentSexId;
                AppLog.i("susan.gu", "oldSexId=" + savedSexId
                        + "currentSexId=" + currentSexId);
            } else if (pickerType == 1) {
                // do modify user area
                areaText.setText(provinceNames[currentAreaId]);
                savedAreaId = currentAreaId;
                AppLog.i("susan.gu", "oldAreaId=" + savedAreaId
                        + "currentAreaId=" + currentAreaId);
            }
            hidePopup();
            break;
        }
        case R.id.alpha: {
            if (pickerType == 0) {
                // canceled modify sex
                AppLog.i("susan.gu", "oldSexId=" + savedSexId
                        + "currentSexId=" + currentSexId);

                currentSexId = savedSexId;
            } else if (pickerType == 1) {
                // canceled modify area
                AppLog.i("susan.gu", "oldAreaId=" + savedAreaId
                        + "currentAreaId=" + currentAreaId);

                currentAreaId = savedAreaId;
            }
            hidePopup();
            break;
        }
        case R.id.sex: {
            // Snapshot first, so cancel can restore; the adapter is built once, and a first open
            // with no id yet (-1) starts the wheel at item 0.
            pickerType = 0;
            sexWheel.setVisibility(View.VISIBLE);
            areaWheel.setVisibility(View.GONE);
            savedSexId = currentSexId;
            showPopup();
            if (sexAdapter != null) {
                sexWheel.setAdapter(sexAdapter);
                sexWheel.setCurrentItem(currentSexId);
            } else {
                sexAdapter = new WheelAdapter<String>(sexNames);
                sexWheel.setAdapter(sexAdapter);
                if (currentSexId == -1) {
                    sexWheel.setCurrentItem(0);
                } else {
                    sexWheel.setCurrentItem(currentSexId);
                }
            }
            sexWheel.setVisibleItems(3);
            sexWheel.refreshWheel();
            // Writes every wheel move straight into currentSexId, so the field follows the wheel
            // while the picker is open until complete or cancel settles it.
            OnWheelChangedListener sexWheelListener = new OnWheelChangedListener() {
                @Override
                public void onWheelChanged(int pos) {
                    currentSexId = pos;
                }
            };
            sexWheel.addChangingListener(sexWheelListener);
            break;
        }
        case R.id.area: {
            pickerType = 1;
            areaWheel.setVisibility(View.VISIBLE);
            sexWheel.setVisibility(View.GONE);
            savedAreaId = currentAreaId;
            if (areaAdapter != null) {
                areaWheel.setAdapter(areaAdapter);
                areaWheel.setCurrentItem(currentAreaId);
            } else {
                areaAdapter = new WheelAdapter<String>(provinceNames);
                areaWheel.setAdapter(areaAdapter);
                if (currentAreaId == -1) {
                    areaWheel.setCurrentItem(0);
                } else {
                    areaWheel.setCurrentItem(currentAreaId);
                }
            }
            areaWheel.setVisibleItems(5);
            areaWheel.refreshWheel();
            // Same pattern for area; the area wheel shows five rows while the sex wheel shows
            // three.
            OnWheelChangedListener areaWheelListener = new OnWheelChangedListener() {
                @Override
                public void onWheelChanged(int pos) {
                    currentAreaId = pos;
                }
            };
            areaWheel.addChangingListener(areaWheelListener);
            showPopup();
            break;
        }
        case R.id.how_to_be_daren: {
            // Opens the medal info web page at the URL from the loaded points; before points load,
            // the tap is only logged.
            if (userPoints != null) {
                Intent intent = new Intent();
                intent.putExtra("url", userPoints.getUrl());
                intent.setClass(activity,
                        MedalInfoWebViewActivity.class);
                activity.startActivity(intent);
            } else {
            	AppLog.i("MineSettingFragment", "onClick: mUserPoints is null, cannot start activity");
            }
            break;
        }
        }
    }

    // Wheel picker alpha Animation listener
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            popContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Makes the container and content visible, slides the content in and fades the dim view from 0
     * to 0.5 over 300 ms; fillAfter keeps the final state. The dim view is made clickable so
     * outside taps cancel.
     */
    private void showPopup() {
        alphaView.setClickable(true);
        popContainer.setVisibility(View.VISIBLE);
        popContent.setVisibility(View.VISIBLE);
        alphaView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, 
        		R.anim.feedlist_more_dialog_enter_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        popContent.startAnimation(animation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.5f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        View alphaView = this.alphaView;
        alphaView.setBackgroundColor(context.getResources().getColor(
                R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);
    }

    /**
     * Reverses showPopup: the dim view stops taking taps at once, the content slides out and the
     * dim fades to 0 over 300 ms, and the listener hides the container afterwards.
     */
    private void hidePopup() {
        alphaView.setClickable(false);
        Animation animation = AnimationUtils.loadAnimation(context, 
        		R.anim.feedlist_more_dialog_exit_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        popContent.startAnimation(animation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        View alphaView = this.alphaView;
        alphaView.setBackgroundColor(context.getResources().getColor(
                R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);
        animation.setAnimationListener(this.animationListener);
        alphaAnimation.setAnimationListener(this.animationListener);
    }

    /**
     * Upload path of the current avatar task, set when the crop result starts an upload.
     */
    private String requestTag;

    /**
     * Finishes the manager's task and posts case 33 with no result, which closes the progress
     * dialog and, since updateHeader gets null, shows the update error toast; "2012" also shows
     * the silent account hint.
     */
    @Override
    public void onUploadFailed(String tag, String error) {
        if (tag.endsWith(requestTag)) {
            UploadManager.getInstance().finish();
            refreshUserPhoto();
            if ("2012".equals(error)) {
                ToastUtil.show(R.string.silent_account_hint);
            }
        }
    }

    @Override
    public void onUploadFinished(String tag, String path) {
        // Like a failure, this posts case 33 without a result, so the dialog closes and
        // updateHeader receives null.
        if (tag.endsWith(requestTag)) {
            UploadManager.getInstance().finish();
            refreshUserPhoto();
        }
    }

    @Override
    public void onUploadDone(String tag) {
        if (tag.endsWith(requestTag)) {
            UploadManager.getInstance().finish();
            refreshUserPhoto();
        }
    }

    @Override
    public void onUploadProgress(String tag, Object obj) {
    }

    /**
     * The only upload path that delivers a result object; case 33 casts it to UploadResult and
     * shows the new avatar.
     */
    @Override
    public void onUploadResult(String tag, Object obj) {
        if (tag.endsWith(requestTag)) {
            UploadManager.getInstance().finish();
            Message message = handler.obtainMessage();
            message.what = 33;
            message.obj = obj;
            message.sendToTarget();
        }
    }

    private void refreshUserPhoto() {
        Message message = handler.obtainMessage();
        message.what = 33;
        message.sendToTarget();
    }

    /**
     * Passes loaded points to handler as case 39, so the labels are set and the loading view
     * hidden on the handler's thread; a null is ignored.
     */
    @Override
    public void onUserPointsLoaded(DarenInfo userPoints) {
    	AppLog.d("zpy","onsuccess");
        if (userPoints != null) {
            Message msg = handler.obtainMessage(39);
            msg.obj = userPoints;
            msg.sendToTarget();
        }

    }

    @Override
    public void onUserInfoFailed() {
        // Posts case 0 with a null obj, which shows the loading view's error state.
        handler.obtainMessage(0).sendToTarget();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case REQUEST_PERMISSION_CAMERA:
            // An empty grant array, as when the request is interrupted, counts as denied and shows
            // the no-permission toast naming the camera.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ToastUtil.show(String.format(
                        getString(R.string.have_no_permission),
                        getString(R.string.camera)));
            }
            break;
        }
    }
    
    @Override
    public void onPause() {
    	// The ActivityInfo calls pair with the lifecycle: pause and resume are reported before the
    	// superclass call, stop after it.
    	ActivityInfo.pauseActivity(getClass().getName());
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
    	super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
