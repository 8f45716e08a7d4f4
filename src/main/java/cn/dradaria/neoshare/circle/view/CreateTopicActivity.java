/*
 * Form for creating a topic inside a circle, sharing the name, description and cover layout of its
 * base class. The circle id comes from the intent and is passed both to CircleCreatePresenter and
 * to createCircle on submit. After the local checks, the first request is answered by showStatus 1
 * or 2 or showErrorStatus 3, and the cover upload by showStatus with a message (4 or 6),
 * showCoverError 5 or showCreated. On success, the new topic's detail screen opens with the
 * returned id and this screen finishes with RESULT_OK.
 */
package cn.dradaria.neoshare.circle.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.presenter.CircleCreateContract;
import cn.dradaria.neoshare.circle.presenter.CircleCreatePresenter;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CreateTopicActivity extends BaseCreateCircleAndTopicActivity implements
        CircleCreateContract.View2 {
    private String circleId;
    private String topicName;
    /**
     * Assigned only through setPresenter, so CircleCreatePresenter's constructor has to call it
     * before onSubmit can use the field.
     */
    private CircleCreateContract.Presenter presenter;
    private Dialog dialog;
    private String topicDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setupToolbar();
        //初始化时，默认描述已满
        descFilled = true;
        // The description is optional here, so only a name watcher is attached, and the next
        // button's look depends on the name alone.
        nameInput.addTextChangedListener(new TopicNameWatcher());
        // setupToolbar has already read circleId, so the presenter receives the value from the
        // intent.
        new CircleCreatePresenter(this, circleId);
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onInitCompleted() {
        defaultCoverView.setText(R.string.upload_subject_cover);
    }

    /**
     * Reads circle_id from the launching intent; with no intent, circleId stays null.
     */
    private void setupToolbar() {
        Intent intent = getIntent();
        if (intent != null) {
            circleId = intent.getStringExtra("circle_id");
        }
    }

    @Override
    protected void onSetupExtras() {
        super.setTitleText(R.string.create_subject);
    }

    @Override
    protected void onPrepareContent() {
        nameView.setText(R.string.subject_name);
    }

    @Override
    protected void onSetupListeners() {
        nameInput.setHint(R.string.subject_name_hint);
    }

    @Override
    protected void onSetupDefaults() {
        descView.setText(R.string.subject_desc);
    }

    @Override
    protected void onSetupValidation() {
        descInput.setHint(R.string.subject_desc_hint);
    }

    /**
     * Local checks come first: the text, then the cover path through hideKeyboard. After that,
     * submission is locked and the spinner runs while topicName and circleId go to the presenter's
     * createCircle.
     */
    @Override
    public void onSubmit() {
        if (validateInput() && hideKeyboard()) {
            nextView.setEnabled(false);
            progressView.setVisibility(View.VISIBLE);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.comment_sending);
            progressView.startAnimation(rotate);
            presenter.createCircle(topicName, circleId);
        }
    }

    /**
     * Returns false with a toast when no cover path has been chosen.
     */
    private boolean hideKeyboard() {
        if (TextUtils.isEmpty(backgroundPath)) {
            ToastUtil.showToast(R.string.please_upload_topic_cover);
            return false;
        }
        return true;
    }

    /**
     * The name rules match the circle form: not blank, 2 to 15 characters, no emoji. The
     * description has only a 100-character cap and an emoji check, with no emptiness or
     * minimum-length check. A 101-character description gets subject_desc_more_char.
     */
    private boolean validateInput() {
        boolean flag = false;
        topicName = getNameText();
        if (TextUtils.isEmpty(topicName) || TextUtils.getTrimmedLength(topicName) == 0) {
            ToastUtil.showToast(R.string.subject_name_empty);
        } else {
            if (topicName.length() < 2) {
                ToastUtil.showToast(R.string.subject_name_less_char);
            } else if (topicName.length() > 15) {
                ToastUtil.showToast(R.string.subject_name_more_char);
            } else if (CommonUtils.containsEmoji(topicName)) {
                ToastUtil.showToast(R.string.topic_name_format_error);
            } else {
                topicDesc = getDescText();
                if (topicDesc.length() > 100) {
                    ToastUtil.showToast(R.string.subject_desc_more_char);
                } else if (CommonUtils.containsEmoji(topicDesc)) {
                    ToastUtil.showToast(R.string.topic_desc_format_error);
                } else {
                    flag = true;
                }
            }
        }
         return flag;
    }

    /**
     * Runs after showStatus(1); the dialog stays up until a cover callback dismisses it.
     */
    private void uploadCover() {
        dialog = CommonUtils.showLoadingDialog(this, getString(R.string.cover_upload));
        presenter.startCoverUpload(backgroundPath);
    }

    class TopicNameWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads through getNameText() rather than s and stores the result in topicName;
            // validateInput reads the name again on submit.
            topicName = getNameText();
            if (TextUtils.isEmpty(topicName) || TextUtils.getTrimmedLength(topicName) == 0) {
                nameFilled = false;
            } else {
                nameFilled = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // descFilled stays true in this class, so in practice only the name decides the look.
            if (nameFilled && descFilled) {
                nextView.setBackgroundResource(R.drawable.btn_bg_enable);
            } else {
                nextView.setBackgroundResource(R.drawable.btn_bg);
            }
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Opens CircleTopicDetailActivity for the given id in a new task.
     */
    private void cropCoverImage(String subjectId) {
        Intent intent = new Intent(CreateTopicActivity.this, CircleTopicDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subject", subjectId);
        CreateTopicActivity.this.startActivity(intent);
    }

    @Override
    public void showStatus(int result) {
        // Code 2 re-enables the form with a same-name toast; code 1 moves on to the cover upload.
        if (result == 2) {
            hideProgress();
            nextView.setEnabled(true);
            ToastUtil.showToast(XApplication.getXResource().getString(R.string
                    .same_subject_create_fail));
        } else if (result == 1) {
            hideProgress();
            uploadCover();
        }
    }

    @Override
    public void showErrorStatus(int result) {
        // The toast depends on whether the network is available at the moment of failure.
        if (result == 3) {
            hideProgress();
            nextView.setEnabled(true);
            if (NetworkUtils.isNetworkAvailable()) {
                ToastUtil.showToast(R.string.check_subject_name_fail);
            } else {
                ToastUtil.showToast(R.string.network_not_connected);
            }
        }
    }

    @Override
    public void showStatus(int result, String msg) {
        if (result == 4) {
            dismissDialog();
            ToastUtil.showToast(XApplication.getXResource().getString(R.string
                    .create_subject_succ));
            cropCoverImage(msg);
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (result == 6) {
            dismissDialog();
            ToastUtil.showToast(XApplication.getXResource().getString(R.string.cover_not_exist));
            nextView.setEnabled(true);
        }
    }

    @Override
    public void showCoverError(int result) {
        if (result == 5) {
            dismissDialog();
            ToastUtil.showToast(XApplication.getXResource().getString(R.string
                    .create_subject_fail));
            nextView.setEnabled(true);
        }
    }

    @Override
    public void showCreated() {
        dismissDialog();
        ToastUtil.showToast(XApplication.getXResource().getString(R.string.update_cover_fail));
        nextView.setEnabled(true);
    }

    @Override
    public String getCircleName() {
        return topicName;
    }

    @Override
    public String getCircleDescription() {
        return topicDesc;
    }

    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(CircleCreateContract.Presenter presenter) {
        this.presenter = presenter;
    }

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
