/*
 * Lets a user apply to become master of a circle by typing a reason and submitting it. The circle
 * id and name come from intent extras: the name fills the input hint, and a missing id closes the
 * screen at once. A TextWatcher attaches the commit button's click listener only while the trimmed
 * text is non-empty. onClick validates the reason and then calls CircleService with the
 * "apply_circle_master" tag. The callback hides the loading view through the handler, shows a
 * toast for the server's reply, and finishes the activity on success.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.StringUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

public class CircleApplyMasterActivity extends AbstractActivity implements
        View.OnClickListener {

    private String circleId;
    private String circleName;
    private EditText reasonInput;
    private Button commitButton;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.circle_apply_circle_master_activity);
        circleId = this.getIntent().getStringExtra("circle_id");
        circleName = this.getIntent().getStringExtra("circle_name");
        showBackView();
        setTitleText(R.string.apply_circle_master);
        reasonInput = (EditText) findViewById(R.id.apply_master_reason);
        reasonInput.setHint(getResources().getString(
                R.string.apply_circle_master_hint, circleName));
        commitButton = (Button) findViewById(R.id.btn_commit_apply);

        // The button is switched on and off by swapping its click listener and background, not
        // with setEnabled. Before the first edit no listener is set, so taps do nothing until the
        // user types.
        reasonInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (TextUtils.isEmpty(text)) {
                    commitButton.setOnClickListener(null);
                    commitButton
                            .setBackgroundResource(R.drawable.selector_btn_apply_master_disable);
                } else {
                    commitButton.setOnClickListener(CircleApplyMasterActivity.this);
                    commitButton
                            .setBackgroundResource(R.drawable.selector_btn_apply_master_enable);
                }
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loadingView);

        // An empty or missing circle id cannot be submitted, so the screen closes right after the
        // toast.
        if (TextUtils.isEmpty(circleId)) {
            ToastUtil.show("圈子错误，请刷新后重试");
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_commit_apply:
            String reason = reasonInput.getText().toString();
            // Checked again even though the watcher guards empty text; a reason made only of
            // spaces has trimmed length 0. The checks run in order: blank, emoji, then length
            // bounds.
            if (TextUtils.isEmpty(reason) || TextUtils.getTrimmedLength(reason) == 0) {
                ToastUtil.show(R.string.apply_master_reason_empty);
                break;
            }

            if (StringUtils.containsEmoji(reason)) {
                ToastUtil.show(R.string.apply_master_reason_emoji);
                break;
            }

            // Lengths are measured on the untrimmed text, so spaces count. For example, two spaces
            // plus 8 letters has length 10 and passes. The accepted range is 10 to 30 characters
            // inclusive.
            if (reason.length() < 10) {
                ToastUtil.show(R.string.apply_master_reason_less);
                break;
            }

            if (reason.length() > 30) {
                ToastUtil.show(R.string.apply_master_reason_more);
                break;
            }

            // Shown before the request and hidden only by HANDLE_APPLY_FINISH, which both callback
            // methods send for this tag.
            loadingView.showLoading();
            CircleService.INSTANCE.applyCircleMaster(circleId, reason,
                    "apply_circle_master", requestCallback);
            break;

        }
    }

    ServiceCallback requestCallback = new ServiceCallback() {

        @Override
        public void onSuccess(String data, String requestType) {
            AppLog.error("s", "response data:" + data);
            if ("apply_circle_master".equals(requestType)) {
                // The base parser is enough here, since only the error code and message are read
                // and no payload is used.
                JsonBaseParser resp = new JsonBaseParser();
                resp.onRawResponse(data);
                // The loading view is hidden for every outcome before the result is checked; the
                // hide runs later, on the handler's thread.
                handler.sendEmptyMessage(HANDLE_APPLY_FINISH);
                if (1 == resp.getErrorCode()) {
                    ToastUtil.show(R.string.apply_master_send_success);
                    finish();
                } else {
                    // On failure, the message field holds the code string compared below. "1001"
                    // goes to the auth error handler, each known code shows its own string, and
                    // any other code shows the unknown-error text followed by the raw code.
                    String errorCode = resp.getMessage();
                    if ("1001".equals(errorCode)) {// 1001
                        CommonUtils.handleAuthError(getApplicationContext(),
                                "apply_circle_master");
                    } else if ("900009".equals(errorCode)) {// 900009
                        ToastUtil.show(R.string.circle_not_exist);
                    } else if ("900004".equals(errorCode)) {// 900004
                        ToastUtil.show(R.string.apply_circle_master_not_in_circle);
                    } else if ("900012"
                            .equals(errorCode)) {// 900012,身份大于3了
                        ToastUtil.show(R.string.apply_master_more_than_three_circle);
                    } else if ("900013".equals(errorCode)) {// 900013,已经申请，处理中
                        ToastUtil.show(R.string.apply_master_waiting_process);
                    } else if ("900014"
                            .equals(errorCode)) {// 900014,自已已经是圈主
                        ToastUtil.show(R.string.apply_master_already_master);
                    } else {
                        ToastUtil.show(getString(R.string.unknow_error) + " : "
                                + errorCode);
                    }
                }
            }
        }

        @Override
        public void onError(ServiceError error, String requestType) {
            // Transport failures show the ServiceError message as a toast after the loading view
            // is hidden; the activity stays open so the user can submit again.
            if ("apply_circle_master".equals(requestType)) {
                handler.sendEmptyMessage(HANDLE_APPLY_FINISH);
                ToastUtil.show(error.getMessage());
            }
        }

    };

    private final static int HANDLE_APPLY_FINISH = 7;// 申请结束
    private final static int HANDLE_TOKEN_INVALID = 1;// token失效,需要重新刷新
    private final static int HANDLE_CIRCLE_NOT_EXIST = 2;// 圈子已经不存在了
    private final static int HANDLE_NOT_IN_CIRCLE = 3;// 不在圈子里
    private final static int HANDLE_MASTER_MORE_THAN_ONE_CIRCLE = 4;// 需要你的身份小于3次
    private final static int HANDLE_UNKNOWN_ERROR = 5;// 未知错误
    private final static int HANDLE_STRING_MESSAGE = 6;//异常状态返回message,obj就是message

    /**
     * HANDLE_APPLY_FINISH hides the loading view. The other codes either run auth error handling
     * or show their text inside the loading view rather than as a toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLE_APPLY_FINISH:
                loadingView.hideLoading();
                break;
            case HANDLE_TOKEN_INVALID:
                CommonUtils.handleAuthError(getApplicationContext(),
                        "apply_circle_master");
                break;
            case HANDLE_CIRCLE_NOT_EXIST:
                loadingView.showMessage(getString(R.string.circle_not_exist));
                break;
            case HANDLE_NOT_IN_CIRCLE:
                loadingView
                        .showMessage(getString(R.string.apply_circle_master_not_in_circle));
                break;
            case HANDLE_MASTER_MORE_THAN_ONE_CIRCLE:
                loadingView.showMessage(getString(R.string.apply_master_more_than_three_circle));
                break;
            case HANDLE_UNKNOWN_ERROR:
                loadingView.showMessage(getString(R.string.unknow_error));
                break;
            case HANDLE_STRING_MESSAGE:
                // msg.obj must be a String here, or the cast throws ClassCastException.
                loadingView.showMessage((String)msg.obj);
                break;
            }
        }
    };
}
