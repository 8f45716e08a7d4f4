/*
 * Second step of binding or rebinding a phone number or an email. The user enters the verification
 * code and, on a first bind of an account with no stored bound flag, also a password. A Timer
 * counts down 60 seconds before the resend button is enabled again. Its ticks and all network
 * results are posted to one Handler, whose message codes drive the UI on the main thread. The host
 * activity calls onVerifyStep, which checks the input, shows a spinner and sends a bind or
 * change-bind request. requestListener routes each reply by its channel name to handler messages,
 * and on success the fragment stores the bound flag, broadcasts and finishes its activity.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.LoginErrorHandler;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpRequest;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.parser2.ResponseParsers;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class VerifyCodeAndPwdFragment extends Fragment implements View.OnClickListener,BindPhoneEmailActivity.VerifyStepListener{

	private String phoneOrEmail;//手机号或者邮箱

	private View rootView;

	/**
	 * Length of the resend countdown, counted in one-second timer ticks. It is static, so every
	 * instance shares it.
	 */
	private static int countdownSeconds = 60;
	/**
	 * Reset only by startCountDown, and decremented by handler message 1.
	 */
	private int remainingSeconds = countdownSeconds;
	/**
	 * startCountDown makes a new timer each time. The handler cancels it when the count runs out,
	 * and onDestroy cancels it too.
	 */
	private Timer timer;
	private TimerTask timerTask;

	private EditText verifyCodeEdit;//验证码
	private EditText passwordEdit;//密码

	private Button countDownButton;

	private ImageView progressView;//绑定时的进度条

	private int bindType;//绑定类型，手机或邮箱

	private String bindAction;//绑定动作，是首次绑定还是更换绑定

	private boolean fromFragmentTab = false;//绑定成功后是否需要打开FragmentTabsActivity

	private boolean phoneOrEmailBound = false;//此次绑定的手机或邮箱，是否已经绑定过

	/**
	 * 创建此Fragment实例
	 * 
	 * @param phoneOrEmail
	 *            手机号或者邮箱
	 * @param bindType
	 *            绑定类型,例如手机绑定还是邮箱绑定
	 * @param bindAction
	 *            绑定动作，是首次绑定还是更换绑定
	 */
	public static VerifyCodeAndPwdFragment newInstance(String phoneOrEmail,
			int bindType, String bindAction) {
		// These arguments survive re-creation of the fragment. readArguments reads them back under
		// the same keys, so the keys in both places must match.
		Bundle args = new Bundle();
		args.putString("phone_and_email", phoneOrEmail);
		args.putInt("account_bind_type", bindType);
		args.putString("bind_action", bindAction);

		VerifyCodeAndPwdFragment fragment = new VerifyCodeAndPwdFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		// The fragment must come from newInstance, because readArguments uses getArguments()
		// without a null check.
		readArguments();
		ActivityInfo.endCreateFragment(getClass().getName());
	}

	private void readArguments() {
		Bundle args = getArguments();
		phoneOrEmail = args.getString("phone_and_email");
		bindType = args.getInt("account_bind_type");
		bindAction = args.getString("bind_action");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		// A view that already exists is detached from its old parent so the container can add it
		// again. As a result createContentView, and the first countdown with it, runs only once
		// per instance.
		if (rootView != null) {
			ViewGroup vgroup = (ViewGroup) rootView.getParent();
			if (vgroup != null) {
				vgroup.removeView(rootView);
				}
			} else {
			 rootView = createContentView(inflater, container);
			}
	               
	           
		      View view = rootView; 
		      ActivityInfo.endTraceFragment(getClass().getName());
		      return view;
	}

	private View createContentView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.fragment_bind_verifycode_pwd,
				container, false);

		verifyCodeEdit = (EditText) rootView.findViewById(R.id.verify_code_et);
		passwordEdit = (EditText) rootView.findViewById(R.id.setting_pwd_et);
		// A first bind shows the password box only when the stored phone_or_email_bind flag is
		// false, and a change of binding never asks for a password. bindAccount and validateInput
		// read the same phoneOrEmailBound value.
		if("bind".equals(bindAction)){
			//如果该设置已经绑定，则不显示密码添加框，否则显示密码框让用户添加密码
			phoneOrEmailBound  = SecurePrefs.getPrivateBoolean(XApplication.getContext(), 
					"phone_or_email_bind", false);
			if(phoneOrEmailBound){
				passwordEdit.setVisibility(View.GONE);
			}else{
				passwordEdit.setVisibility(View.VISIBLE);
			}
		}else if("change_bind".equals(bindAction)){
			passwordEdit.setVisibility(View.GONE);
		}

		countDownButton = (Button) rootView.findViewById(R.id.count_down_btn);
		countDownButton.setOnClickListener(this);
		// Shows the full count right away, since the timer waits one second before its first tick.
		countDownButton.setText(XApplication.getXResource().getString(
				R.string.get_code_again, "" + countdownSeconds));
		countDownButton.setEnabled(false);

		// The countdown starts as soon as the view is built, so the resend button stays disabled
		// for the first 60 seconds.
		startCountDown();

		progressView = (ImageView) rootView
				.findViewById(R.id.bind_mobile_progress);
		return rootView;
	}

	private void startCountDown(){

		remainingSeconds = countdownSeconds;
		timer = new Timer();
		// The task runs on the Timer's own thread, so it only posts message 1 and leaves every
		// view change to the handler.
		timerTask = new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		};
		// The first tick comes after 1 s, then one each second. With 60 seconds the ticks show 59
		// down to 0, and the 61st tick enables the button and cancels this timer.
		timer.schedule(timerTask, 1000, 1000);
	}

	@Override
	public void onClick(View view) {
		CrashTrail.getInstance().onClickEventEnter(view,this);
		switch (view.getId()) {
		case R.id.count_down_btn:
			//计时未完成，不可点击重新获取验证码
			countDownButton.setEnabled(false);
			// The button is enabled only after the previous timer was cancelled, so this new timer
			// never runs alongside an old one. The label keeps its re-enabled text until the first
			// tick, one second later, shows 59.
			startCountDown();
			requestVerifyCode();
			break;
		}
	}

	private void requestVerifyCode(){
		// bindType 1 requests a mobile code and 2 an email code. Any other value sends nothing.
		if(bindType == 1){
			RequestManager.INSTANCE
							.requestMobileCode(
									XApplication.getContext(), 
									phoneOrEmail, 
									"2", 
									"request_get_mobile_authcode", 
									requestListener);
		}else if(bindType == 2){
			RequestManager.INSTANCE.requestEmailAuthCode(
							XApplication.getContext(), 
							phoneOrEmail, "request_get_email_authcode", 
							requestListener, null, null);
		}
	}
	
	/**
	 * Each reply is matched by the channel string sent with its request, and failures are posted
	 * to the handler. A code request that succeeds with result 1 changes nothing, since the
	 * countdown is already running.
	 */
	RequestCallback requestListener = new RequestCallback() {
		
		@Override
		public void onSuccess(String rsp, String channel) {
			if ("request_get_mobile_authcode".equals(channel)) {
				HttpRequest hr = ResponseParsers.parseFeedResult(rsp);
				LogUtil2.logErrorTag("bind","--------------->complete  getCode: " + rsp);
				// The server's message is passed on as a numeric error code, which handler case 2
				// parses and shows as a login error.
				if (1 != hr.getResultCode()) {
					Message msg = handler
							.obtainMessage(2);
					msg.obj = hr.getMessage();
					msg.sendToTarget();
				}
			} else if ("request_get_email_authcode".equals(channel)) {
				JsonBaseParser jp = new JsonBaseParser();
				jp.onRawResponse(rsp);
				if (jp.getErrorCode() != 1) {
					Message msg = handler
							.obtainMessage(2);
					msg.obj = jp.getMessage();
					msg.sendToTarget();
				}
			} else if("request_bind_mobile".equals(channel) 
					|| "request_bind_email".equals(channel) 
					|| "request_change_bind_mobile".equals(channel)
					|| "request_change_bind_email".equals(channel)
					){
				LogUtil2.logErrorTag("bind","-------------->complete bindMobile: " + rsp);
				JsonBaseParser parser = new JsonBaseParser();
				parser.onRawResponse(rsp);
				// The four bind and change-bind channels all go through one result handler.
				handleBindResult(parser);
			}
		}
		
		@Override
		public void onError(RequestException exception, String channel) {
			if("request_get_mobile_authcode".equals(channel) 
					|| "request_get_email_authcode".equals(channel)){
				LogUtil2.logErrorTag("bind","-------------------->re getCode onError");
				// A failed code request is reported as "404", which case 2 parses to 404 and
				// passes to LoginErrorHandler.
				Message msg = handler.obtainMessage(2);
				msg.obj = "404";
				msg.sendToTarget();
			}else if("request_bind_mobile".equals(channel) 
					|| "request_bind_email".equals(channel) 
					|| "request_change_bind_mobile".equals(channel)
					|| "request_change_bind_email".equals(channel)
					){
				Message msg = handler
						.obtainMessage(7);
				msg.sendToTarget();
			}
		}
	};

	/**
	 * Handler() binds to the Looper of the thread that builds the fragment, so timer ticks and
	 * request results reach the views here. Codes: 1 is a countdown tick, 2 carries an error code
	 * in obj, 3 and 4 are specific bind errors, 5 is bind success, 6 is any other bind failure,
	 * and 7 is a bind network error.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				if (remainingSeconds > 0) {
					remainingSeconds--;
					countDownButton.setText(XApplication.getXResource()
							.getString(R.string.get_code_again,
									remainingSeconds + ""));
				} else {
					countDownButton.setEnabled(true);
					countDownButton.setText(R.string.get_code_again2);
					timer.cancel();
					timer.purge();
				}

				break;
			case 2:
				// A non-numeric obj throws NumberFormatException, which is caught and only
				// printed, so no error is shown.
				if (null != msg.obj && msg.obj instanceof String) {
					try {
						int errorCode = Integer.parseInt((String) msg.obj);
						LoginErrorHandler errorHandler = new LoginErrorHandler(
								XApplication.getContext());
						errorHandler.showError(errorCode);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 3:
				// Cases 3 to 7 each end a bind request, so each one hides the spinner that
				// onVerifyStep showed. Cases 5 and 6 do this inside their own methods.
				hideProgress();
				ToastUtil.showToast(R.string.verify_code_error);
				break;
			case 4:
				hideProgress();
				ToastUtil.showToast(R.string.bbs_verification_code_overdue);
				break;
			case 7:
				hideProgress();
				ToastUtil.showToast(R.string.detail_network_error);
				break;
			case 5:
				onBindSuccess();
				break;
			case 6:
				onBindFailed();
				break;
			}
		}
	};

	/**
	 * An error code of 1 means success and sends message 5. Otherwise the server message picks the
	 * toast: "10010" goes to message 3 (verify_code_error), "10011" to message 4
	 * (bbs_verification_code_overdue), and anything else to message 6.
	 */
	private void handleBindResult(JsonBaseParser parser){
		Message msg=null;
		if (1 == parser.getErrorCode()) {
			msg = handler.obtainMessage(5);
		} else {
			String errorCode = parser.getMessage();
			if ("10010".equals(errorCode)) {
				msg = handler.obtainMessage(3);

			} else if ("10011"
					.equals(errorCode)) {
				msg = handler
						.obtainMessage(4);
			} else {
				msg = handler.obtainMessage(6);
			}
		}
		msg.sendToTarget();
	}

	private void onBindFailed() {
		hideProgress();
		
		// Any action other than "bind" counts as a change of binding here.
		if("bind".equals(bindAction)){
			ToastUtil.showToast(R.string.bind_fail);
		}else{
			ToastUtil.showToast(R.string.change_bind_fail);
		}
	}

	private void onBindSuccess() {
		hideProgress();
		// The stored flag makes a later first-bind screen hide its password box and send no
		// password.
		SecurePrefs.putPrivateBoolean(XApplication.getContext(), 
				"phone_or_email_bind", true);
		Intent i = new Intent("bind_mobile");
		// The bind_mobile action is broadcast for email binds too.
		XApplication.getContext().sendBroadcast(i);
		//第三方登录用户绑定手机后，清除新用户标记并将绑定状态设为3
		if (1 == bindType && AccountPrefs.isThirdPartyLogin(XApplication.getContext())) {
		    AccountPrefs.setThirdPartNew(XApplication.getContext(), false);
		    AccountPrefs.setBindState(XApplication.getContext(),3);
		}
		// A fragment that the user has left by now starts nothing.
		if(fromFragmentTab && isAdded()){
			LogUtil2.logErrorTag("bind", "----------->bindActionSucc mFromFragmentTab:" + fromFragmentTab);
			Intent intent = new Intent();
			intent.setClass(ActivityStack.getInstance().getCurrentActivity(), FragmentTabsActivity.class); 
			startActivity(intent);
		}

		// The host activity is finished after every success, whether or not the tab screen was
		// started.
		Activity activity = getActivity();
		if(null != activity && !activity.isFinishing()){
			activity.finish();
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the timer and clearing queued messages keeps late ticks and late request
		// results from touching views after the fragment is destroyed.
		if (null != timer) {
			timer.cancel();
			timer.purge();
		}

		if (null != handler) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onVerifyStep(boolean bindOfRegister) {
		this.fromFragmentTab = bindOfRegister;
		if(validateInput()){
			progressView.setVisibility(View.VISIBLE);
			progressView.startAnimation(AnimationUtils.loadAnimation(
							XApplication.getContext(), R.anim.comment_sending));
			if("bind".equals(bindAction)){
				bindAccount();
			}else if("change_bind".equals(bindAction)){
				changeBindAccount();
			}
		}
	}

	private void bindAccount() {
		if(bindType == 1){

			// A password is sent only when no bound flag was stored. Otherwise it is null,
			// matching the hidden password box.
			String password = null;
			if (!phoneOrEmailBound) {
				password = passwordEdit.getText().toString();
			}
			// A first bind passes "0" as the second argument, while changeBindAccount passes "1".
			RequestManager.INSTANCE
							.requestBindAccountPhone(
									XApplication.getContext(),
									"0",
									phoneOrEmail, verifyCodeEdit.getText()
											.toString(), password,
									"request_bind_mobile", null, null,
									requestListener);
		}else if(bindType == 2){

			LogUtil2.logErrorTag("bind","------------->bind email");
			String password = null;
			if (!phoneOrEmailBound) {
				password = passwordEdit.getText().toString();
			}
			RequestManager.INSTANCE
							.requestBindAccountEmail(
									XApplication.getContext(),
									"0",
									phoneOrEmail, verifyCodeEdit.getText()
											.toString(), password,
									"request_bind_email", 
									requestListener, null, null);
		}
	}

	private void changeBindAccount() {
		// These are the same requests as in bindAccount, but with "1", no password and change-bind
		// channel names, so replies reach the same result path.
		if(bindType == 1){

			RequestManager.INSTANCE
							.requestBindAccountPhone(
									XApplication.getContext(),
									"1",
									phoneOrEmail, verifyCodeEdit.getText()
											.toString(), null,
									"request_change_bind_mobile", null,null,
									requestListener);
		}else if(bindType == 2){

			RequestManager.INSTANCE
							.requestBindAccountEmail(
									XApplication.getContext(),
									"1",
									phoneOrEmail, verifyCodeEdit.getText()
											.toString(), null,
									"request_change_bind_email", 
									requestListener, null, null);
		}
	}

	/**
	 * The checks run left to right, so an empty code shows its toast and skips the password check.
	 */
	private boolean validateInput(){
		//如果该手机号已经设置绑定或该邮箱已经设置绑定，则只需验证验证码，否则需验证验证码和密码
		if("bind".equals(bindAction)){
			if(phoneOrEmailBound){
				return checkVerifyCode();
			}else{
				return checkVerifyCode() && checkPassword();
			}
		}else{
			return checkVerifyCode();
		}
	}
	
	private boolean checkVerifyCode(){
		if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())){
			ToastUtil.showToast(R.string.input_verify_code);
			return false;
		}
		return true;
	}
	
	/**
	 * Accepts passwords of 6 to 20 characters. Empty and short ones show a toast and then reach
	 * the final false, while longer ones return false directly. For example, 5 characters shows
	 * password_short, and 21 characters returns false.
	 */
	private boolean checkPassword(){
		String pwd = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showToast(R.string.password_null);
		} else if(pwd.length() < 6){
			ToastUtil.showToast(R.string.password_short);
		} else if (pwd.length() > 20){
			return false;
		} else {
			return true;
		}
		
		return false;
	}

	/**
	 * Stops the sending animation started in onVerifyStep and removes the view from the layout.
	 */
	private void hideProgress() {
		progressView.clearAnimation();
		progressView.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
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
