package cn.dradaria.neoshare.login;

import cn.dradaria.neoshare.login.model.AccountInfo;

/**
 * The screen that hosts the registration forms (phone and email): it shows the wait while the
 * account server answers, switches between the forms, and takes the new account in.
 */
public interface RegisterHost {

    void showLoading();

    void hideLoading();

    /** 0 for the phone form, 1 for the email form. */
    void switchFragment(int index);

    void onRegisterSuccess(AccountInfo account);

    /** The registration mail went out: the account waits for its link to be opened. */
    void submitRegister(String email, String password);
}
