/*
 * First step of password recovery. The user types a phone number or an email; the send button
 * classifies it, asks the server to send a code by SMS or by email, then blocks further presses
 * for 3 seconds. When either code request succeeds, the entered text goes to ForgetVerifyActivity
 * and this page closes. A network failure shows a toast.
 */
package cn.dradaria.neoshare.login.rebuild;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.view.CustomToast;

public class ForgetPswActivity extends AbstractActivity implements OnClickListener{
	
	EditText phoneOrEmailInput;
	private Button sendCodeButton;
	/**
	 * Cleared on each accepted press and set again by the delayed runnable. The lock is applied
	 * even when the input was rejected and no request was sent.
	 */
	private boolean canSendCode = true;
	
	@Override
    protected void onCreate( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_psw_main);
        initView();
    }
	private void initView(){
		showBackView();
		setTitleText(R.string.psw_get);
		phoneOrEmailInput = (EditText) findViewById(R.id.phone_email2);
		sendCodeButton= (Button)findViewById(R.id.send_code_btn);
		sendCodeButton.setOnClickListener(this);
	}
	/**
	 * Has no handleMessage. It serves for the 3-second delayed reset, and the empty messages the
	 * callback sends to it do nothing.
	 */
	Handler mHandler = new Handler() {
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_code_btn:
			Logger.debug("loginlog", " reg btn press");
			if (canSendCode) {
				Logger.debug("loginlog", " reg btn press succ");
				if(getAccountType()==1){
					RequestManager.INSTANCE.sendEmailCode(XApplication.getContext(),
							phoneOrEmailInput.getText().toString(),"request_get_email_code",requestCallback);
				}else if(getAccountType()==2){
					RequestManager.INSTANCE.sendPhoneCode(XApplication.getContext(),
							phoneOrEmailInput.getText().toString(),"1","request_getcode",requestCallback);
				}
				canSendCode = false;
				// block repeated presses for a few seconds
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						canSendCode = true;
					}
				}, 3000);
			}
			break;		
		}
	}
	
	HttpCallback requestCallback = new HttpCallback() {

		@Override
		public void onResult(ResultType resultType, String requestType,
				String requestStr, String data, String errorCode) {
			Logger.debug("loginlog", "http callback  " + resultType);
			if("request_get_email_code".equals(requestType) || "request_getcode".equals(requestType)){
				if(resultType == ResultType.SUCCESS){
					// Both code types lead to the same next page, and the input goes in the email
					// extra even when it is a phone number.
					Intent intent = new Intent();
					intent.setClass(ForgetPswActivity.this, ForgetVerifyActivity.class);
					intent.putExtra("email", phoneOrEmailInput.getText().toString());
					startActivity(intent);
					ForgetPswActivity.this.finish();
				}else if(resultType == ResultType.NETWORK){
					mHandler.sendEmptyMessage(2);
					CustomToast.makeText(XApplication.getContext(),
							R.string.network_connection_failed,
							Toast.LENGTH_SHORT).show();
				}else if(resultType == ResultType.FAIL){
					mHandler.sendEmptyMessage(3);
				}else{
					mHandler.sendEmptyMessage(4);
				}
			}
		}
	};
	
	/**
	 * Returns 1 for an email, 2 for a phone number, and 0, after a toast, for empty or
	 * unrecognised text. The email test comes first, so text accepted by both checks counts as an
	 * email.
	 */
	final int getAccountType(){
		String str = phoneOrEmailInput.getText().toString();
		if(TextUtils.isEmpty(str)){
			CustomToast.makeText(XApplication.getContext(), R.string.input_correct_email_phone, Toast.LENGTH_SHORT).show();
			return 0;
		}
		if(AppUtils.isEmail(str)){
			return 1;
		}else if(AppUtils.isPhoneNumber(str)){
			return 2;
		}else{
			CustomToast.makeText(XApplication.getContext(), R.string.input_correct_email_phone, Toast.LENGTH_SHORT).show();
			return 0;
		}
	}
}
