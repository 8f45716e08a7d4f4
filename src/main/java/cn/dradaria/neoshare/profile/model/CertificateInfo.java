package cn.dradaria.neoshare.profile.model;

import java.util.List;

/**
 * A user's certification record as the authenticate API returns it; CertificateInfoParser fills
 * the fields under the API's names.
 */
public class CertificateInfo {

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
}
