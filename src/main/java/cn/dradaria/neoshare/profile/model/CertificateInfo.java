package cn.dradaria.neoshare.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A user's certification record as the authenticate API returns it; CertificateInfoParser fills
 * the fields under the API's names.
 */
public class CertificateInfo implements Parcelable {

    public int authState;
    public String userId;
    public String nickName;
    public String userSign;
    public String userImage;
    public int isV;
    public int vType;
    public String realName;
    public String phoneNumber;
    public String captchaPhoneNumber;
    public String authenticateData;          //认证资料
    public int credentialsType;              //凭证类别
    public String credentialsNumber;         //凭证号码
    public String captchaCredentialsNumber;
    public String credentialsPhoto;          //凭证图片
    public int isSale;
    public List<String> proveDataPhotos;     //证明资料

    public CertificateInfo() {
    }

    /** Read in the order writeToParcel writes. */
    protected CertificateInfo(Parcel in) {
        authState = in.readInt();
        userId = in.readString();
        nickName = in.readString();
        userSign = in.readString();
        userImage = in.readString();
        isV = in.readInt();
        vType = in.readInt();
        realName = in.readString();
        phoneNumber = in.readString();
        captchaPhoneNumber = in.readString();
        authenticateData = in.readString();
        credentialsType = in.readInt();
        credentialsNumber = in.readString();
        captchaCredentialsNumber = in.readString();
        credentialsPhoto = in.readString();
        isSale = in.readInt();
        proveDataPhotos = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(authState);
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeString(userSign);
        dest.writeString(userImage);
        dest.writeInt(isV);
        dest.writeInt(vType);
        dest.writeString(realName);
        dest.writeString(phoneNumber);
        dest.writeString(captchaPhoneNumber);
        dest.writeString(authenticateData);
        dest.writeInt(credentialsType);
        dest.writeString(credentialsNumber);
        dest.writeString(captchaCredentialsNumber);
        dest.writeString(credentialsPhoto);
        dest.writeInt(isSale);
        dest.writeStringList(proveDataPhotos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CertificateInfo> CREATOR = new Creator<CertificateInfo>() {
        @Override
        public CertificateInfo createFromParcel(Parcel in) {
            return new CertificateInfo(in);
        }

        @Override
        public CertificateInfo[] newArray(int size) {
            return new CertificateInfo[size];
        }
    };
}
