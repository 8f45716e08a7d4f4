/*
 * Hosts the two-step email binding flow in a single frame. It reads the silent-bind flag and the
 * second-factor code from the launching intent and shows the email entry fragment. Once that
 * fragment reports an accepted address through onEmailEntered, it stacks the verify-new-email
 * fragment on top. The intent extras use camel-case keys, while the bundle handed to the next
 * fragment uses lower-case ones.
 */
package cn.dradaria.neoshare.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

/**
 * 绑定或者更改邮箱.
 * 
 */
public class BindMailActivity extends AbstractActivity implements EmailListener {
    /** 是否静默更新邮箱. */
    private boolean secretBind;

    /** 二次认证密码. */
    private String verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_framelayout);
        secretBind = getIntent().getBooleanExtra(
                "isSecretBind", false);
        verifyCode = getIntent().getStringExtra(
                "verifyCode");
        if (secretBind) {
            setTitleText(R.string.bind_email);
        } else {
            setTitleText(R.string.modify_email);
        }
        // On recreation the FragmentManager restores the entry fragment itself, so adding it again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            BindMailModifyEmailFragment mailfragment = BindMailModifyEmailFragment
                    .newInstance(this, secretBind, verifyCode);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.frame_main, mailfragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public final void onEmailEntered(String email) {
        // Keys here are lower-case, unlike the intent extras, so the verify fragment must read
        // these exact names.
        Bundle bundle = new Bundle();
        bundle.putBoolean("issecretbind", secretBind);
        bundle.putString("verifycode", verifyCode);
        bundle.putString("email", email);
        //发送成功之后，跳转到验证邮箱界面
        BindeMailVerifyNewEmailFragment mailverifyfragment = BindeMailVerifyNewEmailFragment
                .newInstance(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.frame_main, mailverifyfragment);
        // Back-stacked so pressing back removes the verify fragment and shows the entry form
        // again.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }
}
