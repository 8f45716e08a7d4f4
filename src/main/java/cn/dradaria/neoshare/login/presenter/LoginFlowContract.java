/*
 * Declares the contract between the login entry screen and its presenter. The view shows loading
 * and login errors, while the presenter handles account choices, system-account requests, opening
 * login, update checks and rewriting of the incoming intent.
 */
package cn.dradaria.neoshare.login.presenter;

import android.app.Activity;
import android.content.Intent;

import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public interface LoginFlowContract {

	interface LoginFlowView extends Presenter {
	
		void hideLoading();
		
		void showLoading(boolean cancelable);
		
		void showLoginError();
		
	}
	
	interface LoginFlowPresenter extends PresenterView {
		
		void handleAccountChoice(int which);
		
		void requestSystemAccount(Activity activity, boolean fromSplash);
		
		void openLogin(boolean fromApp);
		
		void checkUpdate();
		
		Intent handleComingIntent();
		
	}
}
