/*
 * Shows a form for a new email address plus an image captcha, and sends it to the account client
 * through one of two requests. newInstance stores the verify code and secret-bind flag in the
 * arguments and puts the listener in a static field, and onCreate reads the arguments back.
 * createView wires both text fields to afterTextChanged, which keeps the confirm button enabled
 * only while both hold text. It also loads the first captcha, whose image arrives through
 * imageHandler. onClick picks the request by secretBind and reports the result through the static
 * callback, which onDestroy clears.
 */
package cn.dradaria.neoshare.profile.view;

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

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.model.ImageCodeResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.callbacks.EmailBindListener;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BindMailModifyEmailFragment extends Fragment implements TextWatcher, OnClickListener {
    /**
     * Kept across onCreateView calls, so the inflated form, its typed text and the loaded captcha
     * survive when the fragment's view is recreated.
     */
    private View rootView;
    /**
     * Static, so one listener is shared by every instance: each newInstance call replaces it, and
     * any instance's onDestroy sets it to null, after which the response handlers skip reporting.
     * A fragment restored by the system without newInstance sees whatever value is current.
     */
    private static EmailBindListener callback;

    private EditText emailEdit;
    private EditText captchaEdit;
    private ImageView captchaImage;
    private Button confirmButton;
    /**
     * Passed only to sendEmailToModifyEmailAddress; the secret-bind request does not send it.
     */
    private String verifyCode;
    /**
     * Chooses the request in onClick: true sends modifyEmailAddressSupplement, false sends
     * sendEmailToModifyEmailAddress.
     */
    private boolean secretBind = false;

    /**
     * The code and flag go into the arguments Bundle so they survive fragment recreation, unlike
     * the listener, which lives only in the static field.
     */
    public static BindMailModifyEmailFragment newInstance(EmailBindListener listener, boolean secret, String code) {
        BindMailModifyEmailFragment fragment = new BindMailModifyEmailFragment();
        Bundle b = new Bundle();
        b.putString("verifycode", code);
        b.putBoolean("issecretbind", secret);
        fragment.setArguments(b);
        callback = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // Reads back what newInstance stored; a missing "verifycode" yields null and a missing
        // "issecretbind" yields false.
        verifyCode = getArguments().getString("verifycode");
        secretBind = getArguments().getBoolean("issecretbind");
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        // A view can have only one parent, so a retained rootView is detached from its old
        // container before it is returned again; adding a view that still has a parent would
        // throw.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Only on the first call; building the view also starts the first captcha request.
            rootView = createView(inflater, container);
        }
        View view = rootView;
        ActivityInfo.endTraceFragment(getClass().getName());
        return view;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.bind_mail_layout, container, false);
        emailEdit = (EditText) view.findViewById(R.id.modify_num_et);
        // The same TextWatcher (this) serves both fields, so afterTextChanged re-checks both
        // fields whichever one changed.
        emailEdit.addTextChangedListener(this);
        confirmButton = (Button) view.findViewById(R.id.confirm_btn);
        captchaEdit = (EditText) view.findViewById(R.id.captchaText);
        captchaEdit.addTextChangedListener(this);
        captchaImage = (ImageView) view.findViewById(R.id.captchaImg);
        confirmButton.setOnClickListener(this);
        // Requests the first captcha as soon as the view is built; tapping the image below
        // requests a fresh one.
        loadCaptcha();
        captchaImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, BindMailModifyEmailFragment.class);
                loadCaptcha();
            }
        });

        return view;
    }
    
    private void loadCaptcha() {
        // Asks for a captcha image whose width is the dimen_360 resource in pixels and whose
        // height is a fixed 132. On error code 0 the image goes through imageHandler as message 5;
        // any other code shows the server's error message as a toast and leaves the previous image
        // in place.
        XApplication.getAccountFullClient().fetchImageCode(getResources().getDimensionPixelOffset(R.dimen.dimen_360),
                132, new NetResponseListener() {

                    @Override
                    public void onResult(Object result) {
                        handleCaptchaResponse((ImageCodeResponse) result);
                    }
                    
                    public void handleCaptchaResponse(ImageCodeResponse response) {

                        if (response.getErrorCode() == 0) {
                            imageHandler.obtainMessage(5, response.getImage()).sendToTarget();
                        } else {
                            ToastUtil.showToast(response.getErrorMessage());
                        }
                    }

                });
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.confirm_btn:
                // Re-checks both fields even though afterTextChanged disables the button while
                // either is empty; if either is empty, the input_verify_code toast is shown and
                // nothing is sent.
                if (emailEdit.getEditableText() != null && !TextUtils.isEmpty(emailEdit.getEditableText().toString())
                        && captchaEdit.getEditableText() != null
                        && !TextUtils.isEmpty(captchaEdit.getEditableText().toString())) {

                    // Both branches send the access key from AccountPrefs and the captcha text;
                    // only the non-secret branch also sends verifyCode.
                    if (secretBind) {
                        XApplication.getAccountFullClient().modifyEmailAddressSupplement(AccountPrefs.getAccessKey(XApplication.getContext()),
                                emailEdit.getEditableText().toString(), captchaEdit.getEditableText().toString(), new NetResponseListener() {

                                    @Override
                                    public void onResult(Object result) {
                                        handleSupplementResponse((CommonResponse) result);
                                    }

                                    public void handleSupplementResponse(CommonResponse response) {
                                        LogUtil2.logErrorTag("llxie", "modifyEmailAddressSupplement " + response.getErrorCode());
                                        // With a null callback (cleared by onDestroy) the response
                                        // is dropped silently, including the error toast in the
                                        // else branch.
                                        if (callback != null) {
                                            if (response.getErrorCode() == 0) {
                                                callback.onFailure(emailEdit.getText().toString());
                                            } else {
                                                callback.onSuccess();
                                                ToastUtil.showToast(response.getErrorMessage());
                                            }
                                        }
                                    }

                                });
                    } else {
                        // The argument order differs from the supplement call: email first, then
                        // access key, verify code and captcha.
                        XApplication.getAccountFullClient().sendEmailToModifyEmailAddress(emailEdit.getText().toString(),
                                AccountPrefs.getAccessKey(XApplication.getContext()), verifyCode, captchaEdit.getEditableText().toString(),
                                new NetResponseListener() {

                                    @Override
                                    public void onResult(Object result) {
                                        handleSendEmailResponse((CommonResponse) result);
                                    }

                                    public void handleSendEmailResponse(CommonResponse response) {
                                        LogUtil2.logErrorTag("llxie", "sendEmailToModifyEmailAddress " + response.getErrorCode());
                                        if (callback != null) {
                                            if (response.getErrorCode() == 0) {
                                                callback.onFailure(emailEdit.getText().toString());
                                            } else {
                                                callback.onSuccess();
                                                ToastUtil.showToast(response.getErrorMessage());
                                            }
                                        }
                                    }
                                });
                    }
                    
                } else {
                    ToastUtil.showToast(R.string.input_verify_code);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared static listener so pending responses stop reporting to it; this also
        // clears it for any other live instance.
        callback = null;
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. Captcha results reach captchaImage only through it, as what 5 with
     * a Bitmap in obj; other codes are ignored.
     */
    private Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case 5:
                    captchaImage.setImageBitmap((Bitmap) message.obj);
                    break;
                default:
                    break;
            }
        }
    };  

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean hasEmailEditText = !TextUtils.isEmpty(emailEdit.getText().toString());
        boolean hasCaptchaEditText = !TextUtils.isEmpty(captchaEdit.getText().toString());
        if (hasEmailEditText && hasCaptchaEditText) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
        
    }
    
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), getClass().getName());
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
