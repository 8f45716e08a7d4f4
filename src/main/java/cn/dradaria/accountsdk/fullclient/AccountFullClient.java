package cn.dradaria.accountsdk.fullclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.dradaria.accountsdk.aidl.IAppWebSynLoginListener;
import cn.dradaria.accountsdk.aidl.ICheckPasswordListener;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.accountsdk.aidl.IGetBaiduAccountInfoListener;
import cn.dradaria.accountsdk.aidl.IGetThirdBindInfoListener;
import cn.dradaria.accountsdk.common.CetificationLackingException;
import cn.dradaria.accountsdk.common.PhoneInfo;
import cn.dradaria.accountsdk.common.SDKLogUtils;
import cn.dradaria.accountsdk.common.SDKUtils;
import cn.dradaria.accountsdk.http.HttpAsyncRequest;
import cn.dradaria.accountsdk.http.HttpRequestHandler;
import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.accountsdk.http.model.ImageCodeResponse;
import cn.dradaria.accountsdk.http.util.HttpApis;
import cn.dradaria.accountsdk.http.util.HttpRequestorParams;
import cn.dradaria.accountsdk.http.util.NetErrorCode;
import cn.dradaria.accountsdk.service.ServiceErrorCode;
import cn.dradaria.accountsdk.simpleclient.AccountSimpleClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton facade over the account HTTP APIs and the system account client. Each HTTP method
 * checks its arguments, wraps one HttpApis call in an HttpAsyncRequest, and reports the result
 * only through the given listener.
 */
public class AccountFullClient {
	
	public static final int REQUEST_SELECT_LOGIN = 10001;
	private final AccountSimpleClient mSimpleClient;
	//nubia account preinstall application
	private static final String NUBIA_ACCOUNT_PKGNAME = "cn.dradaria.accounts";
	private static final String NUBIA_ACCOUNT_SELECT_LOGIN_ACTIVITY = "cn.dradaria.accounts.login.SelectLoginActivity";

	/**
	 * One shared response with code -1 is given to every CommonResponse listener whose request
	 * could not be sent. Listeners receive the same object, so they should not modify it.
	 */
	private static final CommonResponse RESPONSE_NO_NET_ERROR = 
			new CommonResponse(-1, NetErrorCode.getErrMsg(-1));
	private final HttpRequestHandler mHandler;
	private static volatile AccountFullClient mInstance;


	private AccountFullClient(Context context) {
		mHandler = new HttpRequestHandler(context);
		mSimpleClient = AccountSimpleClient.get(context);
	}

	/** 
	 * Get new instance of this AccountSDK with full functions.
	 * @param context The context of current application.
	 * @param appId The id of registered application.
	 * @param appSecret The secret of registered application.
	 * @param params The standby params needed or not.
	 * @param environment Indicate the environment of the AccountSdk used.
	 * @param debug Indicate whether to show log or not.
	 * @param appPackageName
	 * @return AccountFullClient object
	 */
	public static AccountFullClient get(Context context, String appId, String appSecret,
			HttpRequestorParams params, int environment, boolean debug, String appPackageName) {
		// These arguments are checked on every call, even after the instance exists. An empty
		// appId or appSecret throws NullPointerException, not only a null one.
		if(context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
			throw new NullPointerException("Params can not be null!");
		}
		// This is double-checked locking on the volatile mInstance. Once the instance is built,
		// later calls ignore appId, appSecret, params, environment, debug and appPackageName, and
		// return the first instance.
		if (null == mInstance) {
			synchronized (AccountFullClient.class) {
				if (null == mInstance) {
					// Only the application context is passed on, so the long-lived singleton never
					// holds on to the caller's Activity.
					mInstance = new AccountFullClient(context.getApplicationContext());
					// HttpApis is initialised only when a new instance is created. After
					// release(), the next get() builds a new instance and runs this init again
					// with that call's arguments.
					HttpApis.init(appId, appSecret, params, 
							initDeviceInfo(context), environment, appPackageName);
					// The log flag is set only here, so the debug value from the first successful
					// get() stays in force until a new instance is created.
					SDKLogUtils.setLogFlag(debug);
				}
			}
		}
		return mInstance;
	}

	public static void release() {
		if (null != mInstance) {
			// Only the static reference is cleared. Callers that still hold the old instance can
			// keep using it.
			mInstance = null;
		}
	}

	/**
	 * Builds the device fields handed to HttpApis.init. apk_version is read from the host
	 * application's own package.
	 */
	private static Map<String, String> initDeviceInfo(final Context context) {
		final Map<String, String> deviceMap = new HashMap<String, String>();
		deviceMap.put("unique_id", PhoneInfo.getDeviceId(context));
		deviceMap.put("mobile_mac", PhoneInfo.getMac(context));
		deviceMap.put("apk_version", SDKUtils.getVersionName(context, context.getPackageName()));
		return deviceMap;
	}

	/** 
	 * This method use to login existing account or register new account.
	 * @param userName The login account
	 * @param password The password
	 * @param listener
	 */
	public void loginOrCheckAccount(final String userName, final String password, 
			NetResponseListener<CommonResponse> listener) {
		// throwException() always throws IllegalArgumentException, so the return below is never
		// reached. A null listener or empty credentials fail fast on the caller's thread.
		if (listener == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.loginOrCheckAccount(userName, password);
			}
		};
		// When sendRequest returns false, the listener is called right away on the caller's thread
		// instead of asynchronously.
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/**
	 * This method use to check whether the account is exists or not.
	 * @param account 
	 * @param listener
	 * */
	
	public void isAccountExis(final String account, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(account)) {
			throwException();
			return;
		}
		 
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.isAccountExis(account);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to fetch register sms code.
	 * @param phoneNumber The mobile phone number
	 * @param listener
	 */
	
	public void fetchRegisterSmsCode(final String phoneNumber, NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked here. A null or empty phoneNumber is still sent to
		// HttpApis.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.fetchRegisterSmsCode(phoneNumber);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to fetch retrieve password sms code.
	 * @param phoneNumber The mobile phone number
	 * @param listener
	 */
	
	public void fetchRetrievePasswordSmsCode(final String phoneNumber, NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked. phoneNumber is passed through as given.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.fetchRetrievePasswordSmsCode(phoneNumber);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to fetch bind third account sms code.
	 * @param phoneNumber The mobile phone number
	 * @param listener
	 */
	
	public void fetchBindThirdAccountSmsCode(final String phoneNumber, 
			NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked. phoneNumber is passed through as given.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.fetchBindThirdAccountSmsCode(phoneNumber);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check register sms code.
	 * @param phoneNumber The mobile phone number
	 * @param activeCode The active code which sent to this phone number
	 * @param listener
	 */
	
	public void checkRegisterSmsCode(final String phoneNumber, final String activeCode,
			NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked. phoneNumber and activeCode are passed through as given.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkRegisterSmsCode(phoneNumber, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check retrieve password sms code.
	 * @param phoneNumber The mobile phone number
	 * @param activeCode The active code which sent to this phone number
	 * @param listener
	 */
	
	public void checkRetrievePasswordSmsCode(final String phoneNumber, final String activeCode, 
			NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked. phoneNumber and activeCode are passed through as given.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkRetrievePasswordSmsCode(phoneNumber, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check bind third account sms code.
	 * @param phoneNumber The mobile phone number
	 * @param activeCode The active code which sent to this phone number
	 * @param listener
	 */
	
	public void checkBindThirdAccountSmsCode(final String phoneNumber, final String activeCode,
			NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked. phoneNumber and activeCode are passed through as given.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkBindThirdAccountSmsCode(phoneNumber, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	/** 
	 * This method use to create phone account.
	 * @param phoneNumber The mobile phone number
	 * @param password 
	 * @param activeCode The active code which sent to this phone number
	 * @param listener
	 */
	
	public void createPhoneAccount(final String phoneNumber, final String password, 
			final String activeCode, NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked. phoneNumber, password and activeCode are passed through as
		// given.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.createPhoneAccount(phoneNumber, password, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to reset password.
	 * @param phoneNumber The mobile phone number
	 * @param password 
	 * @param activeCode The active code which sent to this phone number
	 * @param listener
	 */
	
	public void resetPassword(final String phoneNumber, final String password, 
			final String activeCode, NetResponseListener<CommonResponse> listener) {
		// Only the listener is checked. phoneNumber, password and activeCode are passed through as
		// given.
		if (listener == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.resetPassword(phoneNumber, password, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to fetch captcha image.
	 * @param width
	 * @param height 
	 * @param listener
	 */
	
	public void fetchImageCode(final int width,  final int height,  
			NetResponseListener<ImageCodeResponse> listener) {
		// width and height must both be at least 1. Zero or a negative value throws before any
		// request is made.
		if (listener == null || width <= 0 || height <= 0) {
			throwException();
			return;
		}
		final HttpAsyncRequest<ImageCodeResponse> mRequest = 
				new HttpAsyncRequest<ImageCodeResponse>(listener) {
			@Override
			public ImageCodeResponse processRequest() {
				return HttpApis.fetchImageCode(width, height);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			// The shared RESPONSE_NO_NET_ERROR is a CommonResponse, so this listener gets a fresh
			// ImageCodeResponse carrying code -1 instead.
			listener.onResult(new ImageCodeResponse(-1));
		}
	}
	
	/** 
	 * This method use to check captcha image.
	 * @param imageCode
	 * @param listener
	 */
	
	public void checkImageCode(final String imageCode, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkImageCode(imageCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to fetch sms code when complete the phone account info.
	 * @param phoneNumber
	 * @param listener
	 */
	
	public void fetchSupplemetnMobileSmsCode(final String phoneNumber, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null|| TextUtils.isEmpty(phoneNumber)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.fetchSupplemetnMobileSmsCode(phoneNumber);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check auth code.
	 * @param phoneNumber PhoneNumber or Email Address
	 * @param type
	 * @param activeCode
	 * @param listener
	 * */
	
	public void checkAuthCode(final String phoneNumber, final int type, final String activeCode, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(activeCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				// HttpApis takes activeCode before type, which is the reverse of this method's
				// parameter order.
				return HttpApis.checkAuthCode(phoneNumber, activeCode, type);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send register mail .
	 * @param email
	 * @param password
	 * @param imageCode
	 * @param listener
	 * */
	
	public void sendRegisterMail(final String email, final String password, final String imageCode, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(email) 
				|| TextUtils.isEmpty(password) || TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendRegisterMail(email, password, imageCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send register mail again.
	 * @param email
	 * @param listener
	 * */
	
	public void sendRegisterMailAgain(final String email, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(email)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendRegisterMailAgain(email);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send retrieving password mail.
	 * @param email
	 * @param imageCode
	 * @param listener
	 * */
	
	public void sendRetrievePasswordMail(final String email, final String imageCode, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(email) || TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				// An empty string fills the second HttpApis argument, because this method takes no
				// password.
				return HttpApis.sendRetrievePasswordMail(email, "", imageCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send retrieving password mail again.
	 * @param email
	 * @param listener
	 * */
	
	public void sendRetrievePasswordMailAgain(final String email, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(email)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendRetrievePasswordMailAgain(email);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	

	/** 
	 * This method use to check whether register mail is active or not.
	 * @param email
	 * @param password
	 * @param listener
	 * */
	
	public void checkIsRegisterMailActive(final String email, final String password, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkIsRegisterMailActive(email, password);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to change account password.
	 * @param tokenId  
	 * @param oldPassword
	 * @param newPassword
	 * @param listener
	 */
	
	public void changeAccountPassword(final String tokenId, final String oldPassword, 
			final String newPassword,  NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId) 
				|| TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.changeAccountPassword(tokenId, oldPassword, newPassword);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to change user avatar.
	 * @param tokenId
	 * @param file  An image file.
	 * @param listener
	 * */
	
	public void changeUserAvatar(final String tokenId, final File file, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId) || file == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.changeUserAvatar(tokenId, file);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to fetch unique code.
	 * @param tokenId 
	 * @param listener
	 */
	
	public void fetchUniqueCode(final String tokenId, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.fetchUniqueCode(tokenId);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}

	/** 
	 * This method use to sned sms code to user for verifiction when user's account is email.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void userVerifyByMobile(final String tokenId, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				// The mobile verification calls pass 1 as the second argument, while the email
				// ones below pass 0.
				return HttpApis.userVerifyByMobile(tokenId, 1);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to resend sms code to user for verifiction when user's account is email.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void userVerifyByMobileAgain(final String tokenId, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.userVerifyByMobileAgain(tokenId, 1);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send email code to user for verifiction when user's account is phone number.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void userVerifyByEmail(final String tokenId, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				// The email verification calls pass 0 as the second argument, while the mobile
				// ones above pass 1.
				return HttpApis.userVerifyByEmail(tokenId, 0);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to resend email code to user for verifiction when user's account is phone number.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void userVerifyByEmailAgain(final String tokenId, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.userVerifyByEmailAgain(tokenId, 0);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check user's sms code when user's account is email.
	 * @param tokenId 
	 * @param activeCode
	 * @param listener
	 * */
	
	public void checkUserVerifySmsCode(final String tokenId, final String activeCode, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(activeCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkUserVerifySmsCode(tokenId, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send sms code to new mobile which need be bound.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void sendSmsCodeToModifyPhone(final String tokenId, final String phoneNumber, 
			final String imageCode, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(phoneNumber) 
				|| TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendSmsCodeToModifyPhone(tokenId, phoneNumber, imageCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	
	/** 
	 * This method use to modify the mobile phone.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void modifyMobile(final String tokenId, final String phoneNumber, 
			final String imageCode, final String activeCode, 
			NetResponseListener<CommonResponse> listener) {
		// activeCode is not checked here and is passed to HttpApis even if null or empty.
		if (listener == null || TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(phoneNumber) 
				|| TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.modifyMobile(tokenId, phoneNumber, imageCode, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check Verify Email is Active .
	 * @param tokenId 
	 * @param listener
	 * */

	public void checkVerifyEmailIsActive(final String tokenId, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkVerifyEmailIsActive(tokenId);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
		
	/** 
	 * This method use to send email to modify email address.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void sendEmailToModifyEmailAddress(final String email, final String tokenId , 
			final String password, final String imageCode, 
			NetResponseListener<CommonResponse> listener) {
		// Only tokenId is checked. email, password and imageCode are passed through as given.
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendEmailToModifyEmailAddress(email, tokenId, password, imageCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send email again to modify email address.
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void sendEmailToModifyEmailAddressAgain(final String email, final String tokenId, 
			final String password, NetResponseListener<CommonResponse> listener) {
		// Only tokenId is checked. email and password are passed through as given.
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendEmailToModifyEmailAddressAgain(email, tokenId, password);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check Modify Email is Active .
	 * @param tokenId 
	 * @param listener
	 * */
	
	public void checkModifyEmailIsActive(final String tokenId, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkModifyEmailIsActive(tokenId);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to use third party account to login.
	 * @param thirdNickName
	 * @param thirdHeadIconPath url
	 * @param unionId 
	 * @param wxOpenId 
	 * @param accToken
	 * @param thirdType 
	 * @param listener
	 * */

	public void thirdAccountLogin(final String thirdNickName, final String thirdHeadIconPath, 
			final String unionId, final String wxOpenId, final String accToken, 
			final int thirdType, NetResponseListener<CommonResponse> listener) {
		// thirdType must be 0, 1 or 2. thirdNickName, thirdHeadIconPath and wxOpenId may be null
		// or empty.
		if (listener == null || TextUtils.isEmpty(unionId) || TextUtils.isEmpty(accToken)
				|| thirdType < 0 || thirdType > 2) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.thirdAccountLogin(thirdNickName, thirdHeadIconPath, unionId, 
						wxOpenId, accToken, thirdType);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to use third party account to login when bind mobile again.
	 * @param phoneNumber
	 * @param pwd
	 * @param thirdNickName
	 * @param thirdHeadIconPath
	 * @param unionId 
	 * @param wxOpenId 
	 * @param accToken
	 * @param thirdType 
	 * @param activeCode
	 * @param listener
	 * */

	public void thirdAccountloginByBindMobile(final String phoneNumber, final String pwd, 
			final String thirdNickName, final String thirdHeadIconPath, final String unionId,
			final String wxOpenId, final String accToken, final int thirdType, final String activeCode, 
			NetResponseListener<CommonResponse> listener) {
		// The same thirdType range of 0 to 2 applies here. activeCode is also required.
		if (listener == null || TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(pwd) 
				|| TextUtils.isEmpty(unionId) || TextUtils.isEmpty(accToken) 
				|| thirdType < 0 || thirdType > 2 || TextUtils.isEmpty(activeCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.thirdAccountloginByBindMobile(phoneNumber, pwd, thirdNickName, 
						thirdHeadIconPath, unionId, wxOpenId, accToken, thirdType, activeCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send email to bind third account.
	 * @param email
	 * @param thirdHeadIconPath
	 * @param pwd
	 * @param imageCode
	 * @param thirdNickName
	 * @param unionId 
	 * @param wxOpenId 
	 * @param accToken
	 * @param thirdType 
	 * @param listener
	 * */

	public void sendEmailToBindThirdAccount(final String email, final String thirdHeadIconPath, 
			final String pwd, final String imageCode, final String thirdNickName, 
			final String unionId, final String wxOpenId, final String accToken, final int thirdType, 
			NetResponseListener<CommonResponse> listener) {
		// thirdHeadIconPath, thirdNickName and wxOpenId are not checked.
		if (listener == null || TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd) 
				|| TextUtils.isEmpty(unionId) || TextUtils.isEmpty(accToken) 
				|| thirdType < 0 || thirdType > 2 || TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendEmailToBindThirdAccount(email, thirdHeadIconPath, pwd, imageCode, 
						thirdNickName, unionId, wxOpenId, accToken, thirdType);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to send email again to bind third account.
	 * @param email
	 * @param thirdHeadIconPath
	 * @param thirdNickName
	 * @param unionId 
	 * @param wxOpenId 
	 * @param accToken
	 * @param thirdType 
	 * @param listener
	 * */

	public void sendEmailToBindThirdAccountAgain(final String email, 
			final String thirdHeadIconPath, final String thirdNickName, final String unionId, 
			final String wxOpenId, final String accToken, final int thirdType, 
			NetResponseListener<CommonResponse> listener) {
		// thirdType must be between 0 and 2 inclusive. The nickname, icon path and wxOpenId are
		// optional.
		if (listener == null || TextUtils.isEmpty(email) || TextUtils.isEmpty(unionId) 
				|| TextUtils.isEmpty(accToken) || thirdType < 0 || thirdType > 2) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.sendEmailToBindThirdAccountAgain(email, thirdHeadIconPath, thirdNickName, 
						unionId, wxOpenId, accToken, thirdType);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to check whether email is activate to bind third account.
	 * @param email
	 * @param pwd
	 * @param listener
	 * */

	public void checkIsEmailActiveToBindThirdAccount(final String email,
			final String pwd, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkIsEmailActiveToBindThirdAccount(email, pwd);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to login to exist account and bind third account directly.
	 * @param thirdNickName
	 * @param thirdHeadIconPath
	 * @param unionId 
	 * @param accToken
	 * @param wxOpenId 
	 * @param name
	 * @param pwd
	 * @param thirdType
	 * @param listener
	 * */

	public void loginAndBindToExistAccount(final String thirdNickName, final String thirdHeadIconPath,
			final String unionId, final String accToken, final String wxOpenId, final String name,
			final String pwd, final int thirdType, NetResponseListener<CommonResponse> listener) {
		// name and pwd are the credentials of the existing account. The third-party profile fields
		// other than unionId and accToken are not checked.
		if (listener == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)
				|| TextUtils.isEmpty(unionId) || TextUtils.isEmpty(accToken) 
				|| thirdType < 0 || thirdType > 2) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.loginAndBindToExistAccount(thirdNickName, thirdHeadIconPath, unionId, 
						accToken, wxOpenId, name, pwd, thirdType);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}

	/** 
	 * This method use to bind third account when user is logged in.
	 * @param thirdNickName
	 * @param thirdHeadIconPath
	 * @param unionId 
	 * @param accToken
	 * @param wxOpenId 
	 * @param tokenId
	 * @param thirdType
	 * @param listener
	 * */

	public void bindThirdAccontWhenLoggedIn(final String thirdNickName, 
			final String thirdHeadIconPath, final String unionId, final String accToken, 
			final String wxOpenId, final String tokenId, final int thirdType, 
			NetResponseListener<CommonResponse> listener) {
		// tokenId replaces the name and pwd credentials because the user is already logged in.
		if (listener == null || TextUtils.isEmpty(tokenId)
				|| TextUtils.isEmpty(unionId) || TextUtils.isEmpty(accToken) 
				|| thirdType < 0 || thirdType > 2) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.bindThirdAccontWhenLoggedIn(thirdNickName, thirdHeadIconPath, unionId, 
						accToken, wxOpenId, tokenId, thirdType);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to unbind third account when user is logged in.
	 * @param tokenId
	 * @param thirdType
	 * @param listener
	 * */

	public void unbindThirdAccontWhenLoggedIn(final String tokenId, final int thirdType, 
			NetResponseListener<CommonResponse> listener) {
		// thirdType is limited to 0 to 2, the same range used by the bind methods.
		if (listener == null || TextUtils.isEmpty(tokenId)
				 || thirdType < 0 || thirdType > 2) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.unbindThirdAccontWhenLoggedIn(tokenId, thirdType);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to modify mobile supplemnet for third registering.
	 * @param tokenId
	 * @param phoneNumber
	 * @param imageCode
	 * @param listener
	 * */

	public void modifyMobileSupplement(final String tokenId, final String phoneNumber, 
			final String imageCode, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(phoneNumber)
				|| TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.modifyMobileSupplement(tokenId, phoneNumber, imageCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to modify email address supplemnet for third registering.
	 * @param tokenId
	 * @param email
	 * @param imageCode
	 * @param listener
	 * */

	public void modifyEmailAddressSupplement(final String tokenId, final String email, 
			final String imageCode, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(email)
				|| TextUtils.isEmpty(imageCode)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.modifyEmailAddressSupplement(tokenId, email, imageCode);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to modify email address supplemnet again for third registering.
	 * @param tokenId
	 * @param email
	 * @param listener
	 * */

	public void modifyEmailAddressSupplementAgain(final String tokenId, final String email, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(email)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.modifyEmailAddressSupplementAgain(tokenId, email);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	

	/** 
	 * This method use to check modify supplement emial is active.
	 * @param email
	 * @param tokenId
	 * @param listener
	 * */

	public void checkSupplementEmailIsActive(final String email, final String tokenId,
			NetResponseListener<CommonResponse> listener) {
		// Only email is checked. tokenId is passed through even if null or empty.
		if (listener == null || TextUtils.isEmpty(email)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.checkSupplementEmailIsActive(email, tokenId);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/** 
	 * This method use to get third account bind relation.
	 * @param tokenId
	 * @param listener
	 * */

	public void getThirdAccountBindRelation(final String tokenId, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				// This calls HttpApis.fetThirdAccountBindRelation; the name is spelled that way
				// there.
				return HttpApis.fetThirdAccountBindRelation(tokenId);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/**
	 * Starts the select-login screen of the cn.dradaria.accounts package by explicit component name.
	 * The result comes back to the activity's onActivityResult with requestCode
	 * REQUEST_SELECT_LOGIN.
	 */
	public void loginBySystemAccountOrOhterWays(final Activity activity) {
		try {
			Intent intent = new Intent();
			intent.setClassName(NUBIA_ACCOUNT_PKGNAME, NUBIA_ACCOUNT_SELECT_LOGIN_ACTIVITY);
			intent.setAction("cn.dradaria.account.SELECT_LOGIN_WAY_ACTION");
			activity.startActivityForResult(intent, REQUEST_SELECT_LOGIN);
		} catch(ActivityNotFoundException e) {
			e.printStackTrace();
			if(SDKLogUtils.DEBUG) {
				SDKLogUtils.e(ServiceErrorCode.getErrMsg(-7));
			}
		}
	}
	
	/**Start real identity verification
	 * @param tokenId
	 * @param realName
	 * @param idCardNumber
	 * @param listener
	 */
	public void userCertification(final String tokenId, final String realName, 
			final String idCardNumber, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenId)
				|| TextUtils.isEmpty(realName) || TextUtils.isEmpty(idCardNumber)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				// The last argument is always 1; callers cannot choose it.
				return HttpApis.userCertification(tokenId, realName, idCardNumber, 1);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}

	/**get identity information
	 * @param tokenid
	 * @param listener
	 */
	public void getRealIdentity(final String tokenid, NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenid)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.getRealIdentity(tokenid);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/**Web and App synchronous login
	 * @param tokenid
	 * @param webUrl
	 * @param listener
	 */
	public void appWebSynlogin(final String tokenid, final String webUrl, 
			NetResponseListener<CommonResponse> listener) {
		if (listener == null || TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(webUrl)) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				return HttpApis.appWebSynlogin(tokenid, webUrl);
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	
	/**change user info
	 * @param tokenId
	 * @param info
	 * @param infoType
	 * @param listener
	 */
	public void changeUserInfo(final String tokenId, final String info, 
			final int infoType, NetResponseListener<CommonResponse> listener) {
		// info may be an empty string but not null. An empty value is still sent.
		if (listener == null || TextUtils.isEmpty(tokenId) || info == null) {
			throwException();
			return;
		}
		final HttpAsyncRequest<CommonResponse> mRequest = 
				new HttpAsyncRequest<CommonResponse>(listener) {
			@Override
			public CommonResponse processRequest() {
				// infoType is sent as text, so for example 3 becomes "3".
				return HttpApis.changeUserInfo(tokenId,  info, String.valueOf(infoType));
			}
		};
		if (!mHandler.sendRequest(mRequest)) {
			listener.onResult(RESPONSE_NO_NET_ERROR);
		}
	}
	/**nubia device whether support this sdk
	 * @return boolean
	 * 		true:support
	 * 		false:not support
	 */

	public boolean isSurportNewApi() {
		// The capability checks and system account calls below are delegated to
		// AccountSimpleClient unchanged.
		return mSimpleClient.isSurportNewApi();
	}
	
	/**whether device is nubia device
	 * @return boolean
	 * 		true:means nubia
	 * 		false:others
	 */

	public boolean isNubiaRom() {
		return mSimpleClient.isNubiaRom();
	}
	
	public boolean isSurportCertification() {
		return mSimpleClient.isSurportCertification();
	}
	
	/**
	 * 
	 * @param getAccountInfoListener
	 * @throws RemoteException
	 */
	public void getSystemAccountInfo(IGetAccountInfoListener getAccountInfoListener) throws RemoteException {
		 // The result arrives through the AIDL listener. A RemoteException from the binder call is
		 // passed on to the caller.
		 mSimpleClient.getSystemAccountInfo(getAccountInfoListener);
	}
	
	/**
	 * 
	 * @param getThirdBindInfoListener
	 * @throws RemoteException
	 */
	public void getThirdBindInfo(IGetThirdBindInfoListener getThirdBindInfoListener) throws RemoteException {
		 mSimpleClient.getThirdBindInfo(getThirdBindInfoListener);
	}
	
	/**
	 * 
	 * @param getCloudSpaceListener
	 * @throws RemoteException
	 */
	public void getCloudSpace(IGetAccountInfoListener getCloudSpaceListener) throws RemoteException {
		 mSimpleClient.getCloudSpace(getCloudSpaceListener);
	}
	
	/**
	 * 
	 * @param getBaiduAccountInfoListener
	 * @throws RemoteException
	 */
	public void getBaiduAccountInfo(IGetBaiduAccountInfoListener getBaiduAccountInfoListener) throws RemoteException {
		 mSimpleClient.getBaiduAccountInfo(getBaiduAccountInfoListener);
	}
	
	/**
	 * 
	 * @param isUseBownser
	 * @param getBaiduAccountInfoListener
	 * @throws RemoteException
	 */
	public void startBindBaiduAccount(boolean isUseBownser,IGetBaiduAccountInfoListener getBaiduAccountInfoListener) throws RemoteException {
		 mSimpleClient.startBindBaiduAccount(isUseBownser,getBaiduAccountInfoListener);
	}
	
	/**check whether user's password right
	 * @param password:user password
	 * @param iCheckPasswordListener:
	 * @throws RemoteException
	 */
	public void checkPassword(String password,ICheckPasswordListener iCheckPasswordListener) throws RemoteException {
		// The password goes to AccountSimpleClient without the empty check used by the HTTP
		// methods.
		mSimpleClient.checkPassword(password, iCheckPasswordListener);
	}

	/**
	 * 
	 * @param context
	 */
	public void jumptoAccountDetailActivity(final Context context) {
		mSimpleClient.jumptoAccountDetailActivity(context);
	}
	
	public void loginOrRegister(final Activity activity) {
		mSimpleClient.loginOrRegister(activity);
	}
	
	/**
	 * Always throws. Every public request method calls it on bad arguments before any request is
	 * built.
	 */
	private void throwException() {
		throw new IllegalArgumentException("Params error,please check it!");
	}

	/**
	 * This is read from SDKUtils directly, not through mSimpleClient.
	 */
	public boolean isVipDevice() {
		return SDKUtils.isVipDevice();
	}
	
	/**
	 * 
	 * @param context
	 */
	public void jumptoVipServicePage(final Context context) {
		mSimpleClient.jumptoVipServicePage(context);
	}


	/**
	 * 重新登录账号
	 */
	public void reLoginWhenTokenInvalid(final Activity activity) {
		mSimpleClient.reLoginWhenTokenInvalid(activity);
	}

	/**
	 * 认证
	 *
	 * @param activity 当前调起activity
	 * @throws CetificationLackingException
	 */
	public void jumptoCertificationActivity(final Activity activity) throws CetificationLackingException {
		mSimpleClient.jumptoCertificationActivity(activity);
	}
	
	/**
	 * This overload has the same name as the HTTP appWebSynlogin above, but uses the system
	 * client's AIDL listener and takes no webUrl.
	 */
	public void appWebSynlogin(String tokenid, final IAppWebSynLoginListener iAppWebSynLoginListener) throws RemoteException {
		mSimpleClient.appWebSynlogin(tokenid, iAppWebSynLoginListener);
	}
}
