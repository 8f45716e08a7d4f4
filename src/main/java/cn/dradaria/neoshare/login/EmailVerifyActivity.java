/*
 * Shows a reminder built from the email in the intent and offers two ways on. One opens the mail
 * site for the email's domain in EmailVerifyWebViewActivity; the other goes to the login activity
 * after saving the email and password as the last credentials. Both values come from the "email"
 * and "psw" extras, which readIntentExtras loads before initViews uses them.
 */
package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.EmailCredentials;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class EmailVerifyActivity extends AbstractActivity implements
		OnClickListener {

	private String email;

	private String verifyUrl;
	
	private String password;

	private TextView reminderView;

	private TextView goMailView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_verify_main);
		// Must run before initViews, which formats the reminder with the email and uses its
		// length.
		readIntentExtras();
		initViews();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void onNextClick() {
		Intent intent = new Intent(this, NubiaLoginActivity.class);
		intent.putExtra("init", true);
		EmailCredentials emailCredentials = new EmailCredentials();
		emailCredentials.setKey(email);
		emailCredentials.setValue(password);
		// Saved before the login activity starts, with the email as key and the password as value.
		AccountPrefs.saveLastCredentials(XApplication.getContext(), emailCredentials);
		startActivity(intent);
		finish();
	}

	private void initViews() {
		showBackView();
		setTitleText(R.string.email_verify);
		showNext3View(R.string.login_string);
		reminderView = (TextView) findViewById(R.id.email_reg_remind);
		goMailView = (TextView) findViewById(R.id.go_mail);
		String str = getString(R.string.email_verify_info, email);
		SpannableString info = new SpannableString(str);
		info.setSpan(new ForegroundColorSpan(
				Color.parseColor("#0072ff")), 5, email.length() + 5,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		reminderView.setText(info);
		goMailView.setOnClickListener(this);
		goMailView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	private void readIntentExtras() {
		email = getIntent().getStringExtra("email");
		int index = email.indexOf('@');
		verifyUrl = "http://mail." + email.substring(index + 1, email.length());
		password = getIntent().getStringExtra("psw");
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v,this);
		switch (v.getId()) {
		// Passes url, email and psw on, then finishes, so Back does not return to this screen.
		case R.id.go_mail:
			Intent intent = new Intent();
			intent.putExtra("url", verifyUrl);
			intent.putExtra("email", email);
			intent.putExtra("psw", password);
			intent.setClass(EmailVerifyActivity.this,
					EmailVerifyWebViewActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	@Override
	public void finish() {
	super.finish();
	ActivityInfo.finishActivity(getClass().getName());
	}
	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}
	@Override
	public void onStart() {
	ActivityInfo.onStartTrace(getClass().getSimpleName());
	super.onStart();
	ActivityInfo.endStartTrace(getClass().getSimpleName());
	}
	@Override
	public void onStop() {
	super.onStop();
	ActivityInfo.stopActivity();
	}
}
