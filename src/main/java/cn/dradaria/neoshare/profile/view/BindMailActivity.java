/*
 * Hosts the e-mail binding flow in one frame. The first fragment handles address entry, and when
 * it reports back through onFailure with the new address, a verification fragment is pushed on top
 * with the state this activity read from its intent. The same screen serves both binding and
 * changing an address, chosen by the "isSecretBind" extra, which sets the title and is passed to
 * both fragments.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.callbacks.EmailBindListener;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 绑定邮箱页面，包括绑定&修改邮箱
 */
@Instrumented
public class BindMailActivity extends AbstractActivity implements EmailBindListener {
    private boolean isSecretBind;
    private String verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_framelayout);
        // A missing extra means false, so the screen defaults to changing the address; verifyCode
        // is null when its extra is absent.
        isSecretBind = getIntent().getBooleanExtra("isSecretBind", false);
        verifyCode = getIntent().getStringExtra("verifyCode");
        if (isSecretBind) {
            setTitleText(R.string.bind_email);
        } else {
            setTitleText(R.string.modify_email);
        }
        // The first fragment gets this activity as its EmailBindListener, which leads to
        // onFailure(newEmail), which takes the submitted address. The listener is the fragment's
        // shared static one, so newInstance also hands it to a fragment restored after recreation,
        // which is not added again.
        BindMailModifyEmailFragment fragment = BindMailModifyEmailFragment.newInstance(this, isSecretBind, verifyCode);
        // On recreation the fragment manager restores the first fragment itself, so it is added
        // only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_main, fragment);
            // commitAllowingStateLoss lets the transaction run even after state has been saved,
            // and in that case it is not kept across a later restore.
            transaction.commitAllowingStateLoss();
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    public void onFailure(String newEmail) {
        Bundle args = new Bundle();
        // These argument keys are lower case and differ from this activity's own extra names; they
        // must match what BindeMailVerifyNewEmailFragment expects.
        args.putBoolean("issecretbind", isSecretBind);
        args.putString("verifycode", verifyCode);
        args.putString("email", newEmail);
        BindeMailVerifyNewEmailFragment fragment = BindeMailVerifyNewEmailFragment.newInstance(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The verify fragment is added over the first one rather than replacing it, and the back
        // stack entry lets Back remove it and show the first fragment again.
        transaction.add(R.id.frame_main, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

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

    /**
     * 改写该方法监控模块调用，请勿删除
     */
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
