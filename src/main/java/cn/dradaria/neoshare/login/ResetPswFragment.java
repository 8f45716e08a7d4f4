/*
 * Lets the user set a new password for an account, using an activation code, inside a support
 * Fragment. newInstance stores the code and account in the arguments and the caller's Handler in a
 * static field; onCreate reads them back, and onCreateView builds the two password fields, the
 * visibility toggles and the reset button once, then reuses that view. Each keystroke strips
 * characters other than letters and digits and recomputes whether the button is enabled. A click
 * validates both fields and calls the account client's resetPassword. On success the login screen
 * opens and the host activity finishes; on failure the local handler sends 5 to the caller's
 * Handler and shows a toast.
 */
package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.utils.ContactValidator;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Instrumented
public class ResetPswFragment extends Fragment implements View.OnClickListener {
    /**
     * Inflated once and kept across view recreations, so typed text and listeners survive; see
     * onCreateView.
     */
    private View rootView;
    private EditText pswInput;
    private EditText confirmInput;
    private Button resetButton;
    private ImageView showPsw1Icon;
    private ImageView showPsw2Icon;
    /**
     * Both flags start true, so the first tap on a toggle takes the else branch and makes that
     * field a visible password with the psw_show icon; each tap after that flips the flag.
     */
    private boolean pswVisible1 = true;
    private boolean pswVisible2 = true;
    
    private String account;
    private String activeCode;
    /**
     * Static, so every instance shares it and each newInstance call replaces it. It is sent 4
     * after a reset request is issued and 5 when one fails.
     */
    private static Handler resultHandler;
    
    /**
     * Only what=2 is handled; the reset callback posts it on failure, so the toast and the
     * resultHandler call run on the looper this Handler was bound to when the fragment was
     * constructed. arg1 carries the error code and obj the server message; a null message falls
     * back to the network_error text. Any other what is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2:
                resultHandler.sendEmptyMessage(5);
                if (msg.obj != null) {
                    showError(msg.arg1, (String) msg.obj);
                } else {
                    showError(msg.arg1, getResources().getString(R.string.network_error));
                }
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Use this instead of the constructor, because readArguments expects both keys in the
     * arguments Bundle. The Handler can't go in a Bundle, so it is kept in the static field.
     */
    public static ResetPswFragment newInstance(String activeCode, String account, Handler resultHandler) {
        ResetPswFragment.resultHandler = resultHandler;
        ResetPswFragment pswResetFragment = new ResetPswFragment();
        Bundle args = new Bundle();
        args.putString("activecode", activeCode);
        args.putString("account", account);
        pswResetFragment.setArguments(args);
        return pswResetFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        readArguments();
        ActivityInfo.endCreateFragment(getClass().getName());
    }
    
    private void readArguments() {
        // getArguments returns null for an instance not made by newInstance, and these reads would
        // then throw.
        Bundle arguments = getArguments();
        account = arguments.getString("account");
        activeCode = arguments.getString("activecode");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        // A View can have only one parent, so a cached root still attached to an earlier container
        // is removed from it before being returned. Adding it again while attached would throw
        // IllegalStateException.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } else {
            rootView = inflateView(inflater, container);
        }
        
        ActivityInfo.endTraceFragment(getClass().getName());
        return rootView;
    }
    
    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_reset_psw, container, false);
        pswInput = (EditText) root.findViewById(R.id.reset_psw_et1);
        confirmInput = (EditText) root.findViewById(R.id.reset_psw_et2);
        // Both watchers work the same way: onTextChanged removes disallowed characters and
        // afterTextChanged refreshes the button state.
        pswInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText re-enters this watcher, but the second pass sees already filtered text,
                // so ori equals fil and the recursion stops. Example: typing "ab-c" leaves "abc",
                // and the cursor is put at the end, index 3.
                String ori = pswInput.getText().toString();
                if (ori != null) {
                    String fil = filterInput(ori);
                    if (!ori.equals(fil)) {
                        pswInput.setText(fil);
                        pswInput.setSelection(fil.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });
        
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String ori = confirmInput.getText().toString();
                if (ori != null) {
                    String fil = filterInput(ori);
                    if (!ori.equals(fil)) {
                        confirmInput.setText(fil);
                        confirmInput.setSelection(fil.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });
        
        // Focus starts on the first password field.
        pswInput.requestFocus();
        
        resetButton = (Button) root.findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(this);
        
        showPsw1Icon = (ImageView) root.findViewById(R.id.show_psw_1);
        View showPsw1 = root.findViewById(R.id.show_psw_layout_1);
        showPsw1.setOnClickListener(this);
        
        showPsw2Icon = (ImageView) root.findViewById(R.id.show_psw_2);
        View showPsw2 = root.findViewById(R.id.show_psw_layout_2);
        showPsw2.setOnClickListener(this);
        
        return root;
    }

    /**
     * Removes every character that is not an ASCII letter or digit, then trims. Example: " pa
     * ss_1!" becomes "pass1".
     */
    public String filterInput(String bef) {
        // 只允许字母和数字
        String regEx = "[^0-9a-zA-Z]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(bef);
        return m.replaceAll("").trim();
    }
    
    private void requestReset() {
        // Sends the first field's text; validateInput has already checked that it equals the
        // confirmation.
        String password = pswInput.getText().toString();
        XApplication.getAccountFullClient().resetPassword(account, password, activeCode, new NetResponseListener() {

            @Override
            public void onResult(Object result) {
                handleResetResponse((CommonResponse) result);
            }

            public void handleResetResponse(CommonResponse result) {
                LogUtil2.logInfoTag("ResetPswFragment", "resetPsw code=" + result.getErrorCode()
                        + ";msg=" + result.getErrorMessage());
                // Error code 0 means success. Any other code goes to the handler, with the
                // server's message, so showError runs there.
                if (result.getErrorCode() == 0) {
                    ToastUtil.showToast(getResources().getString(R.string.reset_psw_success));
                    Intent intent = new Intent(getActivity(), NubiaLoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    Message msg = handler.obtainMessage(2);
                    msg.arg1 = result.getErrorCode();
                    msg.obj = result.getErrorMessage();
                    msg.sendToTarget();
                }

            }
        });
        // Sent once resetPassword returns, without waiting for the response.
        resultHandler.sendEmptyMessage(4);
    }
    
    private void showError(int errorCode, String msg) {
        LogUtil2.logInfoTag("zpy", "handleErrorCode errorCode=" + errorCode);
        ToastUtil.showToast(msg);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any failure message still queued, so handleMessage and its getResources call don't
        // run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
        case R.id.show_psw_layout_1:
            togglePswVisible1();
            break;
        case R.id.show_psw_layout_2:
            togglePswVisible2();
            break;
        case R.id.reset_btn:
            // Only the reset button starts the network call, and only when every check in
            // validateInput passes.
            if(validateInput()) {
                requestReset();
            }
            break;
        }
    }
    
    /**
     * 切换密码可见
     */
    private void togglePswVisible1() {
        if (!pswVisible1) {
            pswInput.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPsw1Icon.setImageResource(R.drawable.psw_hide);
        } else {
            pswInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            showPsw1Icon.setImageResource(R.drawable.psw_show);
        }
        // After the input type changes, the selection is set again at its current end; this is
        // skipped when the field is empty.
        if (!TextUtils.isEmpty(pswInput.getText().toString())) {
            pswInput.setSelection(pswInput.getSelectionEnd());
        }
        pswVisible1 = !pswVisible1;
    }
    
    /**
     * Same as togglePswVisible1, but for the confirmation field, with its own flag and icon.
     */
    private void togglePswVisible2() {
        if (!pswVisible2) {
            confirmInput.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPsw2Icon.setImageResource(R.drawable.psw_hide);
        } else {
            confirmInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            showPsw2Icon.setImageResource(R.drawable.psw_show);
        }
        if (!TextUtils.isEmpty(confirmInput.getText().toString())) {
            confirmInput.setSelection(confirmInput.getSelectionEnd());
        }
        pswVisible2 = !pswVisible2;
    }
    
    /**
     * Checks run in this order and only the first failure is toasted: empty, shorter than 6,
     * longer than 20 after trimming, rejected by ContactValidator.isValidPassword, empty
     * confirmation, then not exactly equal. Example: "abc12" stops at password_short; "abcdef"
     * with confirmation "abcdeg" reaches psw_not_same if the validator accepts it.
     */
    private boolean validateInput() {
        boolean result = false;
        String pwInput = pswInput.getText().toString();
        String pwConfirm = confirmInput.getText().toString();

        if (TextUtils.isEmpty(pwInput)) {
            ToastUtil.showToast(R.string.password_null);
        } else if (pwInput.length() < 6) {
            ToastUtil.showToast(R.string.password_short);
        } else if(pwInput.trim().length()>20) {
            ToastUtil.showToast(R.string.new_psw_long);
        } else if(!ContactValidator.isValidPassword(pwInput.trim())) {
            ToastUtil.showToast(R.string.password_update_regex);
        }else if (TextUtils.isEmpty(pwConfirm)) {
            ToastUtil.showToast(R.string.password_null);
        } else if (!pwInput.equals(pwConfirm)) {
            ToastUtil.showToast(R.string.psw_not_same);
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * The button is enabled only while both trimmed fields are non-empty. validateInput still
     * applies the full rules on click.
     */
    private void updateButtonState() {
        String one = pswInput.getText().toString().trim();
        String two = confirmInput.getText().toString().trim();
        if(TextUtils.isEmpty(one) || TextUtils.isEmpty(two)) {
            resetButton.setEnabled(false);
        } else {
            resetButton.setEnabled(true);
        }
    }

    /**
     * ActivityInfo calls wrap the super call in each lifecycle callback for tracing.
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
