/*
 * Hosts the registration forms in the register_main container and implements RegisterHost, which
 * the forms use to show a progress dialog, swap forms and hand over the result. A successful
 * registration saves the new account, announces the login and opens ProfileInitActivity.
 * submitRegister moves on to the email verification page with the address and password.
 */
package cn.dradaria.neoshare.login.rebuild;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.EmailRegisterFragment;
import cn.dradaria.neoshare.login.PhoneRegisterFragment;
import cn.dradaria.neoshare.login.ProfileInitActivity;
import cn.dradaria.neoshare.login.RegisterHost;
import cn.dradaria.neoshare.login.model.AccountInfo;

public class RegisterActivity extends AbstractActivity implements RegisterHost {

	private Fragment verifyFragment;
	Fragment secondaryFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.register_main);
		showBackView();
		setTitleText(R.string.register);
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation, the fragment manager has already restored the earlier form, so it is
		// looked up rather than rebuilt.
		if (savedInstanceState != null) {
			verifyFragment = fm.findFragmentById(R.id.register_main);
		}
		if (verifyFragment == null) {
			verifyFragment = RegisterFragmentFactory.create(mHandler);
		    FragmentTransaction ft = fm.beginTransaction();
		    // The fragment is added only when none was restored into the container.
		    ft.add(R.id.register_main, verifyFragment);
		    ft.commit();
		}
	}
	
	public Handler mHandler = new Handler() {
	};

	private ProgressDialog loading;

	@Override
	public void showLoading() {
		// At most one dialog exists. It is indeterminate and the user can't cancel it, so only
		// hideLoading removes it.
		if (loading == null) {
			loading = ProgressDialog.show(this, null, getString(R.string.sending_request), true, false);
		}
	}

	@Override
	public void hideLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}

	@Override
	public void switchFragment(int index) {
		// Index 1 shows the email form and any other value shows the phone form.
		// commitAllowingStateLoss lets this run after state is saved, though such a change may be
		// lost if the activity is restored.
		Fragment form = index == 1 ? new EmailRegisterFragment() : new PhoneRegisterFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.register_main, form).commitAllowingStateLoss();
	}

	/**
	 * The new account becomes the logged-in one, and its first login asks for a nickname and
	 * gender.
	 */
	@Override
	public void onRegisterSuccess(AccountInfo account) {
		hideLoading();
		AccountPrefs.clearAccountInfo(this);
		AccountPrefs.saveAccountInfo(this, account);
		AccountPrefs.applyLoginState(account);
		sendBroadcast(new Intent("LOGIN_STATUS_CHANGED"));
		startActivity(new Intent(this, ProfileInitActivity.class));
		finish();
	}

	@Override
	public void submitRegister(String email, String password) {
		hideLoading();
		// Fully qualified, because this package also has a class named EmailVerifyActivity.
		Intent verify = new Intent(this, cn.dradaria.neoshare.login.EmailVerifyActivity.class);
		verify.putExtra("email", email);
		verify.putExtra("psw", password);
		startActivity(verify);
		finish();
	}
}
