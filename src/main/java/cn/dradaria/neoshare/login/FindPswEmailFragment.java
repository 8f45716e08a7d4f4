/*
 * Collects an e-mail address and an image captcha and asks the account client to send a
 * password-reset mail. Progress is reported to the host through the static parentHandler set by
 * newInstance. The view is built once and kept in rootView, and building it immediately requests a
 * captcha image; the listener forwards the image to a local Handler, and showCaptcha draws it.
 * Tapping next runs validateInput and then sendResetEmail: success posts message 6 with the
 * e-mail, while failure shows a toast, fetches a fresh captcha and posts 5. The TextWatcher
 * callbacks keep next enabled only while both fields hold non-blank text.
 */
package cn.dradaria.neoshare.login;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.model.ImageCodeResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 通过邮箱找回密码
 */
@Instrumented
public class FindPswEmailFragment extends Fragment implements TextWatcher, View.OnClickListener {
    private EditText emailInput;
    private Button nextButton;
    private EditText captchaInput;
    private ImageView captchaImage;
    private FrameLayout captchaLayout;
    private TextView captchaStatus;
    /**
     * Static, so it is shared by every instance and replaced by each newInstance call. onClick and
     * the send path use it without a null check, so it must be set before they run.
     */
    private static Handler parentHandler;
    private TextView titleView;
    private View rootView;
    private TextView findByPhoneLink;

    /**
     * The handler is stored in the static field, not in fragment arguments; the new instance reads
     * it from there.
     */
    public static FindPswEmailFragment newInstance(Handler parentHandler) {
        FindPswEmailFragment.parentHandler = parentHandler;
        return new FindPswEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        ActivityInfo.endCreateFragment(this.getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(this.getClass().getName());
        // Reusing rootView keeps the field references and the entered text when the view is
        // requested again. The view is first detached from its old parent, because a View can have
        // only one parent and adding it again would throw.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = createView(inflater, container);
        }
        View v = rootView;
        ActivityInfo.endTraceFragment(this.getClass().getName());
        return v;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.forget_psw_email, container, false);
        findByPhoneLink = (TextView) v.findViewById(R.id.find_by_phone);
        emailInput = (EditText) v.findViewById(R.id.email);
        emailInput.addTextChangedListener(this);
        nextButton = (Button) v.findViewById(R.id.next);
        findByPhoneLink.setOnClickListener(this);
        // Wrapping the string in <u> tags and parsing it with Html.fromHtml underlines the link
        // text.
        findByPhoneLink.setText(Html.fromHtml("<u>"
                + getResources().getString(R.string.find_psw_by_phone).toString() + "</u>"));
        nextButton.setOnClickListener(this);
        captchaInput = (EditText) v.findViewById(R.id.captchaEt);
        captchaInput.addTextChangedListener(this);
        captchaImage = (ImageView) v.findViewById(R.id.captchaImg);
        captchaLayout = (FrameLayout) v.findViewById(R.id.captcha_layout);
        captchaStatus = (TextView) v.findViewById(R.id.captcha_getting);
        captchaLayout.setOnClickListener(this);
        // The captcha request must come after captchaStatus and captchaImage are looked up,
        // because refreshCaptcha changes their visibility at once; calling it earlier would hit
        // null fields.
        refreshCaptcha();
        titleView = (TextView) v.findViewById(R.id.content_title);
        titleView.setText(R.string.psw_get);
        return v;
    }

    /**
     * Every failed reset request ends here. A new captcha is fetched before the toast, so a retry
     * needs the new image. errorCode is only logged.
     */
    private void handleErrorCode(int errorCode, String message) {
        LogUtil2.logInfoTag("VerifyCodeFragment", "handleRegisterErrorCode=" + errorCode);
        refreshCaptcha();
        ToastUtil.showToast(message);
    }

    @Override
    public void onClick(View view) {

        // Each click is recorded with CrashTrail before it is dispatched by view id.
        CrashTrail.getInstance().onClickEventEnter(view,this);
        switch (view.getId()) {
        case R.id.next:
            if (validateInput()) {
                sendResetEmail();
            }
            break;
        case R.id.captcha_layout:
            NeoLog.debug("ldd", "captcha_layout");
            refreshCaptcha();
            break;
        case R.id.find_by_phone:
            // Posting message 2 to the host is the only thing the find_by_phone link does here.
            parentHandler.sendEmptyMessage(2);
            break;
        default:
            break;
        }

    }

    private void sendResetEmail() {
        final String email = emailInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        // Created on the calling UI thread, so handleMessage runs on that looper even if the
        // network listener calls back on another thread. Only message 0 is handled.
        final Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    String message;
                    // When no error message is available, the text falls back to the network_error
                    // string.
                    if (msg.obj == null) {
                        message = getString(R.string.network_error);
                        handleErrorCode(msg.arg1, message);
                    } else {
                        handleErrorCode(msg.arg1, (String) msg.obj);
                    }
                    // Message 5 follows every failure; the success path posts 6 and never 5.
                    parentHandler.sendEmptyMessage(5);
                    break;

                default:
                    break;
                }
            }

        };
        XApplication.getAccountFullClient().sendRetrievePasswordMail(email, captcha,
                new NetResponseListener() {

                    @Override
                    public void onResult(Object result) {
                        handleResponse((CommonResponse) result);
                    }

                    public void handleResponse(final CommonResponse result) {
                        // Error code 0 means success. The host gets message 6 with the e-mail
                        // under "email", read again from the field at response time rather than
                        // from the email captured above.
                        if (result.getErrorCode() == 0) {
                            Message msgToSuccess = parentHandler
                                    .obtainMessage(6);
                            Bundle bundle = new Bundle();
                            bundle.putString("email", emailInput.getText().toString());
                            msgToSuccess.setData(bundle);
                            msgToSuccess.sendToTarget();
                        } else {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = result.getErrorCode();
                            msg.obj = result.getErrorMessage();
                            mHandler.sendMessage(msg);
                        }

                    }
                });
        // Message 4 is posted right after the request is issued, before any result, so the host
        // sees 4 followed by either 5 or 6.
        parentHandler.sendEmptyMessage(4);
    }

    private void showCaptcha(Bitmap image) {
        // A null bitmap leaves the image hidden, since refreshCaptcha hid it, and turns the status
        // line into a retry prompt with a toast. A real bitmap hides the status line and shows the
        // image.
        if (image == null) {
            captchaStatus.setVisibility(View.VISIBLE);
            captchaStatus.setText(R.string.get_code_again2);
            ToastUtil.showToast(R.string.get_captcha_fail);
        } else {
            captchaStatus.setVisibility(View.GONE);
            captchaImage.setVisibility(View.VISIBLE);
            captchaImage.setImageBitmap(image);
        }
    }

    private void refreshCaptcha() {
        // The old image stays hidden and the getting_captcha text is shown until the new result
        // arrives.
        captchaStatus.setVisibility(View.VISIBLE);
        captchaStatus.setText(R.string.getting_captcha);
        captchaImage.setVisibility(View.GONE);
        // Message 1 carries the Bitmap, or null on failure, so showCaptcha handles both outcomes.
        final Handler captchaHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    Bitmap image;
                    if (msg.obj != null) {
                        image = (Bitmap) msg.obj;
                        showCaptcha(image);
                    } else {
                        showCaptcha(null);
                    }
                    break;
                default:
                    break;
                }
            }
        };
        Resources resources = getResources();
        // Asks for an image sized by the dimen_360 resource in pixels, with 132 as the second size
        // argument. A non-zero error code is passed on as a null image.
        XApplication
                .getAccountFullClient()
                .fetchImageCode(resources.getDimensionPixelOffset(R.dimen.dimen_360),
                        132,
                        new NetResponseListener() {

                            @Override
                            public void onResult(Object result) {
                                handleResponse((ImageCodeResponse) result);
                            }

                            public void handleResponse(final ImageCodeResponse result) {
                                LogUtil2.logInfoTag("VerifyCodeFragment", "getCaptchaCodeImg code="
                                        + result.getErrorCode());
                                if (result.getErrorCode() == 0) {
                                    captchaHandler.obtainMessage(1, result.getImage()).sendToTarget();
                                } else {
                                    captchaHandler.obtainMessage(1, null).sendToTarget();
                                }
                            }
                        });
    }

    // 邮箱格式验证
    private boolean validateInput() {
        String email = emailInput.getText().toString();
        // The e-mail must be non-empty and pass CommonUtils.isValidEmail. The captcha is not
        // trimmed here, so a value of only spaces passes, although afterTextChanged keeps next
        // disabled for it.
        if (TextUtils.isEmpty(email) || !CommonUtils.isValidEmail(email)) {
            ToastUtil.showToast(R.string.input_correct_email);
            return false;
        }

        String captcha = captchaInput.getText().toString();
        if (TextUtils.isEmpty(captcha)) {
            ToastUtil.showToast(R.string.captcha_empty);
            return false;
        }

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(emailInput.getText().toString().trim()) || TextUtils.isEmpty(captchaInput.getText().toString().trim())) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    /**
     * The lifecycle overrides only wrap the superclass calls with ActivityInfo trace calls; in
     * onStop the superclass runs first.
     */
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    public void onStart(){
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
