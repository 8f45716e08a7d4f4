/*
 * Edits a circle topic's description and cover image; the name is shown but cannot be changed. The
 * launching intent supplies the ids and current values, and DescTextWatcher keeps descChanged in
 * step with the text box. A cover change opens SetCoverWindow; result 64 or 65 gives a source
 * image that createCoverFile sends to a crop request, and result 66 shows the crop and sets
 * coverChanged. Save either uploads the cover through OtherPhotoUploadManager and then sends
 * SubjectUpdateRequest with the upload's result, or sends the request at once when only the
 * description changed. responseCallback finishes with RESULT_OK on code 1 and otherwise toasts and
 * re-enables saving.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.network.circle.SubjectUpdateRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;

/**
 * 编辑圈子话题界面
 */
@Instrumented
public class CircleTopicEditActivity extends AbstractActivity implements View.OnClickListener, UploadListener {
    private ImageView coverImage;
    private TextView saveButton;
    private TextView changeCoverText;
    private ImageView loadingIcon;

    private EditText nameEdit;
    private EditText descEdit;

    /**
     * Maintained by DescTextWatcher by comparing getDescText() with topicDesc.
     */
    private boolean descChanged = false; // 话题介绍是否有修改
    /**
     * Set only by the crop result and never cleared, so once set every save takes the upload path.
     */
    private boolean coverChanged = false; // 封面是否有修改

    private String circleId;
    private String subject;
    private String coverUrl; // 话题封面图地址
    private String topicName; // name字段
    private String topicDesc; // description 字段

    /**
     * Filled by validateDesc; this is the text sent in SubjectUpdateRequest.
     */
    private String descInput; // 话题介绍的输入
    /**
     * File path given to SetCoverWindow and read back when result 64 arrives.
     */
    private String tempPhotoPath;
    /**
     * Crop destination, assigned as soon as the crop is launched; empty when external storage is
     * not mounted, which makes validateCover fail.
     */
    private String coverPath; // 封面本地缓存路径
    /**
     * Uuid of the current upload; listener callbacks for any other uuid are ignored.
     */
    private String uploadTaskId; // 上传图片的任务id

    private OtherPhotoSenderInfo uploadInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setupTitleBar();
        setContentView(R.layout.edit_circle_topic_activity);
        readIntentExtras();
        initViews();
        loadCurrentData();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void setupTitleBar() {
        super.showBackView();
        setTitleText(R.string.edit_circle_topic);
    }

    /**
     * With no intent every field stays null.
     */
    private void readIntentExtras() {
        Intent data = getIntent();
        if (data != null) {
            circleId = data.getStringExtra("circle_id");
            subject = data.getStringExtra("subject");
            coverUrl = data.getStringExtra("circle_topic_cover");
            topicName = data.getStringExtra("topic_name");
            topicDesc = data.getStringExtra("topic_desc");
        }
    }

    /**
     * 初始化views
     */
    private void initViews() {
        coverImage = (ImageView) findViewById(R.id.cover_img);

        changeCoverText = (TextView) findViewById(R.id.click_change_cover);
        changeCoverText.setOnClickListener(this);

        adjustCoverHeight();

        nameEdit = (EditText) findViewById(R.id.name_hint);
        nameEdit.clearFocus();

        descEdit = (EditText) findViewById(R.id.desc_hint);
        // Keeps descChanged and the save button's background in step with each edit.
        descEdit.addTextChangedListener(new DescTextWatcher());

        loadingIcon = (ImageView) findViewById(R.id.loading);

        saveButton = (TextView) findViewById(R.id.save);
        saveButton.setOnClickListener(this);
    }

    /**
     * 根据设备尺寸调整封面图高度
     */
    private void adjustCoverHeight() {
        // 编辑话题封面的原始宽高比: 1080x600
        int screenWidth = XApplication.getDeviceWidth();
        // The multiplication comes first so integer division keeps precision: a 1080-pixel width
        // gives 600 and a 720-pixel width gives 400, plus the status bar height when
        // isPostKitkatLoggedIn is true.
        int coverHeight = screenWidth * 600 / 1080;
        if (CommonUtils.isPostKitkatLoggedIn()) {
            coverHeight += XApplication.getStatusBarHeight();
        }

        FrameLayout coverRoot = (FrameLayout) findViewById(R.id.cover_root);
        // The cast requires cover_root to sit inside a LinearLayout; any other parent throws
        // ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverRoot.getLayoutParams();
        params.height = coverHeight;
        coverRoot.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.click_change_cover:
                hideKeyboard();
                takePhoto(); // 更换封面图
                break;
            case R.id.save:
                // A cover change takes precedence: both checks run and the upload starts, and the
                // description travels later in the update request; with neither flag set, save
                // does nothing.
                if (coverChanged) {
                    if (validateDesc() && validateCover()) {
                        // Saving is disabled so the same change is not sent twice; every failure
                        // path enables it again.
                        saveButton.setEnabled(false);
                        loadingIcon.setVisibility(View.VISIBLE);
                        loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_sending));
                        startCoverUpload(); // 先上传图片
                    }
                } else if (descChanged) {
                    if (validateDesc()) {
                        saveButton.setEnabled(false);
                        loadingIcon.setVisibility(View.VISIBLE);
                        loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_sending));

                        // 封面没修改, 直接请求修改话题信息接口
                        ApiRequest<ApiResponse<Void>> request = new SubjectUpdateRequest(circleId, subject, descInput,
                                null, null, responseCallback);
                        request.setTag("request_update_topic");
                        request.execute();
                    }
                }
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The cover view's window token identifies this window for the input method manager.
            imm.hideSoftInputFromWindow(coverImage.getWindowToken(), 0);
        }
    }

    /**
     * 填充话题名称和描述信息
     */
    private void loadCurrentData() {
        // 话题封面
        ImageLoader.INSTANCE.displayImage(this, coverImage, coverUrl, ImageOptions.coverOptions(), null);
        // 话题名称
        nameEdit.setHint(topicName);
        // The name is never edited; topicName appears only as a hint.
        nameEdit.setEnabled(false);

        // 话题描述
        descEdit.setText(topicDesc);
    }

    /**
     * 弹出更换封面窗口
     */
    private void takePhoto() {
        File photoDir = new File(Constant.coverPath);
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        // A millisecond timestamp file name under Constant.coverPath, created beforehand if
        // missing.
        tempPhotoPath = photoDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
        // The window receives tempPhotoPath; its outcome returns through onActivityResult.
        SetCoverWindow popWin = new SetCoverWindow(this, null, tempPhotoPath);
        popWin.show(coverImage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored and leaves the cover state as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 64:
                    // For 64 the source image is expected at tempPhotoPath.
                    if (!TextUtils.isEmpty(tempPhotoPath)) {
                        coverPath = createCoverFile(tempPhotoPath);
                    }
                    break;
                case 65:
                    // For 65 the source path arrives in the "selected_backgroud_path" extra; data
                    // is dereferenced without a null check.
                    String originalPath = data.getStringExtra("selected_backgroud_path");
                    if (!TextUtils.isEmpty(originalPath)) {
                        coverPath = createCoverFile(originalPath);
                    }
                    break;
                case 66:
                    // For 66 the crop has written its output to coverPath, which was assigned when
                    // the crop was launched.
                    Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(coverPath);
                    coverImage.setImageBitmap(bitmap);
                    changeCoverText.setText("");
                    coverChanged = true;
                    saveButton.setBackgroundResource(R.drawable.btn_bg_enable);
                    break;
            }
        }
    }

    /**
     * 创建封面背景图文件
     * 
     * @param originalPath 原始图片路径
     */
    private String createCoverFile(String originalPath) {
        // Returns the crop destination under Constant.headerPath, or "" with no crop started when
        // external storage is not mounted.
        String coverPath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Constant.headerPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String cover = BitmapUtil.generateFileName();
            coverPath = Constant.headerPath + cover;

            File original = new File(originalPath);
            File dstFile = new File(coverPath);
            // The crop output is 1080 by 600 plus the status bar when isPostKitkatLoggedIn is
            // true, the same ratio adjustCoverHeight uses, so a 63-pixel status bar gives 1080 by
            // 663.
            int cropHeight = 600;
            if (CommonUtils.isPostKitkatLoggedIn()) {
                cropHeight += XApplication.getStatusBarHeight();
            }
            Intent intent = FileUtil.buildCropIntent(original, dstFile, 1080, cropHeight,
                    coverImage.getWidth(), coverImage.getHeight());
            startActivityForResult(intent, 66);
        }
        return coverPath;
    }

    private String getDescText() {
        String text = descEdit.getText().toString();
        // Whitespace-only text becomes ""; any other text is returned untrimmed, surrounding
        // spaces included.
        if (text == null || TextUtils.getTrimmedLength(text) == 0) {
            text = "";
        }
        return text;
    }

    /**
     * 检验话题介绍信息
     */
    private boolean validateDesc() {
        descInput = getDescText();
        // length() counts UTF-16 units, so 100 is accepted and 101 is rejected.
        if (descInput.length() > 100) { // 介绍长度过长
            ToastUtil.showToast(R.string.subject_name_more_char);
            return false;
        }
        // Text containing an emoji is rejected.
        if (CommonUtils.containsEmoji(descInput)) { // 介绍格式错误
            ToastUtil.showToast(R.string.topic_desc_format_error);
            return false;
        }
        return true;
    }

    /**
     * 检验话题封面
     */
    private boolean validateCover() {
        if (TextUtils.isEmpty(coverPath)) {
            ToastUtil.showToast(R.string.please_upload_topic_cover);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 话题封面上传
     */
    private void startCoverUpload() {
        // The uuid is stored before submitting so the listener callbacks can be matched to this
        // upload.
        SenderInfoFactory.SenderInfoBuilder builder = new SenderInfoFactory.SenderInfoBuilder().setPath(coverPath).setType(
                OtherPhotoSenderInfo.PhotoSenderInfoType.SUBJECT_COVER_PHOTO);
        uploadInfo = SenderInfoFactory.createSenderInfo(builder);
        uploadTaskId = uploadInfo.getUuid();
        // Added on every upload and removed only in onDestroy.
        OtherPhotoUploadManager.getInstance().addListener(this);
        OtherPhotoUploadManager.getInstance().submit(uploadInfo);
    }

    @Override
    public void onAuthFailed(String uuid, String reason) {
        // An auth failure follows the same handler path as a failed upload.
        if (uuid.equals(uploadTaskId)) { // 上传图片: 认证失败, 也作为上传失败处理
            notifyCoverUploaded();
        }
    }

    @Override
    public void onUploadSuccess(String uuid, Object extras) {
        if (uuid.equals(uploadTaskId)) { // 上传图片: 成功
            // 重置认证重新上传的次数
            OtherPhotoUploadManager.getInstance().resetAuthRequestCount();

            // The uploaded result from extras is cast to String and sent with the task id, along
            // with the description checked before the upload.
            ApiRequest<ApiResponse<Void>> request = new SubjectUpdateRequest(circleId, subject, descInput,
                    (String) extras, uploadTaskId, responseCallback);
            request.setTag("request_update_topic");
            request.execute();
        }
    }

    @Override
    public void onUploadFailed(String uuid, String reason) {
        if (uuid.equals(uploadTaskId)) { // 上传图片: 失败
            notifyCoverUploaded();
        }
    }

    /**
     * Confirm callbacks play no part in this screen.
     */
    @Override
    public void onConfirmSuccess(String uuid, Object extras) {

    }

    @Override
    public void onConfirmFailed(String uuid, String reason) {

    }

    /**
     * 话题修改请求回调
     */
    private ResultCallback responseCallback = new ResultCallback() {
        @Override
        public void onSuccess(Object object) {
            // Code 1 means success; for any other code the message string picks the toast, and
            // every failure branch stops the spinner and enables saving again.
            ApiResponse<Void> response = (ApiResponse<Void>) object;
            if (response.getCode() == 1) { // 话题编辑成功
                stopLoading();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            } else {
                if ("900009".equals(response.getMessage())) { // 圈子不存在 或 圈子已被删除
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(R.string.circle_not_exist));
                    saveButton.setEnabled(true);
                } else if ("1110".equals(response.getMessage())) { // 话题已删除
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(R.string.circle_topic_has_been_deleted));
                    saveButton.setEnabled(true);
                } else if ("900018".equals(response.getMessage())) { // 系统默认生成的话题不可编辑
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(
                            R.string.default_circle_topic_can_not_modify));
                    saveButton.setEnabled(true);
                } else if ("1002".equals(response.getMessage())) { // 数据验证失败
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(R.string.data_verify_fail));
                    saveButton.setEnabled(true);
                } else if ("900005".equals(response.getMessage())) { // 权限不足
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(R.string.user_have_not_right));
                    saveButton.setEnabled(true);
                } else if ("1006".equals(response.getMessage())) { // 内部错误
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(R.string.server_internal_error));
                    saveButton.setEnabled(true);
                } else {
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(R.string.modify_circle_topic_error));
                    saveButton.setEnabled(true);
                }
            }
        }

        @Override
        public void onFail(NetworkException exception) {
            stopLoading();
            ToastUtil.showToast(XApplication.getXResource().getString(R.string.modify_circle_topic_error));
            saveButton.setEnabled(true);
        }
    };

    /**
     * Upload failures are posted here so the spinner, toast and button work run on the main thread
     * that created the handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 图片上传失败
                    stopLoading();
                    ToastUtil.showToast(XApplication.getXResource().getString(R.string.update_cover_fail));
                    saveButton.setEnabled(true);
                    break;
            }
        }
    };

    private void notifyCoverUploaded() {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }

    private void stopLoading() {
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * 话题描述输入框变化监听器
     */
    class DescTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 判断话题描述是否有修改
            if (getDescText().equals(topicDesc)) {
                descChanged = false;
            } else {
                descChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the background changes here; the save click decides from the flags themselves.
            if (!coverChanged && !descChanged) {
                saveButton.setBackgroundResource(R.drawable.btn_bg);
            } else {
                saveButton.setBackgroundResource(R.drawable.btn_bg_enable);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling the upload stops callbacks from reaching this activity
        // after it is destroyed.
        OtherPhotoUploadManager.getInstance().removeListener(this);
        if (uploadInfo != null) {
            uploadInfo.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lifecycle overrides report to ActivityInfo around the super calls.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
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
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
