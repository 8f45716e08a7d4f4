/*
 * Collects a new email address plus an image captcha and submits them to the account service. The
 * host passes a listener, a flag and a second-factor code through newInstance. The flag chooses
 * between a supplement call that sends only the token, email and captcha, and a modify call that
 * also sends the code. A captcha is fetched when the view is first built and again on each tap of
 * the image, and the bitmap reaches the view through a handler. When the service answers with
 * error code 0, the static listener receives the address; any other code shows the service's
 * message.
 */
package cn.dradaria.neoshare.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dradaria.accountsdk.api.AccountCallback;
import cn.dradaria.accountsdk.api.response.AccountResponse;
import cn.dradaria.accountsdk.api.response.CaptchaResponse;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BindMailModifyEmailFragment extends Fragment implements
        TextWatcher, OnClickListener {

    /**
     * Cached across view recreations so the fields, listeners and loaded captcha survive when the
     * fragment comes back from the back stack.
     */
    private View rootView;

    /** 邮箱地址. */
    private EditText emailEdit;

    /** 图片验证码编辑框. */
    private EditText captchaEdit;

    /** 图片验证码. */
    private ImageView captchaImage;

    /** 确定按钮. */
    private Button confirmButton;

    /** 二次认证密码. */
    private String verifyCode;

    /** 用来接收新的手机号码或者邮箱的回调. */
    private static EmailListener callback;

    /** 是否静默更新邮箱. */
    private boolean secretBind = false;

    /**
     * 返回BindMailModifyEmailFragment的一个新对象实例.
     * 
     * @return BindMailModifyEmailFragment实例
     */
    public static BindMailModifyEmailFragment newInstance(EmailListener fcallback, boolean isSecret, String password) {
        BindMailModifyEmailFragment fragment = new BindMailModifyEmailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("verifycode", password);
        bundle.putBoolean("issecretbind", isSecret);
        fragment.setArguments(bundle);
        // The listener is kept in a static field rather than in the arguments bundle, so it is
        // shared by every instance and each call replaces the one set before.
        callback = fcallback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading these from the arguments rather than keeping newInstance's values means the code
        // and flag come back when the system recreates the fragment.
        verifyCode = getArguments().getString("verifycode");
        secretBind = getArguments().getBoolean("issecretbind");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A view can have only one parent, so a cached view still attached to its old container is
        // detached first; otherwise returning it would make the framework throw when it adds the
        // view.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.bind_mail_layout, container,
                    false);
            emailEdit = (EditText) rootView.findViewById(R.id.modify_num_et);
            emailEdit.addTextChangedListener(this);
            confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
            captchaEdit = (EditText) rootView.findViewById(R.id.captchaText);
            captchaEdit.addTextChangedListener(this);
            captchaImage = (ImageView) rootView.findViewById(R.id.captchaImg);
            confirmButton.setOnClickListener(this);
            // Fetched once per inflation; tapping the image fetches a fresh one.
            loadCaptcha();
            captchaImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadCaptcha();
                }
            });
        }
        return rootView;
    }

    /** 读取图片验证码. */
    final void loadCaptcha() {
        // Requested captcha width in pixels, read from a dimension resource so it follows screen
        // density.
        int mWidth = getResources().getDimensionPixelOffset(
                R.dimen.dimen_360);
        XApplication.getAccountFullClient().getImageCaptcha(mWidth,
                new AccountCallback() {
                    @Override
                    public void onResult(Object response) {
                        CaptchaResponse accountResponse = (CaptchaResponse) response;
                        // The bitmap is posted to the handler with what = 5, so it is applied on
                        // the thread whose looper the handler was built with; a nonzero result
                        // code only shows the service message.
                        if (accountResponse.getResultCode() == 0) {
                            handler.obtainMessage(5,
                                    accountResponse.getCaptchaBitmap()).sendToTarget();
                        } else {
                            ToastUtil.showMessage(accountResponse.getResultMessage());
                        }
                    }
                });
    }
    
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment, normally the main thread, where views may be touched. Only what = 5 is
     * handled.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 5:
                captchaImage.setImageBitmap((Bitmap) msg.obj);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.confirm_btn:
            // Both fields must be non-empty; otherwise no request is sent and a prompt to enter
            // the code is shown.
            if (emailEdit.getEditableText() != null
                    && !TextUtils
                            .isEmpty(emailEdit.getEditableText().toString())
                    && captchaEdit.getEditableText() != null
                    && !TextUtils.isEmpty(captchaEdit.getEditableText()
                            .toString())) {
                // Silent bind sends the token, email and captcha only; the other branch also sends
                // the second-factor code, with the email placed first.
                if (secretBind) {
                    
                    XApplication.getAccountFullClient().modifyEmailAddressSupplement(
                            LoginHelper.getToken(XApplication.getContext()),
                            emailEdit.getEditableText().toString(),
                            captchaEdit.getEditableText()
                                    .toString(), new AccountCallback() {
                                @Override
                                public void onResult(Object response) {
                                    AccountResponse Response = (AccountResponse) response;
                                    AppLog.d("llxie", "modifyEmailAddressSupplement "
                                            + Response.getErrorCode());
                                    // Error code 0 means success; any other code shows the
                                    // service's error message and keeps the form open.
                                    if (Response.getErrorCode() == 0) {
                                        // Reads the email field again at reply time, so edits made
                                        // while the request was pending are what gets passed on.
                                        // The static callback is cleared in onDestroy, so a reply
                                        // arriving after that is not passed on.
                                        EmailListener listener = callback;
                                        if (listener != null) {
                                            listener.onEmailEntered(emailEdit
                                                    .getText().toString());
                                        }
                                    } else {
                                        ToastUtil.showMessage(Response.getErrorMessage());
                                    }
                                }
                            });
                } else {
                    
                    XApplication.getAccountFullClient().sendEmailToModifyEmailAddress(emailEdit.getText().toString(), LoginHelper
                            .getToken(XApplication.getContext()), 
                            verifyCode, 
                            captchaEdit.getEditableText().toString(),
                            new AccountCallback() {
                                @Override
                                public void onResult(Object response) {
                                    AccountResponse Response = (AccountResponse) response;  
                                    AppLog.d("llxie", "sendEmailToModifyEmailAddress "
                                            + Response.getErrorCode());
                                    // Same success rule as the silent branch: error code 0 hands
                                    // the current email text to the listener, if one is still set.
                                    if (Response.getErrorCode() == 0) {
                                        EmailListener listener = callback;
                                        if (listener != null) {
                                            listener.onEmailEntered(emailEdit
                                                    .getText().toString());
                                        }
                                    } else {
                                        ToastUtil.showMessage(Response.getErrorMessage());
                                    }
                                }
                    });
                }
            } else {
                ToastUtil.showMessageRes(R.string.input_verify_code);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared listener so the host is not called, or held, after this fragment is
        // destroyed.
        callback = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for edits in either field; the confirm button is enabled only while both hold text,
        // e.g. an email with an empty captcha leaves it disabled.
        boolean isEnabled = !TextUtils
                .isEmpty(emailEdit.getText().toString())
                && !TextUtils.isEmpty(captchaEdit.getText().toString());
        if (isEnabled) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }
    
    @Override
    public void onPause() {
        // Same ActivityInfo tracking as BTFragment: pause and resume are reported before the
        // superclass call, and stop after it.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
