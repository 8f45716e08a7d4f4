/*
 * Shows the registration choice screen, whose two buttons open either the phone or the email
 * registration activity. While open, it listens for the "com.android.xxss.register.finish"
 * broadcast through a FinishReceiver that is given this activity. The receiver is registered in
 * onResume and unregistered in onDestroy.
 */
package cn.dradaria.neoshare.login;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

public class RegisterAccountActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView titleView;
	/**
	 * The receiver is created once, when the activity is built, so the instance registered in
	 * onResume is the same one onDestroy unregisters.
	 */
	private BroadcastReceiver finishReceiver = new FinishReceiver(this);
	private Button phoneRegisterButton;
	private Button emailRegisterButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_account);
		initViews();
	}

	private void initViews() {
		// The title is set twice: on the layout's own title view and through the base class's
		// setTitleText.
		titleView = (TextView) findViewById(R.id.popular_title);
		titleView.setText(R.string.user_register);
		setTitleText(R.string.user_register);
		phoneRegisterButton = (Button) findViewById(R.id.phone_register);
		phoneRegisterButton.setOnClickListener(this);
		emailRegisterButton = (Button) findViewById(R.id.email_register);
		emailRegisterButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.xxss.register.finish");
		registerReceiver(finishReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

	@Override
	public void onClick(View v) {
		// One Intent is shared, and only the matching case gives it a target; clicks from any
		// other view start nothing.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.phone_register:
			intent.setClass(getApplicationContext(),
					PhoneRegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.email_register:
			intent.setClass(getApplicationContext(),
					EmailRegisterActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
