/*
 * Collects the fields of a certificate application: real name, phone, credential type and number,
 * authentication text, credential and proof photos, and a sale-authorization value. All fields are
 * public and most have setters, but only authentication has a getter, so readers take the other
 * values from the fields directly.
 */
package cn.dradaria.neoshare.profile.model;

public class CertificateApplyInfo {

    public String realName;
    public String phoneNumber;
    /**
     * Defaults to 0 if never set; the setter stores any int without a check.
     */
    public int credentialsType;              //凭证类别
    public String credentialsNumber;         //凭证号码
    public String authenticateData;          //认证资料
    public String credentialsPhoto;          //凭证图片
    public String proveDataPhotos;           //证明资料
    /**
     * Also defaults to 0, and setSaleAuthorization stores the value unchecked.
     */
    public int saleAuthorization;            //代售权限
    /**
     * Set independently of authenticateData; the two strings are never derived from each other.
     */
    public String authentication;

    public void setSaleAuthorization(int saleAuthorization) {
        this.saleAuthorization = saleAuthorization;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCredentialsType(int credentialsType) {
        this.credentialsType = credentialsType;
    }

    public void setCredentialsNumber(String credentialsNumber) {
        this.credentialsNumber = credentialsNumber;
    }

    public void setAuthenticateData(String authenticateData) {
        this.authenticateData = authenticateData;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public void setCredentialsPhoto(String credentialsPhoto) {
        this.credentialsPhoto = credentialsPhoto;
    }

    public void setProveDataPhotos(String proveDataPhotos) {
        this.proveDataPhotos = proveDataPhotos;
    }

    @Override
    public String toString() {
        // Prints all nine fields, with null strings shown as null. saleAuthorization is printed
        // inside quotes even though it is an int.
        return "CertificateApplyInfo{" +
                "realName='" + realName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", credentialsType=" + credentialsType +
                ", credentialsNumber='" + credentialsNumber + '\'' +
                ", authenticateData='" + authenticateData + '\'' +
                ", authentication='" + authentication + '\'' +
                ", credentialsPhoto='" + credentialsPhoto + '\'' +
                ", proveDataPhotos='" + proveDataPhotos + '\'' +
                ", saleAuthorization='" + saleAuthorization + '\'' +
                '}';
    }
}
