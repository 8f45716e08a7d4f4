/*
 * Creates a subject inside a circle through a chain of asynchronous steps. submit checks the name
 * and description locally and then asks CircleService whether the name is free. The cover is then
 * uploaded through UploadManager, and CircleService is asked to create the subject from the
 * upload's result. The service and upload callbacks do no UI work themselves; they post numbered
 * messages to handler, which updates dialogs, toasts and the next button on the thread that
 * created the activity. subjectName, subjectDesc, coverUploadId and createdSubjectId carry state
 * from one step to the next, and nextView stays disabled from the start of the chain until a
 * failure message re-enables it.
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

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.upload.UploadManager;
import cn.dradaria.neoshare.upload.UploadRequestFactory;
import cn.dradaria.neoshare.upload.UploadRequestFactory.UploadRequest;
import cn.dradaria.neoshare.upload.UploadTask;
import cn.dradaria.neoshare.upload.UploadTask.UploadType;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.CreateSubjectResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.ToastUtil;

/**
 * 创建主题页面
 */
public class CreateTopicActivity extends BaseCreateCircleAndTopicActivity implements UploadListener {
    /**
     * Read from the "circle_id" extra in onCreate and stays null when there is no intent; it is
     * sent with both the name check and the create request.
     */
    private String circleId;
    /**
     * Id of the cover upload started in message 1; the upload callbacks compare against it and
     * ignore events for any other upload reported through the shared UploadManager.
     */
    private String coverUploadId;
    /**
     * Progress dialog for the upload and create phase; messages 4 to 7 dismiss it and set it to
     * null, so a later message does not dismiss it again.
     */
    private Dialog uploadDialog;

    /**
     * Rewritten by submit and by the name watcher on each edit; onUploadResult sends whatever
     * value it holds at that moment.
     */
    private String subjectName;
    private String subjectDesc;

    /**
     * Filled from the create response before message 4 is sent, so the handler can pass it to the
     * detail screen.
     */
    private String createdSubjectId;

    /**
     * Dispatches on msg.what: 1 starts the cover upload and 4 opens the created subject. 2, 3, 5,
     * 6 and 7 are failures that show a toast and re-enable nextView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 名称校验通过，开始上传封面
                    hideProgress();
                    // The name-check spinner is replaced by a progress dialog that stays up
                    // through the upload and the create call that follows it.
                    uploadDialog = CommonUtils.showProgressDialog(CreateTopicActivity.this,
                            getString(R.string.cover_upload));
                    UploadRequest uploadRequest = new UploadRequest();
                    uploadRequest.path = coverPath;
                    uploadRequest.type = UploadType.SUBJECT_COVER_PHOTO;
                    UploadTask uploadTask = UploadRequestFactory.create(uploadRequest);

                    // The id is stored and the listener registered before upload starts, so a
                    // result reported for this task can already be matched.
                    coverUploadId = uploadTask.getId();
                    UploadManager.getInstance().addListener(CreateTopicActivity.this);
                    UploadManager.getInstance().upload(uploadTask);

                    break;
                case 2:
                    hideProgress();
                    nextView.setEnabled(true);
                    ToastUtil.showText(XApplication.getXResource().getString(R.string.same_subject_create_fail));
                    break;
                case 3:
                    hideProgress();
                    nextView.setEnabled(true);
                    // Case 3 covers both a service error and an unrecognised check response; the
                    // toast tells the user whether the network was down.
                    if (NetworkUtils.isNetworkConnected()) {
                        ToastUtil.show(R.string.check_subject_name_fail);
                    } else {
                        ToastUtil.show(R.string.network_not_connected);
                    }
                    break;

                case 4:
                    if (uploadDialog != null) {
                        uploadDialog.dismiss();
                        uploadDialog = null;
                    }

                    ToastUtil.showText(XApplication.getXResource().getString(R.string.create_subject_succ));
                    // Opens the new subject's detail screen with its id, then returns RESULT_OK to
                    // the caller and closes this form.
                    Intent intent = new Intent(CreateTopicActivity.this, CircleTopicDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("subject", createdSubjectId);
                    startActivity(intent);

                    intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                case 5:
                    if (uploadDialog != null) {
                        uploadDialog.dismiss();
                        uploadDialog = null;
                    }

                    ToastUtil.showText(XApplication.getXResource().getString(R.string.create_subject_fail));
                    nextView.setEnabled(true);
                    break;
                case 6:
                    if (uploadDialog != null) {
                        uploadDialog.dismiss();
                        uploadDialog = null;
                    }
                    ToastUtil.showText(XApplication.getXResource().getString(R.string.cover_not_exist));
                    nextView.setEnabled(true);
                    break;
                case 7:
                    // 封面上传失败
                    if (uploadDialog != null) {
                        uploadDialog.dismiss();
                        uploadDialog = null;
                    }
                    ToastUtil.showText(XApplication.getXResource().getString(R.string.update_cover_fail));
                    nextView.setEnabled(true);
                    break;
            }

        }

    };
    /**
     * Maps service results to handler messages by request tag; onError yields 3 for the name check
     * and 5 for creation, and other tags are ignored.
     */
    private ServiceCallback serviceCallback = new ServiceCallback() {
        @Override
        public void onError(ServiceError error, String tag) {
            if ("check_subject_name".equals(tag)) {
                handler.obtainMessage(3).sendToTarget();
            } else if ("create_subject".equals(tag)) {
                handler.obtainMessage(5).sendToTarget();
            }
        }

        @Override
        public void onSuccess(String response, String tag) {
            if ("check_subject_name".equals(tag)) {
                Message msg = handler.obtainMessage();
                JsonBaseParser resp = new JsonBaseParser();
                resp.onRawResponse(response);
                // Error code 1 means the name can be used (message 1), server message "900001"
                // means a subject with that name already exists (message 2), and anything else is
                // message 3.
                if (resp.getErrorCode() == 1) {
                    msg.what = 1;
                } else if ("900001".equals(resp.getMessage())) {
                    msg.what = 2;
                } else {
                    msg.what = 3;
                }
                msg.sendToTarget();

            } else if ("create_subject".equals(tag)) {
                CreateSubjectResponse resp = new CreateSubjectResponse();
                resp.parse(response);
                Message msg = handler.obtainMessage();
                if (resp.getResultCode() == 1) {
                    msg.what = 4;
                    // Stored before sendToTarget so the handler can read it when message 4 runs.
                    createdSubjectId = (String) resp.getData();
                } else {
                    // A failed creation with "900003" selects the missing-cover message 6; any
                    // other failure is the generic message 5.
                    if ("900003".equals(resp.getMessage())) {
                        msg.what = 6;
                    } else {
                        msg.what = 5;
                    }
                }
                msg.sendToTarget();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            circleId = intent.getStringExtra("circle_id");
        }
        // Marks the cover as already selected, so the watcher's button styling depends only on
        // whether the name is non-blank.
        coverSelected = true;
        nameInput.addTextChangedListener(new SubjectNameWatcher());
    }

    @Override
    protected final void onViewsReady() {
        defaultCoverView.setText(R.string.upload_subject_cover);
    }

    @Override
    protected final void initBeforeContent() {
        setTitleText(R.string.create_subject);
    }

    @Override
    protected final void onInitData() {
        nameView.setText(R.string.subject_name);
    }

    @Override
    protected final void onInitListeners() {
        nameInput.setHint(R.string.subject_name_hint);
    }

    @Override
    protected final void onInitHeader() {
        descView.setText(R.string.subject_desc);
    }

    @Override
    protected final void onInitExtras() {
        descInput.setHint(R.string.subject_desc_hint);
    }

    @Override
    public final void submit() {
        // Validation stops at the first failing rule and shows its toast. Lengths count the
        // untrimmed text, so " a" has length 2 and passes the minimum, while a 16-character name
        // fails the maximum of 15. A description is checked only after the name passes, with a
        // limit of 100 characters.
        boolean basicValid = false;
        subjectName = getNameText();
        if (TextUtils.isEmpty(subjectName) || TextUtils.getTrimmedLength(subjectName) == 0) {
            basicValid = false;
            ToastUtil.show(R.string.subject_name_empty);
        } else if (subjectName.length() < 2) {
            ToastUtil.show(R.string.subject_name_less_char);
        } else if (subjectName.length() > 15) {
            ToastUtil.show(R.string.subject_name_more_char);
        } else if (CommonUtils.isInvalidText(subjectName)) {
            basicValid = false;
            ToastUtil.show(R.string.topic_name_format_error);
        } else {
            basicValid = true;
            subjectDesc = getDescText();
            if (subjectDesc.length() > 100) {
                basicValid = false;
                ToastUtil.show(R.string.subject_desc_more_char);
            } else if (CommonUtils.isInvalidText(subjectDesc)) {
                basicValid = false;
                ToastUtil.show(R.string.topic_desc_format_error);
            }
        }

        boolean coverValid = false;
        if (basicValid) {
            coverValid = true;
            // A cover path is required even when the text is valid; without one no request is
            // sent.
            if (TextUtils.isEmpty(coverPath)) {
                coverValid = false;
                ToastUtil.show(R.string.please_upload_topic_cover);
            }

            if (coverValid) {
                // Disabling the button blocks a second submit while the chain runs. Messages 2, 3,
                // 5, 6 and 7 turn it back on, and message 4 finishes the activity.
                nextView.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation(AnimationUtils.loadAnimation(
                        CreateTopicActivity.this, R.anim.comment_sending));

                // First network step; its result arrives in serviceCallback under the check tag
                // and, on success, continues in handler message 1.
                CircleService.INSTANCE.checkSubjectName(subjectName, circleId, serviceCallback);
            }
        }
    }

    @Override
    public void cropImage(String path) {

    }

    @Override
    public void onUploadCompleted(String id, String extra) {
        if (id.equals(coverUploadId)) {
            UploadManager.getInstance().release();
            UploadManager.getInstance().removeListener(this);
            sendCoverUpdateFailed();
        }
    }

    @Override
    public void onUploadFailed(String id, String extra) {
        // A failed upload for this task releases the manager, detaches this listener and posts
        // message 7.
        if (id.equals(coverUploadId)) {
            UploadManager.getInstance().release();
            UploadManager.getInstance().removeListener(this);
            sendCoverUpdateFailed();
        }
    }

    @Override
    public void onUploadStarted(String id, Object data) {

    }

    @Override
    public void onUploadResult(String uploadId, Object obj) {
        // Only the upload started in message 1 is handled here, and the listener is removed first
        // so no further events reach this activity. The upload's String result and its id go to
        // createSubject with the saved form values, and the outcome returns under the create tag.
        if (uploadId.equals(coverUploadId)) {
            UploadManager.getInstance().release();
            UploadManager.getInstance().removeListener(this);

            CircleService.INSTANCE.createSubject((String) obj, coverUploadId, circleId, subjectName,
                    subjectDesc, serviceCallback);
        }
    }

    private void sendCoverUpdateFailed() {
        Message msg = handler.obtainMessage();
        msg.what = 7;
        msg.sendToTarget();
    }

    /**
     * Keeps formValid in step with the name field and restyles nextView. TextWatcher calls
     * onTextChanged before afterTextChanged, so the flag is already updated when the background is
     * chosen.
     */
    final class SubjectNameWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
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
            subjectName = getNameText();
            if (TextUtils.isEmpty(subjectName) || TextUtils.getTrimmedLength(subjectName) == 0) {
                formValid = false;
            } else {
                formValid = true;
            }
        }
    }

}
