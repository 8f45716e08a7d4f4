/*
 * Screen for applying to create a circle: the user enters a name and description, picks a cover
 * and accepts the rules before submitting. The text watchers and the agree checkbox keep three
 * inherited flags that recolour the next button. onSubmit validates the form and sends the name to
 * the presenter through uploadCover. The presenter answers through the View2 callbacks.
 * showSuccess starts the cover upload; showStatus, showErrorStatus, showError and onCoverUploaded
 * close the progress or dialog, show a toast, and either finish on success or re-enable the next
 * button.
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
import android.widget.CompoundButton;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.presenter.CircleTopicContract2;
import cn.dradaria.neoshare.circle.presenter.CoverUploadPresenter;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CreateCircleActivity extends BaseCreateCircleAndTopicActivity implements
        CircleTopicContract2.View2 {
    /**
     * Filled by validateInput and returned to the presenter through getCircleName; circleDesc is
     * set only after the name has passed every check.
     */
    private String circleName;
    private String categoryId;
    /**
     * Assigned only through setPresenter. onCreate calls onReset on it right after constructing
     * CoverUploadPresenter, so that constructor must register itself here.
     */
    private CircleTopicContract2.Presenter presenter;
    private String circleDesc;
    /**
     * Loading dialog created in uploadCover; it stays non-null until a callback calls
     * dismissDialog.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        super.setAgreeVisible(true);
        // Must run before the presenter is built, because categoryId is passed into its
        // constructor.
        readIntent();
        nameInput.addTextChangedListener(new NameWatcher());
        descInput.addTextChangedListener(new DescWatcher());
        agreeCheckBox.setOnCheckedChangeListener(new AgreeCheckListener());
        new CoverUploadPresenter(this, categoryId);
        presenter.onReset();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            categoryId = intent.getStringExtra("circle_category_id");
        }
    }


    /**
     * Each of these base-class hooks sets one label, hint or the title for the circle version of
     * the shared form.
     */
    @Override
    protected void onPrepareContent() {
        nameView.setText(R.string.circle_name);
    }

    @Override
    protected void onSetupListeners() {
        nameInput.setHint(R.string.circle_name_hint);
    }

    @Override
    protected void onSetupDefaults() {
        descView.setText(R.string.circle_desc);
    }

    @Override
    protected void onSetupValidation() {
        descInput.setHint(R.string.circle_desc_hint);
    }

    @Override
    protected void onSetupExtras() {
        setTitleText(R.string.create_circle);
    }

    /**
     * validateCover runs only when the input is valid, so each tap shows at most one toast. The
     * next button stays disabled and the spinner runs until a presenter callback re-enables it or
     * the screen finishes.
     */
    @Override
    protected void onSubmit() {
        if (validateInput() && validateCover()) {
            nextView.setEnabled(false);
            progressView.setVisibility(View.VISIBLE);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.comment_sending);
            progressView.startAnimation(rotate);
            presenter.uploadCover(getNameText());
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast. The name must
     * not be blank, must be 2 to 15 characters and must have no emoji; then the description must
     * not be blank, must be 10 to 100 characters and must have no emoji. Lengths count untrimmed
     * characters, so " a" (a space plus a letter) passes the 2-character minimum. A 9-character
     * description fails with circle_desc_less_char.
     */
    private boolean validateInput() {
        boolean flag = false;
        // name
        circleName = getNameText();
        if (TextUtils.isEmpty(circleName) || TextUtils.getTrimmedLength(circleName) == 0) {
            ToastUtil.showToast(R.string.circle_name_empty);
        } else {
            if (circleName.length() < 2) {
                ToastUtil.showToast(R.string.circle_name_less_char);
            } else if (circleName.length() > 15) {
                ToastUtil.showToast(R.string.circle_name_more_char);
            } else if (CommonUtils.containsEmoji(circleName)) {
                ToastUtil.showToast(R.string.circle_name_format_error);
            } else {
                // desc
                circleDesc = getDescText();
                if (TextUtils.isEmpty(circleDesc) || TextUtils.getTrimmedLength(circleDesc) == 0) {
                    ToastUtil.showToast(R.string.circle_desc_empty);
                } else {
                    if (circleDesc.length() < 10) {
                        ToastUtil.showToast(R.string.circle_desc_less_char);
                    } else if (circleDesc.length() > 100) {
                        ToastUtil.showToast(R.string.circle_desc_more_char);
                    } else if (CommonUtils.containsEmoji(circleDesc)) {
                        ToastUtil.showToast(R.string.circle_desc_format_error);
                    } else {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * backgroundPath is the inherited local cover path; without one the form cannot be submitted.
     */
    private boolean validateCover() {
        if (TextUtils.isEmpty(backgroundPath)) {
            ToastUtil.showToast(R.string.please_upload_circle_cover);
            return false;
        }
        return true;
    }

    /**
     * Second step, run after showSuccess. It shows the loading dialog and uploads the file at
     * backgroundPath; the result comes back through showStatus, showErrorStatus or
     * onCoverUploaded.
     */
    private void uploadCover() {
        dialog = CommonUtils.showLoadingDialog(this, getString(R.string.cover_upload));
        presenter.startCoverUpload(backgroundPath);
    }

    @Override
    protected void onInitCompleted() {
        defaultCoverView.setText(R.string.upload_circle_cover);
    }

    /**
     * Only the background drawable changes, and it shows the enabled look only when name,
     * description and agreement are all set. setEnabled is not touched, so onSubmit still runs its
     * own checks.
     */
    class AgreeCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            NeoLog.debug("CreateCircleActivity", "agree checkbox" + isChecked);
            agreementAccepted = isChecked;
            if (nameFilled && descFilled && agreementAccepted) {
                nextView.setBackgroundResource(R.drawable.btn_bg_enable);
            } else {
                nextView.setBackgroundResource(R.drawable.btn_bg);
            }
        }
    }

    class NameWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            NeoLog.error("circle", "name onTextChanged");
            String name = s.toString();
            // Text made only of whitespace counts as not filled.
            if (TextUtils.isEmpty(name) || TextUtils.getTrimmedLength(name) == 0) {
                nameFilled = false;
            } else {
                nameFilled = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            NeoLog.error("circle", "name afterTextChanged");
            // Evaluated after every edit, using the flag that onTextChanged has just set.
            if (nameFilled && descFilled && agreementAccepted) {
                nextView.setBackgroundResource(R.drawable.btn_bg_enable);
            } else {
                nextView.setBackgroundResource(R.drawable.btn_bg);
            }
        }
    }

    class DescWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String desc = s.toString();
            if (TextUtils.isEmpty(desc) || TextUtils.getTrimmedLength(desc) == 0) {
                descFilled = false;
            } else {
                descFilled = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            NeoLog.error("circle", "desc afterTextChanged");
            // 名称和描述都不为空且已同意协议才能下一步
            if (nameFilled && descFilled && agreementAccepted) {
                nextView.setBackgroundResource(R.drawable.btn_bg_enable);
            } else {
                nextView.setBackgroundResource(R.drawable.btn_bg);
            }
        }
    }

    /**
     * Clearing the field makes later calls do nothing until a new dialog is shown.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openApplySuccess() {
        Intent intent = new Intent(this, CircleSubmitApplySuccActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(CircleTopicContract2.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Notifies the presenter after the activity has been torn down.
        presenter.onUpdate();
    }

    @Override
    public void showSuccess() {
        hideProgress();
        uploadCover();
    }

    @Override
    public void showError(String msg) {
        // Message "900001" means the name is already taken; any other message is shown as a failed
        // name check, like a network error.
        if("900001".equals(msg)){
            hideProgress();
            nextView.setEnabled(true);
            ToastUtil.showToast(XApplication.getXResource().getString(R.string
                    .same_circle_create_fail));
        } else {
            showNetworkError();
        }
    }

    /**
     * Also reached from showError for any message other than "900001"; it re-enables next so the
     * user can submit again.
     */
    @Override
    public void showNetworkError() {
        hideProgress();
        nextView.setEnabled(true);
        ToastUtil.showToast(R.string.check_circle_name_fail);
    }

    /**
     * Result 5 is a submitted application: the dialog closes, the success screen opens and this
     * screen finishes. Result 6 means the cover was missing, and the form stays open for a retry.
     * Other values are ignored.
     */
    @Override
    public void showStatus(int result) {
        if (result == 5) {
            dismissDialog();
            ToastUtil.showToast(XApplication.getXResource().getString(R.string
                    .apply_submit_succ));
            openApplySuccess();
            finish();
        } else if (result == 6) {
            dismissDialog();
            ToastUtil.showToast(XApplication.getXResource().getString(R.string.cover_not_exist));
            nextView.setEnabled(true);
        }
    }

    @Override
    public void showErrorStatus(int result) {
        if (result == 7) {
            dismissDialog();
            ToastUtil.showToast(XApplication.getXResource().getString(R.string.apply_submit_fail));
            nextView.setEnabled(true);
        }
    }

    @Override
    public void onCoverUploaded() {
        dismissDialog();
        nextView.setEnabled(true);
        ToastUtil.showToast(XApplication.getXResource().getString(R.string.update_cover_fail));
    }

    @Override
    public String getCircleName() {
        return circleName;
    }

    @Override
    public String getCircleDescription() {
        return circleDesc;
    }

    @Override
    public void onAgreeStandardClick() {
        Intent intent = new Intent(getContext(),WebviewActivity.class);
        String url = ApiUrls.circleManagerRulesUrl();
        intent.putExtra("url", url);
        startActivity(intent);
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
