/*
 * Runs an email-binding step inside a host screen: the user types an email and the captcha loaded
 * from the account client, then submits them for the account in the "account_info" argument.
 * Network callbacks post to the private handler, which updates views and forwards outcomes to the
 * static parentHandler given to newInstance. The parent gets message 2 when a submit starts, 3 on
 * failure, 6 with the email and password on success, and 4 when the user asks to bind by phone.
 * newInstance must be used, so that the arguments and parentHandler are set before onCreate reads
 * them.
 */
package cn.dradaria.neoshare.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.model.ImageCodeResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 
 * 使用综合页面的fragment来显示邮箱绑定页面
 */
@Instrumented
public class ComperhensiveEmailFragment extends Fragment implements TextWatcher, View.OnClickListener {
    /**
     * Static, so it is shared by every instance and holds whichever handler was passed to the
     * latest newInstance call.
     */
    private static Handler parentHandler; // 向ComperhensiveAccountActivity通知信息
    private View rootView;
    private EditText emailEt;
    private ImageView showPswImage;
    /**
     * True while the password is masked; togglePasswordVisibility flips it after changing the
     * input type.
     */
    private boolean pswHidden = true;
    private View captchaLayout;// 验证码布局
    private View captchaProgress; // 正在加载验证码圈圈显示
    private ImageView captchaImage; // 验证码图片
    private EditText captchaEt;// 验证码
    private Button nextButton;
    private TextView bindByPhoneView;
    private EditText passwordEt;
    /**
     * Read from the arguments in onCreate; when it is null, submitEmail does nothing.
     */
    private AccountInfo accountInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        accountInfo = getArguments().getParcelable("account_info");
        ActivityInfo.endCreateFragment(getClass().getName());
    }
    
    public static ComperhensiveEmailFragment newInstance(Handler parentH, Bundle bundle) {
        parentHandler = parentH;
        ComperhensiveEmailFragment fragment = new ComperhensiveEmailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        // A kept view may still be attached to the previous container, and a view that has a
        // parent cannot be added again, so it is detached before being returned.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = createView(inflater,container);
        }
        View v = rootView;
        ActivityInfo.endTraceFragment(getClass().getName());
        return v;
    }
    private View createView(LayoutInflater inflater,ViewGroup container){
        View view = inflater.inflate(R.layout.email_bind, container, false);
        // The password row is hidden, so the visible form is email plus captcha, yet passwordEt is
        // still wired and its text is read when a submit succeeds.
        view.findViewById(R.id.psw_layout).setVisibility(View.GONE);
        bindByPhoneView = (TextView) view.findViewById(R.id.bind_by_phone);
        emailEt = (EditText) view.findViewById(R.id.email);
        emailEt.addTextChangedListener(this);
        nextButton = (Button) view.findViewById(R.id.next);
        bindByPhoneView.setOnClickListener(this);
        // Wrapping the text in <u> and passing it through Html.fromHtml underlines the link text.
        bindByPhoneView.setText(Html
                        .fromHtml("<u>" + getResources().getString(R.string.bind_by_phone).toString()
                                        + "</u>"));
        nextButton.setOnClickListener(this);
        captchaEt = (EditText) view.findViewById(R.id.captchaEt);
        captchaEt.addTextChangedListener(this);
        captchaImage = (ImageView) view.findViewById(R.id.captchaImg);
        // 密码框部分
        passwordEt = (EditText) view.findViewById(R.id.password);
        passwordEt.addTextChangedListener(this);
        showPswImage = (ImageView) view.findViewById(R.id.show_psw);
        view.findViewById(R.id.show_psw_layout).setOnClickListener(this);
        captchaLayout = view.findViewById(R.id.captcha_layout);
        captchaProgress = view.findViewById(R.id.captcha_getting);
        captchaImage.setOnClickListener(this);
        // A captcha is requested as soon as the view is built.
        loadCaptcha();
        return view;
    }
    
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.show_psw_layout:
                togglePasswordVisibility();
                break;
            case R.id.captchaImg:
                loadCaptcha();
                break;
            case R.id.next:
                // checkInput shows its own toast when it fails, so nothing more happens here when
                // it returns false.
                if(checkInput(true)){
                    submitEmail();
                }
                break;
            case R.id.bind_by_phone:
                parentHandler.sendEmptyMessage(4); // 切换到手机绑定
                break;
            default:
                break;
        }
    }

    /**
     * Built with no Looper argument, so it handles messages on the thread that created the
     * fragment; the network listeners post here instead of touching views. Codes: 1 means the
     * submit succeeded, 2 means it failed, and 4 carries the captcha result.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1: // 提交成功
                    // Email and password are read when the message is handled and reach the parent
                    // as code 6 under the keys "email" and "psw".
                    Message message = parentHandler.obtainMessage(6);
                    Bundle bundle = new Bundle();
                    bundle.putString("email", emailEt.getText().toString());
                    bundle.putString("psw", passwordEt.getText().toString());
                    message.setData(bundle);
                    message.sendToTarget();
                    break;
                case 4: // 验证码加载结果
                    if (msg.obj != null) {
                        showCaptcha((Bitmap) msg.obj);
                    } else {
                        showCaptcha(null);
                    }
                    break;
                case 2: // 提交失败
                    LogUtil2.logInfoTag("email", "SEND_BIND_EMAIL_FAIL");
                    parentHandler.sendEmptyMessage(3);// 绑定失败隐藏圈圈
                    // obj holds the server's error message; when it is absent, a generic network
                    // error toast is shown instead.
                    if(msg.obj!=null){
                        showMessage((String)msg.obj);
                    }else{
                        ToastUtil.showToast(R.string.network_error);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * The image is made visible even when loading fails, so the user can still tap it to load a
     * new captcha.
     */
    private void showCaptcha(Bitmap bitmap) {
        captchaProgress.setVisibility(View.GONE);
        captchaImage.setVisibility(View.VISIBLE);
        if (bitmap == null) {
            ToastUtil.showToast(R.string.get_captcha_fail);
        } else {
            captchaImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the spinner and hides the image until the handler receives code 4. The width is the
     * dimen_360 size in pixels and the height is the fixed 132.
     */
    private void loadCaptcha() {
        captchaProgress.setVisibility(View.VISIBLE);
        captchaImage.setVisibility(View.GONE);
        XApplication.getAccountFullClient().fetchImageCode(
                        getResources().getDimensionPixelOffset(R.dimen.dimen_360), 132,
                        new NetResponseListener() {
                            public void onResult(Object result) {
                                showCaptchaResult((ImageCodeResponse) result);
                            }

                            public void showCaptchaResult(ImageCodeResponse response) {
                                // Error code 0 means success; any other code sends a null image,
                                // which showCaptcha reports as a failed load.
                                if (response.getErrorCode() == 0) {
                                    handler.obtainMessage(
                                                    4,
                                                    response.getImage()).sendToTarget();
                                } else {
                                    handler.obtainMessage(
                                                    4,
                                                    null).sendToTarget();
                                }
                            }
                        });
    }
    
    private void submitEmail(){
        // Without account info there is no token to send, so the submit is dropped and the parent
        // gets no message.
        if (accountInfo == null) {
            return;
        }
        XApplication.getAccountFullClient().modifyEmailAddressSupplement(accountInfo.getTokenId(), emailEt.getText().toString(), captchaEt.getText().toString(), new NetResponseListener() {
            @Override
            public void onResult(Object result) {
                showSubmitResult((CommonResponse)result);
            }
            public void showSubmitResult(CommonResponse commonResponse) {
                if (commonResponse.getErrorCode() == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    Message msg = handler.obtainMessage(2);
                    msg.arg1 = commonResponse.getErrorCode();
                    msg.obj = commonResponse.getErrorMessage();
                    msg.sendToTarget();
                }
            }
        });
        // Sent right after the request is issued, not when it completes; the parent then gets code
        // 3 on failure or code 6 on success.
        parentHandler.sendEmptyMessage(2); // 等待绑定结果
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any messages still queued when the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
    
    private void showMessage(String msg){
        ToastUtil.showToast(msg);
    }
    
    /**
     * The email must be non-empty and pass CommonUtils.isValidEmail; the flag only gates the
     * captcha part. Example: a valid email with an empty captcha shows captcha_empty and returns
     * false, while an invalid email shows input_correct_email whatever the captcha holds.
     */
    private boolean checkInput(boolean checkPassword){
        boolean result = true;
        String email = emailEt.getText().toString();
        if (!TextUtils.isEmpty(email) && CommonUtils.isValidEmail(email)) {
            if (checkPassword) {
                if (TextUtils.isEmpty(captchaEt.getText().toString())) {
                    ToastUtil.showToast(R.string.captcha_empty);
                    result = false;
                }else{
                    result = validateCaptcha();
                }
            }
        } else {
            ToastUtil.showToast(R.string.input_correct_email);
            result = false;
        }
        return result;
    }
    
    private boolean validateCaptcha() {
        return true;
    }

    /**
     * pswHidden is read before it is flipped: the hidden state switches to visible text, and the
     * visible state switches back to a masked password.
     */
    private void togglePasswordVisibility() {
        if (!pswHidden) {
            passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPswImage.setImageResource(R.drawable.psw_hide);
        } else {
            passwordEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            showPswImage.setImageResource(R.drawable.psw_show);
        }
        // Changing the input type can move the cursor, so it is put back at the selection end;
        // this is skipped when the field is empty.
        if (!TextUtils.isEmpty(passwordEt.getText().toString()))
            passwordEt.setSelection(passwordEt.getSelectionEnd());
        pswHidden = !pswHidden;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int before, int offset, int count) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int before, int offset, int count) {
    }
    
    /**
     * Shared by emailEt, captchaEt and passwordEt. Next is enabled only when the trimmed email and
     * the trimmed captcha are both non-empty, so password text has no effect. Example: an email of
     * "  " with captcha "ab" trims to empty and disables Next.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(captchaEt.getText().toString().trim())
                && !TextUtils.isEmpty(emailEt.getText().toString().trim())) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }
    /**
     * These overrides pair each fragment lifecycle step with its ActivityInfo report.
     */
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
