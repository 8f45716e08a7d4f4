/*
 * Hosts the phone binding flow in one frame. It reads the silent-bind flag and the second-factor
 * code from the intent, titles the screen by that flag, and shows the mobile entry fragment with
 * itself as listener. When that fragment reports a phone through onPhoneEntered, a success
 * fragment carrying the number is stacked on top.
 */
package cn.dradaria.neoshare.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;

/**
 * 绑定或者修改手机号码的activity 该activity只是作为一个载体 动态的载入各种不同的fragment.
 * 
 */

public class BindPhoneActivity extends AbstractActivity implements PhoneListener {

    /** 是否静默更新绑定信息. */
    private boolean secretBind;

    /** 二次认证密码. */
    private String verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_framelayout);
        secretBind = getIntent().getBooleanExtra("isSecretBind", false);
        verifyCode = getIntent().getStringExtra("verifyCode");
        if (secretBind) {
            setTitleText(R.string.bind_phone);
        } else {
            setTitleText(R.string.modify_mobile);
        }
        // The argument order here, code before flag, differs from the email fragment's
        // newInstance.
        BindPhoneModifyMobileFragment fragment = BindPhoneModifyMobileFragment
                .newInstance(this, verifyCode, secretBind);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.frame_main, fragment);
        ft.commitAllowingStateLoss();
        AppLog.d("llxie", "ISendSMSCodeSuccess");
    }

    @Override
    public final void onPhoneEntered(String phone) {
        // Only the phone number is passed on, under the key "phone".
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        BindPhoneModifyMobileSuccFragment fragment = BindPhoneModifyMobileSuccFragment
                .newInstance(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.frame_main, fragment);
        // Back-stacked so pressing back removes the success fragment and returns to the entry
        // form.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        AppLog.d("llxie", "IModifyPhoneSuccess");
    }

}
