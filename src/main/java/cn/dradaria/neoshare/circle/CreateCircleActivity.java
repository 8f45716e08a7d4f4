/*
 * Lets a user apply to create a circle in the category given by the circle_category_id extra.
 * submit checks the name, description and cover locally, then asks CircleService whether the name
 * is free. serviceCallback maps each reply to a numbered message, which resultHandler acts on on
 * the main thread. A free name starts the cover upload through UploadManager. A finished upload
 * triggers createCircle with the image URL, and a successful create opens the apply-success screen
 * and finishes. Each failure message re-enables the next button and closes whichever progress
 * indicator is showing.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.upload.UploadManager;
import cn.dradaria.neoshare.upload.UploadRequestFactory;
import cn.dradaria.neoshare.upload.UploadTask;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

/**
 * 创建子圈Activity
 */
public class CreateCircleActivity extends BaseCreateCircleAndTopicActivity implements UploadListener {
    private String categoryId; // 分类ID
    private Dialog progressDialog;
    /**
     * Key of the cover upload started by this screen. Upload events for any other key are ignored.
     */
    private String uploadKey;
    /**
     * Name and description are saved at submit time and reused when createCircle runs after the
     * upload.
     */
    private String circleName;
    private String circleDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent) {
            categoryId = intent.getStringExtra("circle_category_id");
        }

        nameInput.addTextChangedListener(new NameWatcher());
        descInput.addTextChangedListener(new DescriptionWatcher());
    }

    @Override
    protected final void onInitData() {
        this.nameView.setText(R.string.circle_name);
    }

    @Override
    protected final void onInitListeners() {
        this.nameInput.setHint(R.string.circle_name_hint);
    }

    @Override
    protected final void onInitHeader() {
        this.descView.setText(R.string.circle_desc);
    }

    @Override
    protected final void onInitExtras() {
        this.descInput.setHint(R.string.circle_desc_hint);
    }

    @Override
    protected final void initBeforeContent() {
        setTitleText(R.string.create_circle);
    }

    @Override
    protected final void submit() {
        // Name rules: not blank, 2 to 15 characters counted by String.length on the untrimmed
        // text, and no illegal characters. For example, "  a " is not blank and has length 4, so
        // it passes the length check.
        circleName = this.getNameText();
        boolean nameValid = false;
        boolean descValid = false;
        boolean hasCover = false;
        if (TextUtils.isEmpty(circleName) || 0 == TextUtils.getTrimmedLength(circleName)) {
            ToastUtil.show(R.string.circle_name_empty);
        } else {
            if (circleName.length() < 2) {
                ToastUtil.show(R.string.circle_name_less_char);
            } else if (circleName.length() > 15) {
                ToastUtil.show(R.string.circle_name_more_char);
            // 名称校验
            } else if (CommonUtils.hasIllegalChars(circleName)) {
                ToastUtil.show(R.string.circle_name_format_error);
            } else {
                nameValid = true;
            }
        }

        // The description is checked only after the name passes, so only the first problem gets a
        // toast. It must be 10 to 100 characters long, untrimmed.
        if (nameValid) {
            // 简介校验
            circleDesc = this.getDescText();
            if (TextUtils.isEmpty(circleDesc) || 0 == TextUtils.getTrimmedLength(circleDesc)) {
                ToastUtil.show(R.string.circle_desc_empty);
            } else {
                if (circleDesc.length() < 10) {
                    ToastUtil.show(R.string.circle_desc_less_char);
                } else if (circleDesc.length() > 100) {
                    ToastUtil.show(R.string.circle_desc_more_char);
                } else if (CommonUtils.hasIllegalChars(circleDesc)) {
                    ToastUtil.show(R.string.circle_desc_format_error);
                } else {
                    descValid = true;
                }
            }
        }

        if (nameValid && descValid) {
            // A cover path is also required. Only when all three checks pass does the button get
            // disabled and the spinner start, which blocks a second submit while the request runs.
            if (TextUtils.isEmpty(this.coverPath)) {
                ToastUtil.show(R.string.please_upload_circle_cover);
            } else {
                hasCover = true;
            }
            if (hasCover) {
                this.nextView.setEnabled(false);
                this.progressView.setVisibility(View.VISIBLE);
                this.progressView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.comment_sending));
                CircleService.INSTANCE.checkCircleName(serviceCallback, this.getNameText());
            }
        }
    }

    @Override
    protected final void onViewsReady() {
        this.defaultCoverView.setText(R.string.upload_circle_cover);
    }

    /**
     * Message codes: 1 means the name is free, 2 the name is taken, 3 the check failed, 5 created,
     * 6 cover image missing, 7 create failed. Transport errors map to 3 or 7 by action, and
     * message 4 comes from onUploadFailed instead.
     */
    private ServiceCallback serviceCallback = new ServiceCallback() {
        @Override
        public void onError(ServiceError error, String action) {
            if ("check_circle_name".equals(action)) {
                resultHandler.obtainMessage(3).sendToTarget();
            } else if ("create_circle".equals(action)) {
                resultHandler.obtainMessage(7).sendToTarget();
            }
        }

        @Override
        public void onSuccess(String text, String action) {
            if ("check_circle_name".equals(action)) {
                Message msg = resultHandler.obtainMessage();
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(text);
                // Error code 1 lets the upload begin. Otherwise the message text is compared with
                // known codes, and any unknown value counts as a failed check.
                if (response.getErrorCode() == 1) {
                    // If status is not 1 and code is not "900001", the check is reported as
                    // failed so the button is re-enabled and the spinner hidden.
                    msg.what = 1;
                } else if ("900001".equals(response.getMessage())) {
                    // 已存在同名的子圈
                    msg.what = 2;
                } else {
                    msg.what = 3;
                }
                msg.sendToTarget();
            } else if ("create_circle".equals(action)) {
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(text);
                Message msg = resultHandler.obtainMessage();
                if (response.getErrorCode() == 1) {
                    msg.what = 5;
                } else if ("900003".equals(response.getMessage())) {
                    // 图片不存在
                    msg.what = 6;
                } else {
                    msg.what = 7;
                }
                msg.sendToTarget();
            }
        }

    };

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Replaces the inline spinner with a modal progress dialog, then queues the cover
                // upload. The button stays disabled through the upload and create steps.
                case 1:
                    hideProgress();

                    progressDialog = CommonUtils.showProgressDialog(CreateCircleActivity.this, getString(R.string.cover_upload));
                    UploadRequestFactory.UploadRequest request = new UploadRequestFactory.UploadRequest();
                    request.filePath = coverPath;
                    request.type = UploadTask.UploadType.CIRCLE_COVER_PHOTO;
                    UploadTask task = UploadRequestFactory.create(request);
                    uploadKey = task.getKey();
                    // The listener is registered before the task is added, so it is already in
                    // place when the task is queued.
                    UploadManager.getInstance().addListener(CreateCircleActivity.this);
                    UploadManager.getInstance().addTask(task);

                    break;
                case 2:
                    hideProgress();
                    nextView.setEnabled(true);
                    ToastUtil.show(XApplication.getXResource().getString(R.string.same_circle_create_fail));

                    break;
                case 3:
                    hideProgress();
                    nextView.setEnabled(true);
                    ToastUtil.show(R.string.check_circle_name_fail);
                    break;
                // The upload failed. The dialog opened for message 1 is closed and the button is
                // re-enabled so the user can try again.
                case 4:
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    nextView.setEnabled(true);
                    ToastUtil.show(XApplication.getXResource().getString(R.string.update_cover_fail));

                    break;
                // On success the button is left disabled, because the screen finishes right after
                // starting the success activity.
                case 5:
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ToastUtil.show(XApplication.getXResource().getString(R.string.apply_submit_succ));

                    Intent intent = new Intent(CreateCircleActivity.this, CircleSubmitApplySuccActivity.class);
                    startActivity(intent);

                    finish();

                    break;
                case 6:
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ToastUtil.show(XApplication.getXResource().getString(R.string.cover_not_exist));

                    nextView.setEnabled(true);

                    break;
                case 7:
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ToastUtil.show(XApplication.getXResource().getString(R.string.apply_submit_fail));

                    nextView.setEnabled(true);

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onUploadStart(String key) {
    }

    @Override
    public void onUploadUpdate(String key, Object result) {
    }

    @Override
    public void onUploadProgress(String key, String progress) {
    }

    /**
     * Only the upload started here is handled. The manager is cleared and this listener removed
     * before message 4 goes to the handler.
     */
    @Override
    public void onUploadFailed(String key, String info) {
        if (key.equals(uploadKey)) {
            UploadManager.getInstance().clear();
            UploadManager.getInstance().removeListener(CreateCircleActivity.this);

            Message msg = resultHandler.obtainMessage();
            msg.what = 4;
            msg.sendToTarget();
        }
    }

    /**
     * The upload result is cast to String and used as the cover URL. The saved name and
     * description, the upload key and the category id go with it, and the reply comes back through
     * serviceCallback as create_circle.
     */
    @Override
    public void onUploadSuccess(String key, Object result) {
        if (key.equals(this.uploadKey)) {
            UploadManager.getInstance().clear();
            UploadManager.getInstance().removeListener(CreateCircleActivity.this);

            String imgUrl = (String) result;
            CircleService.INSTANCE.createCircle(serviceCallback, imgUrl, circleName, circleDesc, this.uploadKey,
                    categoryId);
        }
    }

    /**
     * onTextChanged sets formValid to whether the name is non-blank. afterTextChanged then shows
     * the enabled background only when both formValid and coverSelected are true.
     */
    final class NameWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            AppLog.debug("circle", "name afterTextChanged");
            if (formValid && coverSelected) {
                nextView.setBackgroundResource(R.drawable.btn_bg_enable);
            } else {
                nextView.setBackgroundResource(R.drawable.btn_bg);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.debug("circle", "name onTextChanged");
            String str = s.toString();
            if (TextUtils.isEmpty(str) || 0 == TextUtils.getTrimmedLength(str)) {
                formValid = false;
            } else {
                formValid = true;
            }
        }
    }

    /**
     * coverSelected is set here from the description text: true when it is non-blank. The enabled
     * background therefore means both name and description are non-blank; the cover itself is
     * checked only in submit.
     */
    final class DescriptionWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            AppLog.debug("circle", "desc afterTextChanged");
            if (formValid && coverSelected) {
                nextView.setBackgroundResource(R.drawable.btn_bg_enable);
            } else {
                nextView.setBackgroundResource(R.drawable.btn_bg);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();
            if (TextUtils.isEmpty(str) || 0 == TextUtils.getTrimmedLength(str)) {
                coverSelected = false;
            } else {
                coverSelected = true;
            }
        }
    }

}
