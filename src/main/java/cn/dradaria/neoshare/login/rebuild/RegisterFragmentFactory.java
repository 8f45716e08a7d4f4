package cn.dradaria.neoshare.login.rebuild;

import android.os.Handler;
import android.support.v4.app.Fragment;

import cn.dradaria.neoshare.login.PhoneRegisterFragment;

/**
 * Makes the first step of registration: the phone number form, which links on to registration by
 * email. That form reports through its own handler, so the host's handler is not needed by it.
 */
class RegisterFragmentFactory {

    static Fragment create(Handler hostHandler) {
        return new PhoneRegisterFragment();
    }
}
