/*
 * Screen where the user types a code sent by SMS or email; it serves phone registration and
 * password recovery by phone or by email. newInstance stores the arguments and the shared callback
 * handler, and parseArguments picks the mode. The view starts a 60-second countdown whose ticks a
 * Timer thread posts to mHandler. Confirm either registers through LoginManager, reporting back
 * via callbackHandler, or asks the server to verify the code and then opens
 * ForgetPswConfirmActivity. The resend button, enabled when the countdown ends, restarts it and
 * requests a fresh code.
 */
package cn.dradaria.neoshare.login.rebuild;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.view.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyCodeFragment extends Fragment implements OnClickListener{
	private View mView;
	private TextView remindText;
	private TextView goMailText;
	TextView countText;
	EditText verifyCodeInput;
	private Button confirmButton;
	Button countDownButton;
	/**
	 * This is static, so a later call to newInstance replaces the handler for every instance. A
	 * phone registration's success is passed on to it as message 1.
	 */
	static Handler callbackHandler;
	/**
	 * Holds the address the code went to: a phone number, or an email address in FORGET_EMAIL_PSW
	 * mode.
	 */
	String phone;
	String password;
	private String username;
	Timer timer;
	private TimerTask countDownTask;
	/**
	 * Seconds left before a new code may be requested; each tick lowers it by one.
	 */
	int countdownSeconds = 60;
	VerifyType verifyType = VerifyType.REGISTER;

	/**
	 * Chosen from the type argument: 1 is REGISTER, 2 is FORGET_PHONE_PSW and 3 is
	 * FORGET_EMAIL_PSW. Any other number keeps REGISTER.
	 */
	enum VerifyType{
		REGISTER,
		FORGET_PHONE_PSW,
		FORGET_EMAIL_PSW
	}
	
	public static VerifyCodeFragment newInstance(String userName,
			String password, String phone,int type, Handler handler) {
		callbackHandler = handler;
		Bundle args = new Bundle();
		args.putString("nickName", userName);
		args.putString("psw", password);
		args.putString("phone", phone);
		args.putInt("type", type);
		VerifyCodeFragment fragment = new VerifyCodeFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseArguments();
	}
    
	
	/**
	 * getArguments must not be null, so the fragment has to come from newInstance.
	 */
	private void parseArguments(){
		Bundle bundle = getArguments();
		username = bundle.getString("nickName");
		password = bundle.getString("psw");
		phone = bundle.getString("phone");
		int type = bundle.getInt("type");
		if(type==1){
			verifyType = VerifyType.REGISTER;
		}else if(type==2){
			verifyType = VerifyType.FORGET_PHONE_PSW;
		}else if(type==3){
			verifyType = VerifyType.FORGET_EMAIL_PSW;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and kept. On later calls it is detached from its old parent,
		// since a view can have only one parent. Because createContentView runs only the first
		// time, the countdown timer is started only once per kept view.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		} else {
			mView = createContentView(inflater , container);
		}
		return mView;
	}
	
	private View createContentView(LayoutInflater inflater, ViewGroup container){
		View view = inflater.inflate(
				R.layout.fragement_verify_code, container, false);
		remindText = (TextView) view.findViewById(R.id.remind_info);
		String text;
		if(verifyType==VerifyType.FORGET_EMAIL_PSW){
			text = XApplication.getContext().getString(R.string.send_code_remind_mail,
					phone);
		}else{
			text = XApplication.getContext().getString(R.string.send_code_remind,
					phone);
		}
		SpannableString redText = new SpannableString(text);
        // Colours characters 4 up to 4 plus the address length, which matches only if the
        // formatted string puts the address at index 4. For example, an 11-digit phone covers
        // indexes 4 to 14.
        redText.setSpan(new ForegroundColorSpan(Color.parseColor("#0072ff")), 4, 4+phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        remindText.setText(redText);
        
        goMailText = (TextView) view.findViewById(R.id.go_mail2);
        if(verifyType==VerifyType.FORGET_EMAIL_PSW){
        	goMailText.setVisibility(View.VISIBLE);
        }
    	goMailText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );  
    	goMailText.setOnClickListener(this);
        countDownButton = (Button)view.findViewById(R.id.count_down);
    	countDownButton.setEnabled(false);
    	countDownButton.setOnClickListener(this);
    	
    	countText = (TextView)view.findViewById(R.id.count_text);
    	String countDown = XApplication.getContext().getString(R.string.get_code_again,
				""+countdownSeconds);
    	countText.setText(countDown);
    	
    	timer = new Timer(); 
    	countDownTask= new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		};
       // The first tick comes after 1 s, then one every second. TimerTask runs on the Timer's own
       // thread, so it only posts message 0, and mHandler updates the views on the thread that
       // created the fragment.
       timer.schedule(countDownTask, 1000, 1000);
    	
       confirmButton = (Button)view.findViewById(R.id.confirm_btn);
       confirmButton.setOnClickListener(this);
       verifyCodeInput = (EditText)view.findViewById(R.id.verify_code_et);
       return view;
	}

	@Override
	public void onDestroy() {
		// Stops the timer and drops queued ticks, so no countdown message touches the views after
		// destruction.
		timer.cancel();
		timer.purge();
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Example: starting from 60, the first tick shows 59. The 60th tick reaches 0,
				// cancels the timer, shows the no-wait text and enables the resend button.
				countdownSeconds = countdownSeconds -1;
				String countDown = XApplication.getContext().getString(R.string.get_code_again,
						""+countdownSeconds);
		    	countText.setText(countDown);
		    	if(countdownSeconds==0){
		    		timer.cancel(); 
		    		countText.setText(R.string.no_get_code_again);
		    		countDownButton.setEnabled(true);
		    	}
				break;
			case 1:
				callbackHandler.sendEmptyMessage(1);
				break;
			case 2:
				CustomToast.makeText(XApplication.getContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
		
	/**
	 * Handles only the two verification results. On success it opens ForgetPswConfirmActivity with
	 * the address as the email extra and the typed code as psw. Failures, and the results of code
	 * resend requests, are ignored.
	 */
	HttpCallback requestCallback = new HttpCallback() {

		@Override
		public void onResult(ResultType resultType, String requestType,
				String requestStr, String data, String errorCode) {
			if("request_verify_phone_code".equals(requestType)){
				if(resultType == ResultType.SUCCESS){
					Intent intent = new Intent();
					
					intent.putExtra("email", phone);
					intent.putExtra("psw",verifyCodeInput.getText().toString());
					intent.setClass(getActivity(), ForgetPswConfirmActivity.class);
					startActivity(intent);
				}
			}else if("request_verify_email_code".equals(requestType)){
				if(resultType == ResultType.SUCCESS){
					Intent intent = new Intent();
					intent.putExtra("email", phone);
					intent.putExtra("psw",verifyCodeInput.getText().toString());
					intent.setClass(getActivity(), ForgetPswConfirmActivity.class);
					startActivity(intent);
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.count_down:
			// Resending starts a fresh Timer at 60 seconds and disables the button again before
			// asking for a new code in the current mode.
			timer = new Timer(); 
	    	countDownTask= new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			};
			countdownSeconds = 60;
	        timer.schedule(countDownTask, 1000, 1000);
			countDownButton.setEnabled(false);
			if(verifyType==VerifyType.REGISTER){
				RequestManager.INSTANCE.sendPhoneCode(XApplication.getContext(),
						phone,"4","request_getcode",requestCallback);
			}else if(verifyType==VerifyType.FORGET_PHONE_PSW){
				RequestManager.INSTANCE.sendPhoneCode(XApplication.getContext(),
						phone,"1","request_getcode",requestCallback);
			}else if(verifyType==VerifyType.FORGET_EMAIL_PSW){
				RequestManager.INSTANCE.sendEmailCode(XApplication.getContext(), phone,
						"request_get_email_code", requestCallback);
			}
			break;
		case R.id.confirm_btn:
			if(checkVerifyCodeInput()){
				if(verifyType==VerifyType.REGISTER){
					// Registration sends the nickname, password, phone and code in one call. The
					// outcome comes back through mHandler, so the UI work runs on its thread.
					LoginManager.getInstance().registerByPhone(username, password, phone,
							verifyCodeInput.getText().toString(), new LoginListeners.RegisterCallback() {
								@Override
								public void onSuccess() {
									// mHandler passes message 1 on to callbackHandler and shows the
									// failure text of message 2.
									mHandler.obtainMessage(1).sendToTarget();
								}
								@Override
								public void onFailure(String msg) {
									Message msgObject = mHandler.obtainMessage(2);
									msgObject.obj = msg;
									msgObject.sendToTarget();
								}});
				}else if(verifyType==VerifyType.FORGET_PHONE_PSW){
					String text = verifyCodeInput.getText().toString();
					RequestManager.INSTANCE.verifyPhoneCode(XApplication.getContext(),phone,"1",
							text,"request_verify_phone_code",requestCallback);
				}else if(verifyType==VerifyType.FORGET_EMAIL_PSW){
					String text = verifyCodeInput.getText().toString();
					RequestManager.INSTANCE.verifyEmailCode(XApplication.getContext(),phone,"1",
							text,"request_verify_email_code",requestCallback);
				}
			}
			break;	
		case R.id.go_mail2:
			
			// Builds the mail site from the text after the '@' in the address, as
			// EmailVerifyActivity does, and passes only the url extra.
			int emailPos = phone.indexOf('@');
			String mailUrl = "http://mail."+phone.substring(emailPos+1,phone.length());
			Intent it = new Intent();
			it.putExtra("url", mailUrl);
			it.setClass(getActivity(), EmailVerifyWebViewActivity.class);
			startActivity(it);
			break;
		}
	}
	
	/**
	 * Only rejects empty input, with a toast; length and characters are not checked.
	 */
	private boolean checkVerifyCodeInput(){
		if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
			CustomToast.makeText(XApplication.getContext(),
					R.string.input_verify_code, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
