/*
 * Collects a contest entrant's identity and contact details. It either registers them, or, when
 * started with the "edit" extra, saves changes to an existing profile. Service replies arrive on
 * requestCallback, which turns each action tag into a Message for MessageHandler, so all view
 * updates go through the handler. New registrations first check the identity code locally and then
 * with the server, and identityAvailable carries that verdict to the submit button. Dialog 1 is a
 * birthday picker; dialog 2 is a non-cancelable loading view shown while a request runs and
 * removed when its reply is handled.
 */
package cn.dradaria.neoshare.photocontest;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.ContestUserInfoParser;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.DialogFactory;
import cn.dradaria.neoshare.view.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditIdentityInfoActivity extends AbstractActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Message what codes passed from requestCallback to MessageHandler.
	 */
	private final int CHECK_IDEITIFY_RESULT = 1;
	private final int REGISTER_RESULT = 2;
	private final int ERROR_RESULT = 3;
	private final int GET_USER_INFO = 4;
	private final int EDIT_USER_INFO = 5;
	// error code
	private final int ERROR_CODE_REGISTERED = -20;
	/**
	 * Server check result meaning the identity code is not yet on record, so it may be registered.
	 */
	private final int ERROR_NO_IDENTITY = -1;

	
	private Button nextSetupBtn;
	private EditText identifyCodeEt, nameEt, emailEt, qqEt, mobileEt, telEt,
			addressEt, zipcodeEt;
	private EditText birthdayEt;
	private TextView identifyCodeResultTv;
	/**
	 * Profile passed in through the "data" bundle in edit mode; it stays null otherwise.
	 */
	private ContestUserInfo contestUserInfo;
	private TextView completeInfoTv;

	// user info
	private String identityCode, name, email, qq, birthday, address, zipCode,
			mobile, tel;
	private String loginUserId;
	private RadioGroup sexRadioGroup;
	/**
	 * Gender code from the radio group: 0 private, 1 male, 2 female. It stays 0 if the user never
	 * picks one.
	 */
	int gender;
	// province spinner
	private Spinner provincesSpinner;
	/**
	 * Province name from the spinner, updated on each selection and when a loaded profile is
	 * applied.
	 */
	private String province;
	private String[] provinceNames;
	private ContestService contestService;

	/**
	 * Action tags sent with each service request and echoed back to onSuccess, so it can tell
	 * which request a reply belongs to.
	 */
	private final String checkIdentityCodeAction = "check_identity_code";
	private final String registerAction = "regisetr";
	private final String getInfoAction = "getinfo";
	private final String editInfoAction = "editinfo";
	private Handler handler;
	/**
	 * Becomes true only when the server reports the code as unused (-1). Every edit of the
	 * identity text clears it, so the code must pass the check again before registering.
	 */
	private boolean identityAvailable = false;
	/**
	 * Read from the "edit" intent extra. It skips the identity check and routes submit to
	 * editUserInfo instead of register.
	 */
	boolean editMode = false;
	RequestCallback requestCallback = new RequestCallback() {

		@Override
		public final void onStart(String data) {

		}

		@Override
		public final void onSuccess(String data, String actionBitMap) {
			// Each branch only parses the reply and posts a message; view changes are left to
			// MessageHandler.
			if (actionBitMap.equals(checkIdentityCodeAction)) {
				AppLog.debug("llxie", " EditIdentity "+data);
				Message message = handler.obtainMessage(CHECK_IDEITIFY_RESULT);
				// The check reply is expected to be a bare integer, whose value MessageHandler
				// interprets.
				message.arg1 = Integer.parseInt(data);
				message.sendToTarget();
			} else if (actionBitMap.equals(registerAction)) {
				AppLog.debug("llxie","data "+data);
				
				// parseUserId yields 0 when the reply carries no UserId, which MessageHandler
				// treats as a failed registration.
				int result = parseUserId(data);
				Message message = handler.obtainMessage(REGISTER_RESULT);
				message.arg1 = result;
				message.sendToTarget();
			} else if (actionBitMap.equals(getInfoAction)) {
				AppLog.debug("llxie","getUserInfo = "+data);
				ContestUserInfoParser contestUserInfoParser = new ContestUserInfoParser();
				// The parser builds the profile from the raw reply, and it travels as msg.obj to
				// GET_USER_INFO, the same path edit mode uses at startup.
				contestUserInfoParser.onRawResponse(data);
				ContestUserInfo userInfo = contestUserInfoParser.getUserInfo();
				Message message = handler.obtainMessage(GET_USER_INFO);
				message.obj = userInfo;
				message.sendToTarget();
			} else if (actionBitMap.equals(editInfoAction)) {
				AppLog.debug("llxie","editUserInfo = "+data);
				Message message = handler.obtainMessage(EDIT_USER_INFO);
				// No payload is read from the edit reply; any success finishes the screen.
				message.sendToTarget();		
			}

		}

		@Override
		public final void onError(ServiceError error, String data) {
			// Any failure, whatever the action, is reported as a network error and closes the
			// loading dialog.
			handler.obtainMessage(ERROR_RESULT).sendToTarget();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_idenity_info);
		setTitleText(R.string.photo_contest);
		showBackView();
		handler = new MessageHandler();
		editMode = getIntent().getBooleanExtra("edit",false);
		if(editMode)
		{
			Bundle bundle = getIntent().getBundleExtra("data");
			contestUserInfo = (ContestUserInfo) bundle.getSerializable("contestUserInfo");
			// Posting instead of filling fields here defers the fill until onCreate returns, by
			// which time the views below have been looked up.
			Message message = handler.obtainMessage(GET_USER_INFO);
			message.obj = contestUserInfo;
			message.sendToTarget();
		}
		contestService = ContestService.INSTANCE;
		completeInfoTv = (TextView) findViewById(R.id.complete_info_tv);
		provincesSpinner = (Spinner) findViewById(R.id.provinces_spinner);
		// Spinner entries come from the province_name array, and GET_USER_INFO later matches a
		// profile's province against these same names.
		provinceNames = getResources().getStringArray(R.array.province_name);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				XApplication.getContext(),
				android.R.layout.simple_spinner_item, provinceNames);

		provincesSpinner.setAdapter(adapter);
		provincesSpinner.setOnItemSelectedListener(this);

		identifyCodeEt = (EditText) findViewById(R.id.identify_code_info_et);
		identifyCodeEt
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						AppLog.debug("llxie", "---id foucs is " + hasFocus);
						// 失去焦点时校验身份证号
						if (!hasFocus) {
							// In edit mode the identity field is disabled and never rechecked.
							if(!editMode)
							{
								checkIdentityCode();
							}
						}
					}
				});
		identifyCodeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				AppLog.debug("llxie",
						"onTextchanged = " + s.toString() + " length "
								+ (s.toString().length()));
				// Any edit invalidates an earlier check. A new server check starts once the text
				// reaches 18 characters, or when the field loses focus.
				identityAvailable = false;
				if (s.toString().length() == 18) {
					if(!editMode)
					{
						checkIdentityCode();
					}
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		identifyCodeResultTv = (TextView) findViewById(R.id.identify_code_result);
		nameEt = (EditText) findViewById(R.id.name_info_et);
		birthdayEt = (EditText) findViewById(R.id.birthday_info_et);
		// TYPE_NULL keeps the soft keyboard away, so the birthday is entered only through date
		// dialog 1, which opens on focus.
		birthdayEt.setInputType(InputType.TYPE_NULL);
		birthdayEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(1);
				}

			}
		});
		addressEt = (EditText) findViewById(R.id.address_info_et);
		zipcodeEt = (EditText) findViewById(R.id.zipcode_info_et);
		telEt = (EditText) findViewById(R.id.tel_info_et);
		mobileEt = (EditText) findViewById(R.id.mobile_info_et);
		emailEt = (EditText) findViewById(R.id.email_info_et);
		qqEt = (EditText) findViewById(R.id.qq_info_et);
		nextSetupBtn = (Button) findViewById(R.id.next_setup_btn);
		nextSetupBtn.setOnClickListener(this);
		sexRadioGroup = (RadioGroup) findViewById(R.id.sex_radio_group);
		sexRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					// 选中事件
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						if (checkedId == R.id.radioPrivate) {
							gender = 0;
						}
						if (checkedId == R.id.radioMale) {
							gender = 1;
						}
						if (checkedId == R.id.radioFemale) {
							gender = 2;
						}
						AppLog.debug("llxie", "gender is "+gender);
					}
				});
		
		// Edit mode relabels the button as save and locks the identity code, which editUserInfo
		// does not send.
		if(editMode)
		{
			nextSetupBtn.setText(R.string.save);
			identifyCodeEt.setEnabled(false);
			completeInfoTv.setText(R.string.edit_info);
		}
	}
	
	/**
	 * Reads user.user_list[*].UserId from the register reply. If several entries carry a UserId
	 * the last one wins, and it returns 0 when the keys are absent or the JSON does not parse.
	 * Example: {"user":{"user_list":[{"UserId":"57"}]}} yields 57.
	 */
	private static int parseUserId(String json){
		int UserId=0;
		 try {
			 JSONObject jsonobject = new JSONObject(json);		
				if(jsonobject.has("user"))
				{
					JSONObject userObject = jsonobject.getJSONObject("user");	
					if(userObject.has("user_list"))
					{
						JSONArray jsonarray = userObject.getJSONArray("user_list");
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject obj = jsonarray.getJSONObject(i);
							if(obj.has("UserId"))
							{
								UserId = Integer.parseInt(obj.getString("UserId"));
							}
						}
					}
				}
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    	AppLog.debug("llxie", e.getMessage());
		     }
		return UserId;
		
	}

	/**
	 * Bound to the main thread's looper, since it is created in onCreate. It applies replies
	 * posted from requestCallback to the views.
	 */
	final class MessageHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 处理接收到的消息
			switch (msg.what) {
			case CHECK_IDEITIFY_RESULT:
				int code = msg.arg1;
				// A positive code means already registered, -1 means available, and -2 is rejected
				// with a toast. Any other value leaves the text and the flag unchanged.
				if (code > 0) {
					identifyCodeResultTv.setText(R.string.id_regisered);
					removeDialog(2);
					identityAvailable = false;
				} else if (code == ERROR_NO_IDENTITY) {
					identifyCodeResultTv.setText("");
					identityAvailable = true;
				} else if (code == -2) {
					identifyCodeResultTv.setText("");
					ToastUtil.show("code -2");
					removeDialog(2);
					identityAvailable = false;
				}
				break;
			case REGISTER_RESULT:
				int userid = msg.arg1;
				removeDialog(2);
				// A positive id is stored as the logged-in user's id. Zero or a negative code
				// counts as failure, and -20 also marks the identity as already registered.
				if (userid > 0) {
					LoginHelper.saveUserId(EditIdentityInfoActivity.this, userid);
					
				} else {
					if (userid == ERROR_CODE_REGISTERED) {
						identifyCodeResultTv.setText(R.string.id_regisered);
					}
					AppLog.debug("llxie", "Register Error " + userid);
					ToastUtil.show(R.string.register_fail);
				}
				break;
			case ERROR_RESULT:
				ToastUtil.show(R.string.detail_network_error);
				removeDialog(2);
				break;
			case GET_USER_INFO:
				Object obj = msg.obj;
				// instanceof also rejects null, so a parser that yields no profile leaves the form
				// unchanged.
				if(obj instanceof ContestUserInfo)
				{
					ContestUserInfo userInfo2 = (ContestUserInfo) obj;
					if (userInfo2 != null) {
						identifyCodeEt.setText(userInfo2.getIdentityCode());
						nameEt.setText(userInfo2.getName());
						emailEt.setText(userInfo2.getEmail());
						qqEt.setText(userInfo2.getQq());
						mobileEt.setText(userInfo2.getMobile());
						telEt.setText(userInfo2.getTel());
						addressEt.setText(userInfo2.getAddress());
						zipcodeEt.setText(userInfo2.getZipCode());
						birthdayEt.setText(userInfo2.getBirthday());
						// Gender values outside 0..2 leave the radio group as it was.
						int sexInt = userInfo2.getGender();
						if(sexInt == 0)
						{
							sexRadioGroup.check(R.id.radioPrivate);
						}else if(sexInt == 1)
						{
							sexRadioGroup.check(R.id.radioMale);
						}else if(sexInt == 2)
						{
							sexRadioGroup.check(R.id.radioFemale);
						}
						province = userInfo2.getProvince();
						// Falls back to the first province when no name matches; with duplicate
						// names the last match is chosen.
						int selection = 0;
						for(int i=0;i<provinceNames.length;i++)
						{
							if(provinceNames[i].equals(province))
							{
								selection = i;
							}
						}
						provincesSpinner.setSelection(selection, true);
					}
				}						
				break;
			case EDIT_USER_INFO:
				removeDialog(2);
				// Returns RESULT_OK to the caller and closes; the intent carries no extras.
				Intent intent = new Intent(EditIdentityInfoActivity.this,MyInfoActivity.class);
				EditIdentityInfoActivity.this.setResult(RESULT_OK,intent);
				finish();
				break;

			default:
				break;
			}

		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		province = parent.getItemAtPosition(position).toString();
		AppLog.debug("llxie", "you select province is " + province);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_setup_btn:
			// Registration needs a passing server check first; edit mode skips it.
			if (identityAvailable || editMode) {
				AppLog.debug("llxie", "checkInput ");
				identityCode = identifyCodeEt.getText().toString();
				// The logged-in user id is sent with both register and edit requests.
				loginUserId = LoginHelper.getUserId(EditIdentityInfoActivity.this);
				name = nameEt.getText().toString();
				email = emailEt.getText().toString();
				qq = qqEt.getText().toString();
				birthday = birthdayEt.getText().toString();
				address = addressEt.getText().toString();
				zipCode = zipcodeEt.getText().toString();
				mobile = mobileEt.getText().toString();
				tel = telEt.getText().toString();
				// Every text field, including the birthday chosen through the picker, must be
				// non-empty before the mobile and email format checks run. The first failure stops
				// the chain.
				boolean check = !TextUtils.isEmpty(name)&&!TextUtils.isEmpty(email)&&!TextUtils.isEmpty(qq)&&!TextUtils.isEmpty(address)&&
						!TextUtils.isEmpty(zipCode)&&!TextUtils.isEmpty(mobile)&&!TextUtils.isEmpty(tel)&&!TextUtils.isEmpty(birthday)&&
						!TextUtils.isEmpty(identityCode);
				if(!check){
					AppLog.debug("llxie", "checkInput false");
				}else if(!AppUtils.isMobile(mobile)){
					ToastUtil.show(R.string.mobile_error);
					check = false;
				}else if(!AppUtils.isEmail(email
								)){
					ToastUtil.show(R.string.email_type_error);		
					check = false;
				}else {
					AppLog.debug("llxie", "checkInput true");
				}
				// Dialog 2 stays up until MessageHandler handles the reply or the error.
				if (check) {
					showDialog(2);
					if(editMode)
					{
						contestService.editUserInfo(loginUserId, name, email, qq, birthday, address, zipCode, mobile,tel, gender, province, editInfoAction, requestCallback);
					}else {
						contestService.register(identityCode, loginUserId, name, email, qq, birthday, address, zipCode, mobile,tel, gender, province, registerAction, requestCallback);
					}
					
				} else {
					// This toast also follows the specific mobile or email toast, since those
					// branches clear check too.
					ToastUtil.show(R.string.check_input_error);
					AppLog.debug("llxie", "check input error");
				}
			} else {
				ToastUtil.show(R.string.id_can_not_register);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Validates the identity code locally first, and sends only a non-empty, well-formed code to
	 * the server. The server's reply arrives later as CHECK_IDEITIFY_RESULT. Local failures clear
	 * identityAvailable and show a toast at once.
	 */
	public final void checkIdentityCode() {
		identityCode = identifyCodeEt.getText().toString();
		if (TextUtils.isEmpty(identityCode)) {
			ToastUtil.show(R.string.id_must_notnull);
			identityAvailable = false;
		}else if (!AppUtils.isIdentityCard(identityCode)) {
			ToastUtil.show(R.string.id_error);
			identityAvailable = false;
		}else {
			//识别码先判断合法性，合法的身份证号请求服务器
			String code = identityCode;
			contestService.checkIdentityCode(code, checkIdentityCodeAction, requestCallback);
		}
	}

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months are zero-based, hence the +1. Parts are not zero-padded, so 5
			// January 1990 becomes "1990-1-5".
			String time = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
			birthdayEt.setText(time);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// The picker always opens on this fixed date, whatever is already in the birthday
			// field.
			return new DatePickerDialog(this, dateSetListener, 1986, 8, 8);
		case 2:
			LayoutInflater loadingInflate = LayoutInflater.from(this);
			View loadView = loadingInflate.inflate(
					R.layout.loading_dialog_view, null);
			LinearLayout loadingLayout = (LinearLayout) loadView
					.findViewById(R.id.dialog_view);
			ImageView imgMore = (ImageView) loadView.findViewById(R.id.img);
			TextView tipTextView = (TextView) loadView
					.findViewById(R.id.tipTextView);
			Animation operatingAnim = AnimationUtils.loadAnimation(this,
					R.anim.loading_animation);
			imgMore.startAnimation(operatingAnim);
			tipTextView
					.setText(getResources().getString(R.string.registering));
			// The dialog is built hidden and showDialog(2) displays it. removeDialog(2) discards
			// it, so the next request builds a fresh one with a restarted animation.
			Dialog loadingDialog = DialogFactory.createDialog(this, loadingLayout);
			loadingDialog.setCancelable(false);
			loadingDialog.hide();
			return loadingDialog;
		}
		// Other dialog ids have no dialog.
		return null;

	}
}
