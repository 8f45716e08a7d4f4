/*
 * Hosts the phone bind-or-change flow in one frame. onCreate reads isSecretBind and verifyCode
 * from the intent, sets the title by that flag and adds BindPhoneModifyMobileFragment with this
 * activity as its PhoneModifyCallback. When that fragment reports success, onSuccess stacks
 * BindPhoneModifyMobileSuccFragment on top, passing it the phone number.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.callbacks.PhoneModifyCallback;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BindPhoneActivity extends AbstractActivity implements PhoneModifyCallback {

    private String verifyCode;
    private boolean secretBind;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_framelayout);
        // Missing extras give false and null, so a plain launch is treated as a mobile change with
        // no verify code.
        secretBind = getIntent().getBooleanExtra("isSecretBind", false);
        verifyCode = getIntent().getStringExtra("verifyCode");
        if (secretBind) {
            setTitleText(R.string.bind_phone);
        } else {
            setTitleText(R.string.modify_mobile);
        }
        // On recreation the fragment manager restores the existing fragment, so adding one only
        // when there is no saved state avoids a second copy in frame_main.
        if (savedInstanceState == null) {
        FragmentTransaction ftran = this.getSupportFragmentManager().beginTransaction();
        final Fragment fragment = BindPhoneModifyMobileFragment.newInstance(this, verifyCode, secretBind);
        ftran.add(R.id.frame_main, fragment);
        // commitAllowingStateLoss lets the transaction commit even after state is saved; a commit
        // made then may be lost if the activity is later restored.
        ftran.commitAllowingStateLoss();
        }
        LogUtil2.logErrorTag("llxie", "ISendSMSCodeSuccess");
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    public void onSuccess(String phone) {
        // The number reaches the success fragment under the key "phone" in its arguments Bundle.
        Bundle b = new Bundle();
        b.putString("phone", phone);
        FragmentTransaction ftran = this.getSupportFragmentManager().beginTransaction();
        final Fragment fragment = BindPhoneModifyMobileSuccFragment.newInstance(b);
        // Uses add rather than replace, so the form fragment stays underneath; addToBackStack lets
        // Back pop the success screen and show the form again.
        ftran.add(R.id.frame_main, fragment);
        ftran.addToBackStack(null);
        ftran.commitAllowingStateLoss();
        LogUtil2.logErrorTag("llxie", "IModifyPhoneSuccess");
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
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
