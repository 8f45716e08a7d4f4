/*
 * Declares both sides of an account login screen. The presenter side takes password login, phone
 * verification-code, registration and remember-account requests. The view side receives the
 * results: progress changes, messages, warnings, error codes, access results and account info. The
 * view interface is typed by its presenter interface, which binds the two roles through the shared
 * presentation base types.
 */
package cn.dradaria.neoshare.login.presenter;

import android.content.Intent;

import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.model.EmailCredentials;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public interface AccountLoginContract {
	
	/**
	 * Parameterized with AccountLoginPresenter, so a view is tied to this contract's presenter
	 * type.
	 */
	interface AccountLoginView extends Presenter<AccountLoginPresenter> {
		
		void hideProgress();
		
		void showProgress();
		
		void onAccountSaved(AccountInfo accountInfo);
		
		void showMessage(String title, String hint);
		
		void showTip(String hint);
		
		void showWarning(String hint);
		
		void showPair(String key, String value);
		
		void showDialog(String title, String hint);
		
		void showErrorCode(String errorCode, int id);
		
		void showAccountList();
		
		void showAccessResult(AccessInfo access, boolean reload);
		
		void showAccountInfo(AccountInfo info);
	}
	
	interface AccountLoginPresenter extends PresenterView {
		
		Intent getLaunchIntent();

		void loginWithPassword(String email, String password);
		
		void sendVerifyCode(String phone);
		
		void registerAccount(String phone, String password, String code, boolean nubia);
		
		void loginWithPhone(String phone, String password, String code, boolean nubia);
		
		void setRememberAccount(String account, boolean phone);

		void onViewReady();
		
		EmailCredentials getAccountModel();
	}

}
