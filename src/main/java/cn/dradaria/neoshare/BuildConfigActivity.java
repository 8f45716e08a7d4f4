/*
 * Lets the user pick test or release mode before the app starts: each button sets BuildConfig's
 * test flag, then opens AppStartActivity and finishes this screen.
 */
package cn.dradaria.neoshare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.login.AppStartActivity;

public class BuildConfigActivity extends BaseFragmentActivity implements View.OnClickListener{
	private Button testButton;
	private Button releaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.build_config);
    	AppLog.d("zpy", "BuildConfigActivity onCreate");
    	testButton = (Button) findViewById(R.id.test);
    	testButton.setOnClickListener(this);
    	releaseButton = (Button) findViewById(R.id.release);
    	releaseButton.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.test:
			// The mode is set before AppStartActivity is launched, so the started screen already
			// sees the chosen value; finish removes this chooser from the back stack.
			BuildConfig.setTestMode(true);
			startActivity(new Intent(this,AppStartActivity.class));
			finish();
			break;
		case R.id.release:
			BuildConfig.setTestMode(false);
			startActivity(new Intent(this,AppStartActivity.class));
			finish();
         default:
			break;
		}
	}
}
