/*
 * Carries an OAuth result callback across component or process boundaries: the wrapped binder
 * interface is written into a Parcel as a strong binder and rebuilt on the receiving side, so a
 * component that gets this object from a Bundle can report results back to whoever created it.
 * Each callback method forwards to the wrapped interface when one is set, and prints a
 * RemoteException rather than rethrowing it.
 */
package cn.dradaria.oauthsdk.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.dradaria.oauthsdk.IOAuthCallBack;
import cn.dradaria.oauthsdk.OAuthError;
import cn.dradaria.oauthsdk.OAuthToken;
import cn.dradaria.oauthsdk.UserInfo;

public class OAuthResponse implements Parcelable, OAuthCallBack {


	/**
	 * Parcel and Bundle.getParcelable use this to rebuild instances through the private Parcel
	 * constructor.
	 */
	public static final Creator<OAuthResponse> CREATOR = new Creator<OAuthResponse>() {

		@Override
		public OAuthResponse createFromParcel(Parcel source) {
			return new OAuthResponse(source);
		}

		@Override
		public OAuthResponse[] newArray(int size) {
			return new OAuthResponse[size];
		}

	};

	private IOAuthCallBack mCallBack;

	public OAuthResponse(IOAuthCallBack callback) {
		this.mCallBack = callback;
	}

	public void setOAuthCallBack(IOAuthCallBack callback) {
		this.mCallBack = callback;
	}

	public IOAuthCallBack getOAuthCallBack() {
		return mCallBack;
	}

	/**
	 * Stub.asInterface gives the local object when sender and receiver share a process, and a
	 * proxy that makes remote calls otherwise.
	 */
	private OAuthResponse(Parcel parcel) {
		mCallBack = IOAuthCallBack.Stub.asInterface(parcel.readStrongBinder());

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Needs a non-null callback, because asBinder is called on it without a check.
		dest.writeStrongBinder(mCallBack.asBinder());

	}

	@Override
	public void onError(OAuthError error) {
		try {
			if (mCallBack != null) {
				mCallBack.onError(error);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(OAuthToken token) {
		try {
			if (mCallBack != null) {
				mCallBack.onSuccess(token);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUserInfo(UserInfo userinfo) {
		try {
			if (mCallBack != null) {
				mCallBack.onUserInfo(userinfo);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void onCode(Bundle data) {
		try {
			if (mCallBack != null) {
				mCallBack.onCode(data);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void onToken(Bundle data) {
		try {
			if (mCallBack != null) {
				mCallBack.onToken(data);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
