/*
 * First step of verifying by email: it shows which address the code goes to and, when a phone is
 * also bound, a link to switch to the SMS check. Confirm asks the account client to mail a
 * verification code for the logged-in account, and success hands control to the host activity's
 * showEmailVerify. The host must implement VerifyCallback; the cast happens in onAttach.
 */
package cn.dradaria.neoshare.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.accountsdk.api.AccountCallback;
import cn.dradaria.accountsdk.api.result.AccountResponse;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class IdVerifyByEmailFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private VerifyCallback callback;
    private Button confirmButton;
    private String email;
    private boolean phoneEnabled;
    private TextView goPhoneText;
    private TextView remindInfo;

    public static IdVerifyByEmailFragment newInstance(Bundle bundle) {
        IdVerifyByEmailFragment fragment = new IdVerifyByEmailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement VerifyCallback leaves callback null; the confirm path
        // checks for that, but the go_phone path calls it directly.
        try {
            AppLog.debug("jdoe", "EmailRegisterFragment onAttach");
            callback = (VerifyCallback) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments come from IdVerifyByEmailFragment.newInstance; phoneenable defaults to
        // false, which hides the switch link.
        email = bundle.getString("email");
        phoneEnabled = bundle.getBoolean("phoneenable", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused: on recreation it is only detached from its old parent
        // so the framework can attach it again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.idverify_email_fragment, container, false);

            confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(this);

            remindInfo = (TextView) rootView.findViewById(R.id.remind_info);
            remindInfo.setText(XApplication.getXResource().getString(R.string.get_code_by_email, email));

            goPhoneText = (TextView) rootView.findViewById(R.id.go_phone);

            // Only when a phone is bound does the link get a click handler; otherwise it is
            // removed from the layout entirely.
            if (phoneEnabled) {
                goPhoneText.setOnClickListener(this);
            } else {
                goPhoneText.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_phone:
                // Asks the host to swap in the SMS check (type 1).
                callback.showVerifyFragment(1);
                break;
            case R.id.confirm_btn:
                AccountCallback cb = new AccountCallback() {

                    @Override
                    public void onResult(Object resp) {
                        AccountResponse response = (AccountResponse) resp;
                        // Response code 0 means the mail was sent and moves on to the next email
                        // step; any other code shows the server's message and keeps this screen.
                        if (response.getCode() != 0) {
                            ToastUtil.showToast(response.getMessage());
                        } else {
                            if (callback != null) {
                                callback.showEmailVerify();
                            }
                        }
                    }
                };
                // The request is tied to the stored account id, not to the displayed address; the
                // result arrives in cb.
                XApplication.getAccountFullClient().sendEmailVerifyCode(
                        LoginHelper.getAccountId(XApplication.getContext()), cb);

                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
