/*
 * Routes the user through an identity check before binding or changing a phone or email. The
 * intent's bindInfoCode bits choose the first check: the SMS fragment when a phone is bound,
 * otherwise the email one. The bindType extra only sets the title and the screen opened after
 * success. The hosted fragments call back through VerifyCallback to swap between checks or to
 * report a verified code, which launches the binding screen and closes this one.
 */
package cn.dradaria.neoshare.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

public class IdVerifyActivity extends AbstractActivity implements VerifyCallback {

    // 1: bind phone, 2: bind email
    private int bindType;
    // bit 1: phone bound, bit 2: email bound
    private int bindInfoCode;
    private boolean phoneEnabled;
    private boolean emailEnabled;
    private String phone;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_framelayout);

        bindType = getIntent().getIntExtra("bindType", 0);
        bindInfoCode = getIntent().getIntExtra("bindInfoCode", 0);
        phone = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");
        // The title wording depends on whether a current phone or email was passed in: present
        // means "modify", absent means "bind".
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

        // The bits are read independently; e.g. bindInfoCode 3 sets both flags, and each fragment
        // gets the flag for the other channel so it can offer a switch.
        if ((bindInfoCode & 2) != 0) {
            emailEnabled = true;
        }

        if ((bindInfoCode & 1) != 0) {
            phoneEnabled = true;
        }

        // On recreation the fragment manager restores the fragment already shown, so adding
        // another would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        // The phone bit is checked first, so with both bits set the SMS check opens first. With
        // neither bit set nothing is added and the frame stays empty.
        if ((bindInfoCode & 1) != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("phone", phone);
            bundle.putBoolean("emailenable", emailEnabled);
            IdVerifyBySmsFragment smsfrag = IdVerifyBySmsFragment.newInstance(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.frame_main, smsfrag);
            ft.commitAllowingStateLoss();
        } else if ((bindInfoCode & 2) != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("email", email);
            bundle.putBoolean("phoneenable", phoneEnabled);
            IdVerifyByEmailFragment emailfrag = IdVerifyByEmailFragment.newInstance(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.frame_main, emailfrag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public final void onVerifyCode(String code) {
        AppLog.debug("jdoe", "verifycode received");
        if (bindType == 1) {
            Intent intent = new Intent(this, BindPhoneActivity.class);
            intent.putExtra("verifyCode", code);
            startActivity(intent);
            finish();
        } else if (bindType == 2) {
            Intent intent = new Intent(this, BindMailActivity.class);
            intent.putExtra("verifyCode", code);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public final void showVerifyFragment(final int type) {
        if (type == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("phone", phone);
            bundle.putBoolean("emailenable", emailEnabled);
            IdVerifyBySmsFragment smsfrag = IdVerifyBySmsFragment.newInstance(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_main, smsfrag);
            ft.commitAllowingStateLoss();
        } else if (type == 2) {
            Bundle bundle = new Bundle();
            bundle.putString("email", email);
            bundle.putBoolean("phoneenable", phoneEnabled);
            IdVerifyByEmailFragment emailfrag = IdVerifyByEmailFragment.newInstance(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_main, emailfrag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public final void showEmailVerify() {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        IdVerifyByEmailFragment2 emailfrag = IdVerifyByEmailFragment2.newInstance(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_main, emailfrag);
        ft.commitAllowingStateLoss();
    }

}
