/*
 * Flat set of String fields for a feedback submission: type, authentication, content, image URLs,
 * contact info, occurrence time, phone model and app version. Each field has a plain getter and
 * setter with no checks or conversion. Any time or numeric value must therefore already be
 * formatted as text by the caller, and every field stays null until set.
 */
package cn.dradaria.neoshare.profile.model;

public class FeedbackUploadInfo {

    private String type;
    private String authentication;
    private String content;
    private String imgUrls;
    private String contactInfo;
    private String occurTime;
    private String phoneModel;

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getApkDetailVersion() {
        return apkDetailVersion;
    }

    public void setApkDetailVersion(String apkDetailVersion) {
        this.apkDetailVersion = apkDetailVersion;
    }

    /**
     * Declared among the methods but behaves like every other field: it is null until
     * setApkDetailVersion is called.
     */
    private String apkDetailVersion;

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrls() {
        return imgUrls;
    }

    public void setImgUrls(String imgUrls) {
        this.imgUrls = imgUrls;
    }

    public String getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(String occurTime) {
        this.occurTime = occurTime;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    @Override
    public String toString() {
        // Prints all eight fields, with null values shown as null. The order differs from
        // declaration order: type, content, imgUrls, occurTime, contactInfo, authentication, then
        // phoneModel and apkDetailVersion.
        return "FeedbackUploadInfo{" +
                "type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", imgUrls='" + imgUrls + '\'' +
                ", occurTime='" + occurTime + '\'' +
                ", contactInfo='" + contactInfo + '\'' +
                ", authentication='" + authentication + '\'' +
                ", phoneModel='" + phoneModel + '\'' +
                ", apkDetailVersion='" + apkDetailVersion + '\'' +
                '}';
    }
}
