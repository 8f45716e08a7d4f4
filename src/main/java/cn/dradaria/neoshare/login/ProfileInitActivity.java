/*
 * Handles the first-login step where the user sets a nickname, picks a gender and can add an
 * avatar, then moves on to SuggestLabelsActivity. The avatar path runs from a choice dialog to the
 * camera (after a runtime permission check) or the gallery, then to the system crop screen, then
 * to an upload through the shared OtherPhotoUploadManager. onActivityResult chains these steps by
 * request code: 17 for camera, 18 for gallery and 34 for crop. photoPath carries the crop output
 * path from the crop launch to the crop result. Matching confirm and failure callbacks from the
 * upload manager are posted to messageHandler, which dismisses loadingDialog and either shows the
 * new avatar or a toast.
 */
package cn.dradaria.neoshare.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.homepage.widget.NeoScrollView;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.SocialRepository;
import cn.dradaria.neoshare.upload.HeadShotInfo;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;

/**
 * 功能：首次登录完善nickname和性别
 */
@Instrumented
public class ProfileInitActivity extends AbstractActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, UploadListener, TextWatcher {

    private CircleView avatarView;
    private EditText nicknameInput;
    private CheckBox maleBox;
    private CheckBox femaleBox;
    private CheckBox secretBox;
    private Button nextButton;
    /**
     * Set when the crop screen is launched, before any crop happens, so the crop result handler
     * can check that a destination was chosen.
     */
    private String photoPath;
    /**
     * Kept so onDestroy can cancel an upload still in progress.
     */
    private OtherPhotoSenderInfo uploadInfo;
    private Dialog loadingDialog;
    /**
     * The upload manager is a shared singleton that reports to every listener, so callbacks are
     * ignored unless their request id equals this id.
     */
    private String uploadId;
    private TextView titleView;
    private NeoScrollView scrollView;
    /**
     * Scroll distance in pixels past which the action bar shows the title; 0 means not yet
     * measured.
     */
    private float titleOffset;
    /**
     * One fixed file is reused for every camera capture; the camera app overwrites it through
     * EXTRA_OUTPUT.
     */
    private final String cameraPhotoPath = new String(Constant.headerPath + "camera_photo.jpg");
    private SocialRepository userRepository;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The tracing calls bracket the whole of onCreate, so the start is recorded before
        // super.onCreate and the end after the views exist.
        ActivityInfo.startTraceActivity(getClass().getName());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_init_layout);

        initViews();

        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {

        showBackView();

        avatarView = (CircleView) findViewById(R.id.header);
        nicknameInput = (EditText) findViewById(R.id.username);
        // The activity is its own TextWatcher, so afterTextChanged enables or disables the Next
        // button on every edit.
        nicknameInput.addTextChangedListener(this);
        maleBox = (CheckBox) findViewById(R.id.male);
        maleBox.setOnCheckedChangeListener(this);
        femaleBox = (CheckBox) findViewById(R.id.female);
        femaleBox.setOnCheckedChangeListener(this);
        secretBox = (CheckBox) findViewById(R.id.secret);
        secretBox.setOnCheckedChangeListener(this);
        nextButton = (Button) findViewById(R.id.next);

        avatarView.setOnClickListener(this);

        nextButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.content_title);
        titleView.setText(R.string.init_user_info);

        scrollView = (NeoScrollView) findViewById(R.id.scroll_view);

        setupScrollListener();
    }

    private void setupScrollListener() {

        scrollView.setCustomScrollListener(new NeoScrollView.ScrollListener() {
            @Override
            public void onScrollChanged2(int x, int y, int oldX, int oldY) {

                NeoLog.debug("ProfileInitActivity", "currentY==" + y);

                // The title height is only known after layout, so the offset is computed lazily on
                // the first scroll event that sees a measured height. For example, a 60 px title
                // plus 6 dp converted to pixels (12 px at density 2) gives 72.
                if (titleOffset <= 0 && titleView.getMeasuredHeight() > 0) {

                    titleOffset = titleView.getMeasuredHeight() + CommonUtils.dipToPx(getContext(), 6.0F);
                }

                NeoLog.debug("ProfileInitActivity", "loginTitleToActionBarHeight==" + titleOffset);

                // With an offset of 72, scrolling to y = 73 shows the title in the action bar, and
                // scrolling back to 72 or less clears it, since the in-page title is then visible
                // again.
                if (y > titleOffset) {
                    setTitleText(R.string.init_user_info);
                } else {
                    setTitleText("");
                }
            }
        });
    }

    private void showPhotoDialog() {

        String title = getString(R.string.dialog_title);
        String cancel = getString(R.string.cancel);

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_profile_header, null);
        // The single button only records the click for crash tracing. Each option below dismisses
        // the dialog itself after starting its action.
        final Dialog dialog = DialogUtils.newTitledViewSingleButtonDialog(this, title, contentView, cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashTrail.getInstance().onClickEventEnter(v, ProfileInitActivity.class);

            }
        });

        TextView camera = (TextView) contentView.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashTrail.getInstance().onClickEventEnter(v, ProfileInitActivity.class);

                openCameraWithPermission();
                dialog.dismiss();
            }
        });

        TextView gallery = (TextView) contentView.findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashTrail.getInstance().onClickEventEnter(v, ProfileInitActivity.class);

                openGallery();
                dialog.dismiss();
            }
        });
    }

    private void openGallery() {

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 18 sends the picked image to the gallery branch of onActivityResult.
        CommonUtils.startActivitySafely(this, galleryIntent, 18);
    }

    private void openCameraWithPermission() {

        // On an already granted permission the camera opens at once; otherwise the result arrives
        // in onRequestPermissionsResult under request code 101, which calls startCamera on grant.
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (check == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
        }
    }

    private void startCamera() {

        // The directory and an empty target file are created first so a content URI can be built
        // for a real file. A failure to create the file is silently ignored.
        File headerFileDir = new File(Constant.headerPath);
        if (!headerFileDir.exists()) {
            headerFileDir.mkdirs();
        }

        File f = new File(cameraPhotoPath);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
        }
        Uri imageUri = FileUtil.getFileUri(f);
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 17; onActivityResult only proceeds when the result is RESULT_OK, so a
        // cancelled capture leaves photoPath untouched.
        startActivityForResult(openCameraIntent, 17);
    }

    @Override
    public void onClick(View v) {

        CrashTrail.getInstance().onClickEventEnter(v, this);

        switch (v.getId()) {
            case R.id.header: {
                showPhotoDialog();
                break;
            }
            case R.id.next: {
                submitProfile();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Gender code sent to the server: "1" male, "2" female, "0" secret. It starts as "1" to match
     * the male box being the default choice.
     */
    private String gender = "1";

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        LogUtil2.logInfoTag("zpy", "onCheckedChanged = " + isChecked);
        // The three boxes act like a radio group. Checking one unchecks the other two, which
        // re-enters this method with isChecked false, but at that point one box is still checked,
        // so nothing is reverted.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.male: {
                    femaleBox.setChecked(false);
                    secretBox.setChecked(false);
                    gender = "1";
                    break;
                }
                case R.id.female: {
                    maleBox.setChecked(false);
                    secretBox.setChecked(false);
                    gender = "2";
                    break;
                }
                case R.id.secret: {
                    maleBox.setChecked(false);
                    femaleBox.setChecked(false);
                    gender = "0";
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // Unchecking the only checked box leaves none selected, so it is checked again; this
            // keeps exactly one gender always selected.
            if (isNoGenderChecked()) {
                buttonView.setChecked(true);
            }
        }
    }

    private boolean isNoGenderChecked() {

        return !maleBox.isChecked() && !femaleBox.isChecked() && !secretBox.isChecked();
    }

    private void submitProfile() {

        String nickname = nicknameInput.getText().toString();

        // The length check counts raw characters, spaces included. A nickname that passes it must
        // also pass CommonUtils.isValidNickname before anything is sent.
        if (nickname.length() < 2) {

            ToastUtil.showToast(R.string.nick_name_length_error);

        } else if (!CommonUtils.isValidNickname(nickname)) {

            ToastUtil.showToast(R.string.nick_name_format_error);

        } else {

            User userInfo = new User();
            userInfo.setNickname(nickname);
            userInfo.setSex(gender);
            // Only the nickname and the gender are sent here.
            saveUserInfo(userInfo);
        }
    }

    private void saveUserInfo(final User userInfo) {

        // The dialog is stored in the shared loadingDialog field so both the callback and
        // onDestroy can dismiss it.
        loadingDialog = CommonUtils.showLoadingDialog(ProfileInitActivity.this, getString(R.string.user_info_modify));

        // The repository is created lazily on the first submit and reused for later retries.
        if (userRepository == null) {

            userRepository = new SocialRepository();
        }

        // The success payload is expected to be a status string. "1" means saved, "1001" a lost
        // token, "2010" a nickname already taken; any other value shows a generic error.
        userRepository.updateUser(userInfo, true, false, new DataCallback() {
            @Override
            public void onSuccess(Object t) {

                handleUpdateResult((String) t);
            }

            public void handleUpdateResult(String result) {

                dismissLoading();

                if ("1".equals(result)) {

                    // The nickname is cached locally only after the server accepts it. The
                    // activity then finishes so the back button does not return to this step.
                    AccountPrefs.setNickName(mContext, userInfo.getNickname());
                    Intent suggestIntent = new Intent(ProfileInitActivity.this, SuggestLabelsActivity.class);
                    startActivity(suggestIntent);
                    finish();

                } else if ("1001".equals(result)) {

                    // A token error is broadcast rather than handled here, so no toast is shown
                    // for this case.
                    CommonUtils.sendTokenErrorBroadcast(mContext, "");

                } else if ("2010".equals(result)) {

                    ToastUtil.showToast(getString(R.string.nick_name_modify_error_exist));
                } else {

                    ToastUtil.showToast(getString(R.string.user_info_modify_error));
                }
            }

            @Override
            public void onFailure(Exception exception) {

                dismissLoading();
                ToastUtil.showToast(ProfileInitActivity.this.getString(R.string.user_info_modify_error));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes chain the avatar flow: 18 (gallery) and 17 (camera) both start a crop with
        // request code 34, and 34 starts the upload.
        switch (requestCode) {

            case 18: {

                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        String path = getImagePathFromUri(uri);
                        // If no file path can be resolved, new File(null) inside cropImage throws,
                        // the catch below logs it, and photoPath keeps its previous value.
                        photoPath = cropImage(path, 1, 1, 650, 34);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 17: {

                if (resultCode == RESULT_OK) {
                    // Scanning makes the new capture visible to the media store before it is
                    // handed to the crop screen.
                    FileUtil.scanFile(mContext, cameraPhotoPath);
                    photoPath = cropImage(cameraPhotoPath, 1, 1, 650, 34);
                }
                break;
            }
            case 34: {

                //如果取消裁剪，则data为空
                if (data != null && !TextUtils.isEmpty(photoPath)) {
                    // The loading dialog opens before the upload so it covers the whole upload and
                    // confirm round trip.
                    showLoadingAndUpload();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the media store's DATA column. If the query
     * returns no cursor, it falls back to the URI's own path. Any exception yields null.
     */
    public String getImagePathFromUri(Uri uri) {

        String path = null;

        if (uri != null) {

            String[] projection = new String[]{MediaStore.Images.Media.DATA};

            Cursor cursor = null;
            try {
                // The cursor is closed in the finally block as well, so it is released even if
                // reading the column throws.
                cursor = getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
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

    private void showLoadingAndUpload() {

        loadingDialog = CommonUtils.showLoadingDialog(ProfileInitActivity.this, getString(R.string.loading));

        uploadPhoto(photoPath);
    }

    private void uploadPhoto(String path) {

        // The upload is tagged as a profile portrait photo. Its uuid becomes uploadId, and the
        // listener is registered before submit so no early callback is missed.
        uploadInfo = SenderInfoFactory.createSenderInfo(
                new SenderInfoFactory.SenderInfoBuilder()
                        .setPath(path)
                        .setType(OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO));

        uploadId = uploadInfo.getUuid();

        OtherPhotoUploadManager.getInstance().addListener(this);
        OtherPhotoUploadManager.getInstance().submit(uploadInfo);
    }

    private String cropImage(String path, int aspectX, int aspectY, int output, int requestCode) {

        // The header directory is created only when external storage is mounted; the crop still
        // starts either way.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File headDir = new File(Constant.headerPath);
            if (!headDir.exists()) {
                headDir.mkdirs();
            }
        }

        // Each crop gets a freshly generated file name under the header directory. That path is
        // returned so the caller can store it in photoPath.
        String headPicPath = Constant.headerPath + BitmapUtil.generateFileName();

        File origin = new File(path);
        File dest = new File(headPicPath);
        // Output height is derived from the aspect ratio: with aspect 1:1 and output 650 it is
        // (int)(650 * (1f / 1)) = 650. With aspect 4:3 it would be (int)(650 * 0.75f) = 487.
        Intent cropIntent = FileUtil.buildCropIntent(origin, dest, aspectX, aspectY,
                output, (int) (output * ((float) aspectY / aspectX)));
        startActivityForResult(cropIntent, requestCode);

        return headPicPath;
    }

    @Override
    public void onAuthFailed(String requestId, String msg) {

        if (requestId.equals(uploadId)) {

            String authErrorMsg = XApplication.getXResource().getString(R.string.auth_error);
            String errorMsg = authErrorMsg + msg;

            // Status "2012" replaces the generic auth error text with the silent account hint
            // instead of appending the code.
            if ("2012".equals(msg)) {

                errorMsg = XApplication.getXResource().getString(R.string.silent_account_hint);
            }

            showErrorMessage(errorMsg);
        }
    }

    @Override
    public void onUploadFailed(String requestId, String msg) {

        // The failure text is the localized prefix followed by the raw message from the upload
        // manager.
        if (requestId.equals(uploadId)) {

            String errorMsg = XApplication.getXResource().getString(R.string.update_error);
            errorMsg = errorMsg + msg;
            showErrorMessage(errorMsg);
        }
    }

    @Override
    public void onUploadSuccess(String requestId, Object info) {
    }

    @Override
    public void onConfirmSuccess(String requestId, Object info) {

        // Only the confirm step counts as finished. The result object is passed to the handler,
        // which casts it to HeadShotInfo.
        if (requestId.equals(uploadId)) {

            Message message = messageHandler.obtainMessage();
            message.what = 33;
            message.obj = info;
            message.sendToTarget();
        }
    }

    @Override
    public void onConfirmFailed(String requestId, String msg) {

        if (requestId.equals(uploadId)) {

            String errorMsg = XApplication.getXResource().getString(R.string.confirm_error);
            errorMsg = errorMsg + msg;
            showErrorMessage(errorMsg);
        }
    }

    /**
     * All error paths post to the handler with code 34, so the dialog dismissal and toast run on
     * the handler's thread. This code is separate from request code 34 used for cropping.
     */
    private void showErrorMessage(String errorMsg) {

        Message message = messageHandler.obtainMessage();
        message.what = 34;
        message.obj = errorMsg;
        message.sendToTarget();
    }

    private void dismissLoading() {

        if (loadingDialog != null) {

            loadingDialog.dismiss();
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it. Here that is the
     * main thread, since the field is set while the activity is being built.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // upload result
                case 33: {

                    // Code 33 shows the confirmed avatar. A null payload is reported as a network
                    // error in showUploadResult.
                    dismissLoading();

                    showUploadResult((HeadShotInfo) msg.obj);
                    break;
                }

                // error message
                case 34: {

                    dismissLoading();

                    // A null payload only dismisses the dialog, with no toast.
                    if (msg.obj != null) {

                        String errorMsg = (String) msg.obj;
                        ToastUtil.showToast(errorMsg);
                    }
                    break;
                }

                // user saved
                case 35: {

                    dismissLoading();

                    Intent suggestIntent = new Intent(ProfileInitActivity.this, SuggestLabelsActivity.class);
                    startActivity(suggestIntent);
                    finish();
                    break;
                }

                // user modify failed
                case 36: {

                    dismissLoading();

                    Object errorMsg = msg.obj;

                    if ("1001".equals(errorMsg)) {

                        //token丢失
                        CommonUtils.sendTokenErrorBroadcast(mContext, "");
                    } else if ("2010".equals(errorMsg)) {

                        //昵称重复了
                        ToastUtil.showToast(getString(R.string.nick_name_modify_error_exist));
                    } else {

                        ToastUtil.showToast(getString(R.string.user_info_modify_error));
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * The avatar view shows the original URL at once, and the same URL is stored and downloaded by
     * savePhoto.
     */
    private void showUploadResult(HeadShotInfo info) {

        if (info != null) {
            String url = info.getOriginalUrl();
            ImageLoader.INSTANCE.displayImage(this, avatarView, url,
                    ImageOptions.avatarOptions(), null);
            savePhoto(url);
        } else {
            ToastUtil.showToast(R.string.network_error);
        }
    }

    private void savePhoto(String imageUrl) {

        AccountPrefs.setUserImage(mContext, imageUrl);
        // The local copy is named after the login name plus ".jpg", so each account keeps one
        // avatar file. It is downloaded only when the URL is non-empty.
        String imagePath = AccountPrefs.getLoginName(mContext) + ".jpg";

        if (!TextUtils.isEmpty(imageUrl)) {

            AccountPrefs.downloadImage(imageUrl, imagePath);
        }

    }

    @Override
    protected void onDestroy() {

        // Dismissing here avoids a dialog outliving its window when the activity is destroyed
        // mid-request.
        if (loadingDialog != null) {

            loadingDialog.dismiss();
        }

        // Passing null removes every pending message, so a late upload result cannot touch views
        // after destruction.
        messageHandler.removeCallbacksAndMessages(null);

        if (uploadInfo != null) {

            uploadInfo.cancel();
        }

        // The upload manager is a singleton, so the listener must be removed or it keeps a
        // reference to this destroyed activity.
        OtherPhotoUploadManager.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty, so the Next button stays disabled until at least
        // one visible character is typed.
        String content = s.toString();
        if (TextUtils.isEmpty(content.trim())) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 101: {

                // An empty grantResults array, which happens when the request is interrupted, is
                // treated like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startCamera();

                } else {
                    String msg = getString(R.string.have_no_permission);
                    // The permission name is inserted into the generic no-permission format
                    // string.
                    msg = String.format(msg, getString(R.string.camera));
                    ToastUtil.showToast(msg);
                }

                break;
            }
            default:
                break;
        }
    }


    @Override
    public void finish() {

        super.finish();

        // Finishing is reported after super.finish so the tracing agent records the activity only
        // once it is actually finishing.
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {

        // The pause is recorded before super.onPause runs.
        ActivityInfo.pauseActivity(getClass().getName());

        super.onPause();
    }

    @Override
    public void onResume() {

        // The resume trace starts before super.onResume and ends after it, so the measured time
        // covers the whole base class resume.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());

        super.onResume();

        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {

        ActivityInfo.onStartTrace(getClass().getSimpleName());

        super.onStart();

        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {

        // Unlike the other lifecycle hooks, the stop is reported after super.onStop completes.
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
