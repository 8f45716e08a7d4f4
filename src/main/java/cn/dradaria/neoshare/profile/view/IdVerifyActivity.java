/*
 * Hosts identity verification before binding or changing a phone number or email. It reads
 * bindType, bindInfoCode and the current phone and email from the intent, sets the title, and
 * places an SMS or email verification fragment in frame_main. The fragments then steer through
 * ProfileStepListener: onStep swaps between the SMS and email fragments, onShow swaps to a second
 * email fragment, and onFailed passes its code string on to the bind screen for bindType and
 * closes this one.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.profile.callbacks.ProfileStepListener;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class IdVerifyActivity extends AbstractActivity implements ProfileStepListener {
    /**
     * Set from bindInfoCode bits and passed to the fragment of the other method as emailenable or
     * phoneenable.
     */
    private boolean phoneEnabled;
    private boolean emailEnabled;
    private String phone;
    private String email;
    private int bindType;
    private int bindInfoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(IdVerifyActivity.this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_framelayout);

        // Both codes default to 0 when the extra is missing. A bindType of 0 sets no title and
        // makes onFailed (the received code) do nothing.
        bindType = getIntent().getIntExtra("bindType", 0);
        bindInfoCode = getIntent().getIntExtra("bindInfoCode", 0);
        phone = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");

        // bindType 1: phone, 2: email
        if (bindType == 1) {
            if (phone != null) {
                setTitleText(R.string.modify_mobile);
            } else {
                setTitleText(R.string.binding_mobile_phone);
            }
        } else if (bindType == 2) {
            if (email != null) {
                setTitleText(R.string.modify_email);
            } else {
                setTitleText(R.string.bind_email);
            }
        }
        // bindInfoCode bit 2: email bound, bit 1: phone bound
        if ((bindInfoCode & 2) !=0) {
            emailEnabled = true;
        }

        if ((bindInfoCode & 1) != 0) {
            phoneEnabled = true;
        }

        // SMS takes priority, so with both bits set (bindInfoCode 3) the SMS fragment comes first,
        // and with neither bit nothing is added. The savedInstanceState check keeps a second
        // fragment from being added after recreation, since the FragmentManager restores the
        // earlier one.
        if (savedInstanceState == null && (bindInfoCode & 1) != 0) {
            Bundle mBundle = new Bundle();
            mBundle.putString("phone", phone);
            mBundle.putBoolean("emailenable", emailEnabled);
            IdVerifyBySmsFragment fragment  = IdVerifyBySmsFragment.newInstance(IdVerifyActivity.this, mBundle);
            FragmentManager fragmentManager  = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.frame_main, fragment);
            // Commits even when the activity state has already been saved.
            ft.commitAllowingStateLoss();

        } else if (savedInstanceState == null && (bindInfoCode & 2) != 0) {
            Bundle mBundle = new Bundle();
            mBundle.putString("email", email);
            mBundle.putBoolean("phoneenable", phoneEnabled);
            IdVerifyByEmailFragment fragment = IdVerifyByEmailFragment.newInstance(mBundle);
            FragmentManager fragmentManager  = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.frame_main, fragment);
            ft.commitAllowingStateLoss();
        }
        ActivityInfo.endTraceActivity(IdVerifyActivity.this.getClass().getName());
    }

    @Override
    public void onFailed(String verifyCode) {
        // Forwards the code only for bindType 1 or 2, and this screen finishes only in those
        // cases.
        LogUtil2.logErrorTag("idverify", "verifycode " + verifyCode);
        if (bindType == 1) {
            Intent i = new Intent(IdVerifyActivity.this, BindPhoneActivity.class);
            i.putExtra("verifyCode", verifyCode);
            startActivity(i);
            finish();
        } else if (bindType == 2) {
            Intent i = new Intent(IdVerifyActivity.this, BindMailActivity.class);
            i.putExtra("verifyCode", verifyCode);
            startActivity(i);
            finish();
        }
        
    }

    @Override
    public void onDone() {
    }

    /**
     * Uses replace rather than add, so only one verification fragment sits in frame_main at a
     * time. Any other target changes nothing.
     */
    @Override
    public void onStep(int target) {
        // target 1: SMS verification, 2: email verification
        if (target == 1) {
            Bundle mBundle = new Bundle();
            mBundle.putString("phone", phone);
            mBundle.putBoolean("emailenable", emailEnabled);
            IdVerifyBySmsFragment smsFragment =
                    IdVerifyBySmsFragment.newInstance(IdVerifyActivity.this, mBundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.frame_main, smsFragment);
            ft.commitAllowingStateLoss();
        } else if (target == 2) {
            Bundle mBundle = new Bundle();
            mBundle.putString("email", email);
            mBundle.putBoolean("phoneenable", phoneEnabled);
            IdVerifyByEmailFragment fragment = IdVerifyByEmailFragment
                    .newInstance(mBundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.frame_main, fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The second email fragment gets only the email, without the phoneenable flag.
     */
    @Override
    public void onShow() {
        Bundle mBundle = new Bundle();
        mBundle.putString("email", email);
        IdVerifyByEmailFragment2 fragment = IdVerifyByEmailFragment2.newInstance(mBundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_main, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(IdVerifyActivity.this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(IdVerifyActivity.this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(IdVerifyActivity.this.getClass().getName(), IdVerifyActivity.this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(IdVerifyActivity.this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(IdVerifyActivity.this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(IdVerifyActivity.this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
