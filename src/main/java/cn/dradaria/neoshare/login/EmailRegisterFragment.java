/*
 * Drives the email sign-up form: an email field, a captcha typed from a fetched image, and a
 * password of letters and digits, with a Next button enabled only while all three are non-blank.
 * The hosting activity, cast to RegisterHost on attach, receives the final submit, the loading
 * show and hide calls, and the request to switch fragments. Network callbacks for the captcha
 * image and the registration mail never touch views directly; they post messages to the handler
 * field, which updates views and calls the host on its looper thread. The captcha is fetched when
 * the view is first built and again each time its image is tapped.
 */
package cn.dradaria.neoshare.login;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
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
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the TextWatcher for the email and captcha fields and as the single click listener for
 * Next, the phone sign-up link, the captcha image and the password visibility toggle.
 */
@Instrumented
public class EmailRegisterFragment extends Fragment implements TextWatcher, View.OnClickListener {


    /**
     * Host activity captured in onAttach; the handler and the click paths call it to submit, to
     * show or hide loading and to switch fragments.
     */
    private RegisterHost listener;

    private EditText emailEt;

    private TextView registerByPhoneView;
    private EditText captchaEt;
    private ImageView captchaImage;
    /**
     * Starts true to match the masked input; the toggle flips it after changing the input type, so
     * it describes the state just shown.
     */
    private boolean passwordHidden = true;
    private ImageView showPswButton;
    private Button nextButton;
    EditText passwordEt;
    private View captchaLayout;
    private View captchaGettingView;
    /**
     * Kept across view re-creation so the form, its typed text and the loaded captcha survive when
     * the fragment is shown again.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a cached root still attached to its old container is
        // detached before being returned for re-adding; listeners are not wired again and no new
        // captcha is fetched.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.email_register, container, false);
            registerByPhoneView = (TextView) rootView.findViewById(R.id.register_by_phone);

            emailEt = (EditText) rootView.findViewById(R.id.email);
            emailEt.addTextChangedListener(this);
            nextButton = (Button) rootView.findViewById(R.id.next);


            registerByPhoneView.setOnClickListener(this);
            // Wraps the localized label in <u> tags so Html.fromHtml renders it underlined like a
            // link.
            registerByPhoneView.setText(Html.fromHtml("<u>" + getResources().getString(R.string.register_by_phone).toString() + "</u>"));
            nextButton.setOnClickListener(this);

            captchaEt = (EditText) rootView.findViewById(R.id.captchaEt);
            captchaEt.addTextChangedListener(this);
            captchaImage = (ImageView) rootView.findViewById(R.id.captchaImg);
            passwordEt = (EditText) rootView.findViewById(R.id.password);
            // Filters the password as it is typed: setText inside onTextChanged fires this watcher
            // again, but the second pass finds nothing to strip and stops, and the cursor is put
            // back at the end of the filtered text.
            passwordEt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String pwdStr = passwordEt.getText().toString();
                    if (pwdStr != null) {
                        String newStr = removeNonAlphanumeric(pwdStr);
                        if (!pwdStr.equals(newStr)) {
                            passwordEt.setText(newStr);
                            passwordEt.setSelection(newStr.length());
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateNextButtonState();
                }
            });
            showPswButton = (ImageView) rootView.findViewById(R.id.show_psw);
            rootView.findViewById(R.id.show_psw_layout).setOnClickListener(this);

            captchaLayout = rootView.findViewById(R.id.captcha_layout);
            captchaGettingView = rootView.findViewById(R.id.captcha_getting);
            captchaImage.setOnClickListener(this);
            // Only the first build fetches a captcha; later builds reuse the image already shown.
            loadCaptcha();

        }
        return rootView;
    }

    /**
     * Removes every character outside ASCII letters and digits, then trims; for example "ab-1 2"
     * becomes "ab12". The pattern is compiled anew on each call.
     */
    public static String removeNonAlphanumeric(String value) {
        Pattern pattern = Pattern.compile("[^0-9a-zA-Z]");// 只允许字母和数字
        Matcher matcher = pattern.matcher(value);
        return matcher.replaceAll("").trim();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            AppLog.d("regdebug","EmailRegisterFragment onAttach");
            // If the activity is not a RegisterHost, the exception is printed and listener keeps
            // its previous value.
            listener = (RegisterHost) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                nextClick();
                break;
            case R.id.register_by_phone:
                listener.switchFragment(0);
                break;
            case R.id.captchaImg:
                loadCaptcha();
                break;
            case R.id.show_psw_layout:
                // When the password is currently visible, return to masked input and the hide
                // icon; when it is hidden, switch to the visible-password variant and the show
                // icon.
                if (!passwordHidden) {
                    passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPswButton.setImageResource(R.drawable.psw_hide);
                } else {
                    passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPswButton.setImageResource(R.drawable.psw_show);
                }
                // Places the cursor after the last character so editing continues at the end once
                // the input type has changed.
                Editable etext = passwordEt.getText();
                if (!TextUtils.isEmpty(etext.toString())) {
                    Selection.setSelection(etext, etext.length());
                }
                passwordHidden = !passwordHidden;
                break;
        }
    }

    /**
     * Shows the progress view in place of the image, then requests a captcha image at the
     * dimen_360 pixel width and a height of 132; the callback posts FILL_CAPTCHA_IMG with the
     * bitmap on error code 0 and with null otherwise, leaving all view work to the handler.
     */
    private void loadCaptcha() {
        captchaGettingView.setVisibility(View.VISIBLE);
        captchaImage.setVisibility(View.GONE);
        int captchaWidth = getResources().getDimensionPixelOffset(R.dimen.dimen_360);
        XApplication.getAccountFullClient().fetchImageCode(captchaWidth, 132, new NetResponseListener() {

            @Override
            public void onResult(Object response) {
                ImageCodeResponse captchaResponse = (ImageCodeResponse) response;

                AppLog.print("PhoneRegisterFragment", "getCaptchaCodeImg code="
                        + captchaResponse.getErrorCode());

                if (captchaResponse.getErrorCode() == 0) {
                    handler.obtainMessage(FILL_CAPTCHA_IMG, captchaResponse.getImage()).sendToTarget();

                } else {
                    handler.obtainMessage(FILL_CAPTCHA_IMG, null).sendToTarget();
                }
            }
        });
    }

    /**
     * Message codes for handler: 1 submits to the host, 2 shows an error toast, 4 fills the
     * captcha image.
     */
    private final static int SUBMIT_REGISTER = 1;
    private final static int FILL_CAPTCHA_IMG = 4;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment; onDestroy drops anything still queued.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case SUBMIT_REGISTER:
                    // Reads the email and password from the fields again at delivery time instead
                    // of reusing the values sent with the mail request.
                    listener.submitRegister(emailEt.getText().toString(), passwordEt.getText().toString());
                    break;
                case ERROR_TIP:
                    listener.hideLoading();
                    // A null message falls back to the generic network error text.
                    if (msg.obj != null) {
                        ToastUtil.show((String) msg.obj);
                    } else {
                        ToastUtil.show(getString(R.string.network_error));
                    }
                    break;
                case FILL_CAPTCHA_IMG:
                    Bitmap bitmap = null;
                    if (msg.obj != null) {
                        bitmap = (Bitmap) msg.obj;
                    }
                    // The spinner stops either way; on failure the image stays as the tap target
                    // that fetches a new captcha.
                    captchaGettingView.setVisibility(View.GONE);
                    captchaImage.setVisibility(View.VISIBLE);
                    if (bitmap == null) {
                        ToastUtil.show(R.string.get_captcha_fail);
                    } else {
                        captchaImage.setImageBitmap(bitmap);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    private final static int ERROR_TIP = 2;

    /**
     * Checks run in order and stop at the first failure, each with its own toast: a non-empty
     * valid email, a non-empty captcha, then a non-empty password of at least 6 characters. For
     * example a valid email, captcha "x7" and password "abc12" fail only the length check (5 < 6),
     * and nothing is sent.
     */
    private void nextClick() {
        String email = emailEt.getText().toString();
        boolean inputValidated = true;
        if (TextUtils.isEmpty(email) || !CommonUtils.isValidEmail(email)) {
            ToastUtil.show(R.string.input_correct_email);
            inputValidated = false;
        } else if (TextUtils.isEmpty(captchaEt.getText().toString())) {
            inputValidated = false;
            ToastUtil.show(R.string.captcha_empty);
        } else {
            String password = passwordEt.getText().toString();
            if (TextUtils.isEmpty(password)) {
                inputValidated = false;
                ToastUtil.show(R.string.password_null);
            } else if (password.length() < 6) {
                inputValidated = false;
                ToastUtil.show(R.string.password_short);
            }
        }

        if (inputValidated) {
            // Sends the email, password and captcha; on error code 0 the callback records a
            // registration event and posts SUBMIT_REGISTER, otherwise it posts ERROR_TIP with the
            // code in arg1 and the server message in obj.
            XApplication.getAccountFullClient().sendRegisterMail(
                    emailEt.getText().toString(), passwordEt.getText()
                    .toString(), captchaEt.getText().toString(), new NetResponseListener() {

                @Override
                public void onResult(Object response) {
                    CommonResponse accountResponse = (CommonResponse) response;
                    if (accountResponse.getErrorCode() == 0) {
                        UmengEventTracker.RegisterEvents.emailRegister();
                        handler.sendEmptyMessage(SUBMIT_REGISTER);
                    } else {
                        Message msg = handler.obtainMessage(ERROR_TIP);
                        msg.arg1 = accountResponse.getErrorCode();
                        msg.obj = accountResponse.getErrorMessage();
                        handler.sendMessage(msg);
                    }
                }
            });
            // Loading is shown right after the request is issued; the ERROR_TIP branch of the
            // handler hides it.
            listener.showLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops queued captcha or register results so no view update or host call runs after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shared by the email and captcha fields; the password field runs the same check from its own
     * watcher.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateNextButtonState();
    }

    /**
     * Enables Next only when all three fields are non-empty after trimming, so a field holding
     * only spaces keeps it disabled; email format and password length are checked later in
     * nextClick.
     */
    final void updateNextButtonState() {
        if (!TextUtils.isEmpty(passwordEt.getText().toString().trim()) && !TextUtils.isEmpty(captchaEt.getText().toString().trim()) &&
                !TextUtils.isEmpty(emailEt.getText().toString().trim())) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        // Reports pause, resume and stop to the instrumentation agent, keyed by this class's name.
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
