/*
 * Shows a certification checklist. It fetches a Counters object through UserInfoRequest, shows
 * five of its counts as passed or to-do rows, and uses fansCount as the overall application state
 * that labels and colours the submit button. The fetched Counters is kept in certificateStatus,
 * which hasMissingInfo, the click handler and onActivityResult all read, so the callback stores it
 * before any row is drawn. Rows still at 0 become clickable and open other pages or close this
 * one. Submit opens CertificateInfoActivity in state 3 and shows a toast in state 2. In any other
 * state it fetches CertificateInfo once no row is 0, then opens CertificateApplyActivity for a
 * result.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.login.CertificationActivity;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request3.CertificateInfoRequest;
import cn.dradaria.neoshare.network.request3.UserInfoRequest;
import cn.dradaria.neoshare.profile.model.CertificateInfo;
import cn.dradaria.neoshare.profile.model.Counters;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.LogUtil;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 认证-检测用户状态
 */
@Instrumented
public class CertificateCheckActivity extends NeoBaseActivity implements View.OnClickListener {

    /**
     * The five status rows, filled by setStatusView. Rows at 0, except the fans row, also become
     * click targets.
     */
    private TextView statusAvatar;
    private TextView statusNick;
    private TextView statusRealName;
    private TextView statusPost;
    private TextView statusFans;
    /**
     * Its label and background follow certificateStatus.fansCount and the five row counts.
     */
    private TextView submitButton;
    private CertificateInfoRequest certificateInfoRequest;
    /**
     * Kept so a later load or onDestroy can cancel the status fetch.
     */
    private UserInfoRequest certificateStatusRequest;
    /**
     * Null until the status fetch succeeds. The submit handler and onActivityResult skip their
     * work while it is null.
     */
    private Counters certificateStatus;
    /**
     * Latest CertificateInfo from requestCertificateInfo. It is read only inside that request's
     * callback.
     */
    private CertificateInfo certificateInfo;
    /**
     * Read from the launch Intent in loadCertificateStatus, and false when the extra or the Intent
     * is absent. Decides whether tapping the avatar row opens ProfileSettingActivity before
     * finishing.
     */
    private boolean launchProfileSetting = false;

    /**
     * startSetting travels under the "launchProfileSetting" key, which loadCertificateStatus reads
     * back.
     */
    public static void start(Activity act, boolean startSetting) {
        Intent intent = new Intent(act, CertificateCheckActivity.class);
        intent.putExtra("launchProfileSetting", startSetting);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracing hooks bracket the whole creation: start comes before super.onCreate, and end
        // comes after the status fetch is issued.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_check);
        bindViews();
        showBackView();
        setTitleText(R.string.v_check_title);
        // Third title-bar action; a tap on it arrives in onNextClick.
        showNext3View(R.string.v_check_about, getResources().getColor(R.color.dd191d));
        // Runs after bindViews, because its callback writes into the bound views.
        loadCertificateStatus();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void loadCertificateStatus() {
        Intent intent = getIntent();
        if (intent == null) {
            launchProfileSetting = false;
        } else {
            launchProfileSetting = intent.getBooleanExtra("launchProfileSetting", false);
        }

        // An earlier request is cancelled before its reference is overwritten.
        if (certificateStatusRequest != null) {
            certificateStatusRequest.cancel();
        }

        certificateStatusRequest = new UserInfoRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                showCertificateStatus((Counters) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                ToastUtil.showToast(R.string.network_error_retry);
            }

            // Stores the result before drawing, because the outer showCertificateStatus calls
            // hasMissingInfo, which reads the field rather than its argument.
            public void showCertificateStatus(Counters counters) {
                certificateStatus = counters;
                CertificateCheckActivity.this.showCertificateStatus(counters);
            }
        });
        certificateStatusRequest.execute();
    }

    /**
     * A null Counters draws nothing, and certificateStatus is then null too, so submit taps do
     * nothing.
     */
    private void showCertificateStatus(final Counters counters) {
        if (counters != null) {
            setStatusView(statusAvatar, counters.followingCount);
            setStatusView(statusNick, counters.postCount);
            setStatusView(statusRealName, counters.likeCount);
            setStatusView(statusPost, counters.commentCount);
            setStatusView(statusFans, counters.shareCount);
            // fansCount 3 gets the check-info label on white, and 1 gets the jump label on white.
            // Any other value, such as 0 or 2, gets the jump label on grey.
            if (counters.fansCount == 3) {
                submitButton.setText(R.string.certificate_check_check_info);
                submitButton.setBackgroundColor(getResources().getColor(R.color.white));
            } else if (counters.fansCount == 1) {
                submitButton.setText(R.string.v_check_jump);
                submitButton.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                submitButton.setText(R.string.v_check_jump);
                submitButton.setBackgroundColor(getResources().getColor(R.color.dcdcdc));
            }
            // Grey overrides the colour chosen above whenever a row is 0. For example, fansCount 1
            // with likeCount 0 keeps the jump label but turns grey.
            if (hasMissingInfo()) {
                submitButton.setBackgroundColor(getResources().getColor(R.color.dcdcdc));
            }

        }
    }

    /**
     * True when any of the five row counts is 0. It dereferences certificateStatus directly, so
     * the status must already be loaded.
     */
    private boolean hasMissingInfo() {
        return certificateStatus.followingCount == 0 || certificateStatus.postCount == 0
                || certificateStatus.likeCount == 0 || certificateStatus.commentCount == 0 ||
                certificateStatus.shareCount == 0;
    }

    /**
     * Maps one count to a row: 1 shows as passed and 0 as not yet done. Any other value leaves the
     * row as the layout defines it.
     */
    private void setStatusView(TextView statusView, int certificate) {
        if (1 == certificate) {
            statusView.setText(R.string.v_check_pass);//涉及到服务端0和1的不同状态
            statusView.setBackgroundResource(R.drawable.shape_rectangle_gray_fill);
            statusView.setTextColor(getResources().getColor(R.color.white));
        } else if (certificate ==0) {
            statusView.setTextColor(getResources().getColor(R.color.black));
            // The fans row is matched by identity. At 0 it gets a filled 'not pass' look and no
            // click listener, so onClick has no case for it, while the other rows at 0 become
            // clickable.
            if (statusView == statusFans) {
                statusView.setText(R.string.v_check_not_pass);
                statusView.setBackgroundResource(R.drawable.shape_rectangle_gray_fill);
            } else {
                statusView.setText(R.string.v_check_go_pass);
                statusView.setBackgroundResource(R.drawable.shape_rectangle_gray);
                statusView.setOnClickListener(this);
            }
        }
    }

    private void bindViews() {
        statusAvatar = (TextView) findViewById(R.id.tv_status_avatar);
        statusNick = (TextView) findViewById(R.id.tv_status_nick);
        statusRealName = (TextView) findViewById(R.id.tv_status_real_name);
        statusPost = (TextView) findViewById(R.id.tv_status_post);
        statusFans = (TextView) findViewById(R.id.tv_status_fans);
        submitButton = (TextView) findViewById(R.id.tv_submit);
        // Only the submit button gets its listener here; the status rows get theirs in
        // setStatusView.
        submitButton.setOnClickListener(this);
    }

    /**
     * Handles the title-bar action added by showNext3View by opening WebviewActivity on
     * ApiUrls.aboutBigVUrl().
     */
    @Override
    protected void onNextClick() {
        super.onNextClick();
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("url", ApiUrls.aboutBigVUrl());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.tv_status_avatar: {
                // The avatar row finishes this page either way. When launched with
                // launchProfileSetting it first opens the current user's profile settings.
                if (launchProfileSetting) {
                    ProfileSettingActivity.startForCurrentUser(this);
                }
                finish();
                break;
            }
            case R.id.tv_status_nick: {
                finish();
                break;
            }
            // Opens image selection and, unlike the avatar and nick rows, keeps this page open.
            case R.id.tv_status_post: {
                Intent intent = new Intent();
                intent.setClass(getContext(), ImageSelectionActivity.class);
                startActivity(intent);
                break;
            }
            // certificateStatus is always set here, because this view only gets its listener from
            // a loaded status.
            case R.id.tv_status_real_name: {
                Intent i = new Intent(getContext(), CertificationActivity.class);
                // The certification page receives certificateStatus.title under the "url" key.
                i.putExtra("url", certificateStatus.title);
                i.putExtra("from", "show_certification");
                startActivity(i);
                break;
            }
            case R.id.tv_submit:
                // Before the status has loaded, a submit tap does nothing.
                if(certificateStatus != null) {
                    LogUtil.debug("CertificateCheckActivity", "authState ==" + certificateStatus.fansCount);
                    // State 3 replaces this page with CertificateInfoActivity, and state 2 only
                    // shows a toast. Any other state requests certificate info, but only when no
                    // row count is 0.
                    if (certificateStatus.fansCount == 3) {
                        startActivity(new Intent(getContext(), CertificateInfoActivity.class));
                        finish();
                    } else if (certificateStatus.fansCount == 2) {
                        ToastUtil.showToast(R.string.v_apply_submit_success);
                    } else {
                        //检测项全部通过后才请求认证信息并跳转到申请页
                        if(!hasMissingInfo()){
                            requestCertificateInfo();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (certificateStatusRequest != null) {
            certificateStatusRequest.cancel();
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        //申请提交成功以后，提交按钮变灰
        // A page recreated meanwhile has no status until its reload, which then brings state 2.
        if (arg0 == 1 && arg1 == 2 && certificateStatus != null) {
            submitButton.setBackgroundColor(getResources().getColor(R.color.dcdcdc));
            // With state 2, a later submit tap shows the toast instead of reopening the apply
            // page.
            certificateStatus.fansCount = 2;
        }
    }

    /**
     * Fetches CertificateInfo and opens CertificateApplyActivity from the callback. Any earlier
     * request is cancelled before being replaced.
     */
    private void requestCertificateInfo() {
        if (certificateInfoRequest != null) {
            certificateInfoRequest.cancel();
        }

        certificateInfoRequest = new CertificateInfoRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleCertificateInfo((CertificateInfo) result);
            }

            @Override
            public void onFail(NetworkException exception) {
                ToastUtil.showToast(R.string.network_error_retry);
            }

            public void handleCertificateInfo(CertificateInfo certificateInfo) {
                LogUtil.debug("CertificateCheckActivity", "certificateInfo: " + certificateInfo);
                CertificateCheckActivity.this.certificateInfo = certificateInfo;
                Intent intent = new Intent(getContext(), CertificateApplyActivity.class);
                // shouldInput is true when the info is null, or when realName, credentialsPhoto or
                // authenticateData is empty, or proveDataPhotos is null or empty. The apply page
                // then opens with no extras.
                boolean shouldInput = (CertificateCheckActivity.this.certificateInfo == null
                        || TextUtils.isEmpty(CertificateCheckActivity.this.certificateInfo.realName)
                        || TextUtils.isEmpty(CertificateCheckActivity.this.certificateInfo.credentialsPhoto)
                        || TextUtils.isEmpty(CertificateCheckActivity.this.certificateInfo.authenticateData)
                        || CertificateCheckActivity.this.certificateInfo.proveDataPhotos == null
                        || CertificateCheckActivity.this.certificateInfo.proveDataPhotos.size() == 0);
                // When every field is present, the info is passed on along with extra_reject_fill
                // set to true.
                if (!shouldInput) {
                    intent.putExtra("extra_info", certificateInfo);
                    intent.putExtra("extra_reject_fill", true);
                }
                // Request code 1 is matched in onActivityResult with the apply page's result 2.
                startActivityForResult(intent, 1);
            }
        });
        certificateInfoRequest.execute();
    }

    /**
     * The finish is reported to ActivityInfo after super.finish(), so the row handlers' finish()
     * calls are recorded too.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    /**
     * Lifecycle tracing: pause and resume report before the super call, stop reports after it, and
     * start is bracketed on both sides.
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
