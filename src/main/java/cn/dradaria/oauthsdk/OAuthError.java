package cn.dradaria.oauthsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An OAuth failure: the error code (a server code such as "3010", or an SDK code such as
 * "network_error"), its description and the request state. Parcelable so that it travels through
 * IOAuthCallBack.
 */
public class OAuthError implements Parcelable {

    private String mErrorType;
    private String mErrorDescription;
    private String mState;

    public OAuthError(String errorType, String errorDescription) {
        this(errorType, errorDescription, null);
    }

    public OAuthError(String errorType, String errorDescription, String state) {
        mErrorType = errorType;
        mErrorDescription = errorDescription;
        mState = state;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getState() {
        return mState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mErrorType);
        dest.writeString(mErrorDescription);
        dest.writeString(mState);
    }

    public static final Creator<OAuthError> CREATOR = new Creator<OAuthError>() {
        @Override
        public OAuthError createFromParcel(Parcel source) {
            return new OAuthError(source.readString(), source.readString(), source.readString());
        }

        @Override
        public OAuthError[] newArray(int size) {
            return new OAuthError[size];
        }
    };

    @Override
    public String toString() {
        return "OAuthError{" + mErrorType + ", " + mErrorDescription + "}";
    }
}
