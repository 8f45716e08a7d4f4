package cn.dradaria.neoshare.login.rebuild;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

/**
 * Hosts the first registration step. The fragment comes from RegisterFragmentFactory and is given
 * this activity's handler to call back on.
 */
public class RegisterActivity extends AbstractActivity {

	private Fragment verifyFragment;
	Fragment secondaryFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.register_main);
		showBackView();
		setTitleText(R.string.register);
		
		verifyFragment = RegisterFragmentFactory.create(mHandler);
		FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    // The fragment is added on every onCreate. After the activity is recreated, the restored
	    // fragment and a new one can sit in the same container.
	    ft.add(R.id.register_main, verifyFragment);
	    ft.commit();
	}
	
	public Handler mHandler = new Handler() {
	};
}
