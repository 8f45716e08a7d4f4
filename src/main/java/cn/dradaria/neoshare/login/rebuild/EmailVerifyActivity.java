/*
 * Shows the page that tells a new user to confirm their email. onCreate reads the email, nickname
 * and password from the intent, builds the notice, and sends the email registration request at
 * once. requestCallback reports a network problem or a failure with a toast, and closes the page
 * on failure. The link opens the mail site in EmailVerifyWebViewActivity, and the top button saves
 * the account and goes to the login screen.
 */
package cn.dradaria.neoshare.login.rebuild;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginAccount;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.view.CustomToast;

public class EmailVerifyActivity extends AbstractActivity implements OnClickListener {

	private TextView remindText;
	private TextView goMailText;
	private String email;
	private String mailUrl;
	private String username;
	private String password;
	
    @Override
    public void onCreate( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_verify_main);
        parseIntentExtras();
        initView();
        // Sent from onCreate, so it goes out again whenever the activity is created anew. It
        // relies on parseIntentExtras having run first.
        RequestManager.INSTANCE.registerByEmail(this,email,password,username, "request_email_register", requestCallback);
        
    }
    private void initView(){
    	showBackView();
    	setOprBtnText(R.string.login_string);
    	setTitleText(R.string.emial_verify);
    	remindText = (TextView) findViewById(R.id.email_reg_remind);
    	goMailText = (TextView)findViewById(R.id.go_mail);
    	String text = getString(R.string.email_verify_info, email);
    	SpannableString redText = new SpannableString(text);
        // Colours characters 5 up to 5 plus the email's length, which lines up only if the
        // formatted string puts the email at index 5. For example, a six-character email covers
        // indexes 5 to 10.
        redText.setSpan(new ForegroundColorSpan(Color.parseColor("#0072ff")), 5, 5+email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        remindText.setText(redText);
    	goMailText.setOnClickListener(this);
    	goMailText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );  
    }
    
    private void parseIntentExtras(){
		email = getIntent().getStringExtra("email");
		int emailPos = email.indexOf('@');
		mailUrl = "http://mail."+email.substring(emailPos+1,email.length());
	    username = getIntent().getStringExtra("nickName");
	    password = getIntent().getStringExtra("psw");
	}
    
    Handler mHandler = new Handler() {
	};
	
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_mail:
			// Hands the mail address and credentials on so the next page can log in, then closes
			// this one.
			Intent it = new Intent();
			it.putExtra("url", mailUrl);
			it.putExtra("email", email);
			it.putExtra("psw", password);
			it.setClass(this, EmailVerifyWebViewActivity.class);
			startActivity(it);
			finish();
			break;
		default:
			break;
		}
	}
    
    HttpCallback requestCallback = new HttpCallback() {

		@Override
		public void onResult(ResultType resultType, String requestType,
				String requestStr, String data, String errorCode) {
			// The Handler has no handleMessage, so messages 1 through 4 do nothing. Only the
			// network and fail cases show the user anything.
			if("request_email_register".equals(requestType)){
				if(resultType == ResultType.SUCCESS){
					mHandler.sendEmptyMessage(1);
				}else if(resultType == ResultType.NETWORK){
					mHandler.sendEmptyMessage(2);
					CustomToast.makeText(XApplication.getContext(),
							R.string.network_connection_failed,
							Toast.LENGTH_SHORT).show();
				}else if(resultType == ResultType.FAIL){
					mHandler.sendEmptyMessage(3);
					CustomToast.makeText(XApplication.getContext(),
							R.string.register_fail,
							Toast.LENGTH_SHORT).show();
					EmailVerifyActivity.this.finish();
				}else{
					mHandler.sendEmptyMessage(4);
				}
			}
		}
	};
	
	@Override
	protected void onOprBtnClick() {
		Intent it = new Intent(this,NubiaLoginActivity.class);
		LoginAccount account =  new LoginAccount();
		account.setAccount(email);
		account.setPassword(password);
		LoginUtils.saveLoginAccount(XApplication.getContext(), account);
		startActivity(it);
		finish();
	}
}
