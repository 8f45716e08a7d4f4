/*
 * Displays the user's certification record. It fetches CertificateInfo behind a LoadingView, fills
 * in the profile and credential fields, and offers cancel and modify buttons. Cancel asks for a
 * reason in an input dialog and sends it through ReportRequest. Modify opens
 * CertificateApplyActivity with the loaded info for a result. An authState of 4 or 5, a successful
 * modify result, or a cancel response with code 1 switches the page to a locked state: a banner,
 * inactive buttons and the commit text shown. The modify button needs the loaded info stored in
 * certificateInfo.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request3.CertificateInfoRequest;
import cn.dradaria.neoshare.network.request3.ReportRequest;
import cn.dradaria.neoshare.profile.model.CertificateInfo;
import cn.dradaria.neoshare.utils.LogUtil;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.NeoShareInputDialog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.widget.AvatarView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CertificateInfoActivity extends NeoBaseActivity implements View.OnClickListener {
    private AvatarView avatarView;
    private TextView nameText;
    private TextView signText;
    private TextView vInfoText;
    private TextView realNameText;
    private TextView idTypeText;
    private TextView idNumberText;
    private TextView phoneText;
    private TextView infoText;
    private TextView cancelButton;
    private TextView modifyButton;
    private LinearLayout buttonLayout;
    private TextView signingInfoText;
    private TextView bannerText;
    private TextView commitText;
    private LoadingView loadingView;
    private LinearLayout contentLayout;

    /**
     * Kept so onDestroy can cancel the info fetch.
     */
    private CertificateInfoRequest certificateInfoRequest;
    /**
     * Replaced on each confirmed dialog, after the earlier request is cancelled.
     */
    private ReportRequest cancelRequest;
    /**
     * Set only when the fetch returns non-null info. While it is null, the modify button does
     * nothing.
     */
    private CertificateInfo certificateInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_info);
        setTitleText(R.string.v_info_title);
        bindViews();
        showBackView();
        loadCertificateInfo();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    /**
     * Shows the loading state, then fetches. On failure the LoadingView shows its failed state and
     * contentLayout is not made visible.
     */
    private void loadCertificateInfo() {
        loadingView.showLoading();

        if (certificateInfoRequest != null) {
            certificateInfoRequest.cancel();
        }

        certificateInfoRequest = new CertificateInfoRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                showCertificateInfo((CertificateInfo) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                loadingView.showFailed();
            }

            // Content is revealed even for a null result. The fields then keep their layout text
            // and certificateInfo stays null.
            public void showCertificateInfo(CertificateInfo certificateInfo) {
                loadingView.hideLoading();
                contentLayout.setVisibility(View.VISIBLE);

                LogUtil.debug(CertificateInfoActivity.class.getSimpleName(), "certificateInfo: " + certificateInfo);
                if (certificateInfo != null) {
                    CertificateInfoActivity.this.certificateInfo = certificateInfo;
                    CertificateInfoActivity.this.showCertificateInfo(certificateInfo);
                }
            }
        });
        certificateInfoRequest.execute();
    }

    private void showCertificateInfo(final CertificateInfo certificateInfo) {
        // vType sets the avatar's level before the image is loaded into it.
        avatarView.setLevel(certificateInfo.vType);
        ImageLoader.INSTANCE.displayImage(getContext(), avatarView, certificateInfo.userImage, ImageOptions.avatarOptions(), null);
        nameText.setText(certificateInfo.nickName);
        signText.setText(certificateInfo.userSign);
        vInfoText.setText(certificateInfo.authenticateData);
        realNameText.setText(certificateInfo.realName);
        // credentialsType 1 shows the ID label and 2 the passport label. Any other value leaves
        // idTypeText unchanged.
        if (certificateInfo.credentialsType == 1) {
            idTypeText.setText(R.string.v_id_type_id);
        } else if (certificateInfo.credentialsType == 2) {
            idTypeText.setText(R.string.v_id_type_passport);
        }
        idNumberText.setText(certificateInfo.credentialsNumber);
        phoneText.setText(certificateInfo.phoneNumber);
        infoText.setText(certificateInfo.authenticateData);
        // isSale 1 shows the signed text, and any other value shows the unsigned one.
        if(certificateInfo.isSale == 1){
            signingInfoText.setText(R.string.shijie_signing_photographer);
        }
        else{
            signingInfoText.setText(R.string.un_signing);
        }
        // Only authState 4 and 5 lock the page; other states keep both buttons active.
        switch (certificateInfo.authState){
            case 4:
                //编辑提交状态
                showModifiedState();
                break;
            case 5:
                //删除申请状态
                showDeletedState();
                break;
            default:
                break;
        }
    }

    /**
     * Locks the page by clearing both listeners as well as hiding the button row, so the buttons
     * cannot fire even if shown again. It differs from showModifiedState only in the banner text.
     */
    private void showDeletedState() {
        bannerText.setVisibility(View.VISIBLE);
        bannerText.setText(R.string.v_delete_submit_success);
        cancelButton.setOnClickListener(null);
        modifyButton.setOnClickListener(null);
        buttonLayout.setVisibility(View.GONE);
        commitText.setVisibility(View.VISIBLE);
    }

    private void showModifiedState(){
        bannerText.setVisibility(View.VISIBLE);
        bannerText.setText(R.string.v_modify_submit_success);
        cancelButton.setOnClickListener(null);
        modifyButton.setOnClickListener(null);
        buttonLayout.setVisibility(View.GONE);
        commitText.setVisibility(View.VISIBLE);
    }
    private void bindViews() {
        bannerText = (TextView) findViewById(R.id.tv_top_banner);
        avatarView = (AvatarView) findViewById(R.id.iv_avatar);
        nameText = (TextView) findViewById(R.id.name);
        signText = (TextView) findViewById(R.id.sign);
        vInfoText = (TextView) findViewById(R.id.tv_v_info);
        realNameText = (TextView) findViewById(R.id.tv_real_name);
        idTypeText = (TextView) findViewById(R.id.tv_id_type);
        idNumberText = (TextView) findViewById(R.id.tv_id_number);
        phoneText = (TextView) findViewById(R.id.tv_phone);
        infoText = (TextView) findViewById(R.id.tv_info);
        cancelButton = (TextView) findViewById(R.id.tv_button_cancel);
        modifyButton = (TextView) findViewById(R.id.tv_button_modify);
        buttonLayout = (LinearLayout) findViewById(R.id.ll_bt_bg);
        signingInfoText = (TextView)findViewById(R.id.signing_info);

        // The buttons are active from the start, before the info loads, so the modify case checks
        // certificateInfo for null.
        cancelButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        commitText = (TextView) findViewById(R.id.tv_commit);
        loadingView = (LoadingView) findViewById(R.id.empty);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.tv_button_cancel:
                // The confirmed text is logged and sent as the cancellation reason through
                // cancelCertification.
                NeoShareInputDialog.showInputDialog(getSupportFragmentManager(),
                                getString(R.string.v_certificate_exit_title),
                                getString(R.string.v_certificate_exit_input_hint),
                                30)
                        .setOnInputListener(
                                new NeoShareInputDialog.OnInputListener() {

                                    @Override
                                    public void onInputConfirmed(String content) {
                                        LogUtil.debug(CertificateInfoActivity.class.getSimpleName(),
                                                "onGetMsg: " + content);
                                        cancelCertification(content);
                                    }
                                });
                break;

            case R.id.tv_button_modify:
                if (certificateInfo != null) {
                    Intent intent = new Intent(getContext(), CertificateApplyActivity.class);
                    intent.putExtra("extra_info", certificateInfo);
                    // Request code 1 pairs with the check in onActivityResult.
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // The page locks only for request 1, result 2, non-null data and modifySuccess true. For
        // example, result 2 without that extra leaves the buttons active.
        if (arg0 == 1 && arg1 == 2 && arg2 != null) {
            if (arg2.getBooleanExtra("modifySuccess", false)) {
                showModifiedState();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (certificateInfoRequest != null) {
            certificateInfoRequest.cancel();
        }
    }

    /**
     * Sends the reason through ReportRequest, after cancelling any earlier cancel request.
     */
    private void cancelCertification(String content) {
        if (cancelRequest != null) {
            cancelRequest.cancel();
        }

        cancelRequest = new ReportRequest(content, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast unchecked to ApiResponse<Void>.
                handleResponse((ApiResponse<Void>) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                ToastUtil.showToast(R.string.network_error_retry);
            }

            public void handleResponse(ApiResponse<Void> response) {
                LogUtil.debug(CertificateInfoActivity.class.getSimpleName(),
                        "response: " + response);

                // Only code 1 counts as success and locks the page. A null response or any other
                // code, such as 0, shows the failure toast and leaves the buttons active.
                if (response == null || response.getCode() != 1) {
                    ToastUtil.showToast(R.string.cancel_v_authorize_failed);
                    return;
                }else{
                    showDeletedState();
                }
            }
        });
        cancelRequest.execute();
    }

    @Override
    public void finish() {
        // finish reports to ActivityInfo after the super call.
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    /**
     * Lifecycle tracing: pause and resume report before super, stop after it, and start is
     * bracketed on both sides.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();

        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
