/*
 * Keeps a user's bound phone, email and third-party nicknames, plus an int bitmask, bindCode, that
 * records which of five bindings are present. The mark methods each set one bit, and clearBindFlag
 * clears one. The string setters never touch the mask, so callers must keep the values and the
 * flags in step themselves.
 */
package cn.dradaria.neoshare.profile.model;

public class AccountBindInfo {

    private String phone;
    private String email;
    private String weiboNickName;
    private String qqNickName;
    private String webChatNickName;
    /**
     * Bit layout: phone 1, email 2, Weibo 4, QQ 8, WebChat 16. It starts at 0 with nothing bound,
     * and all five set gives 31.
     */
    private int bindCode = 0;

    public void markPhoneBound() {
        // OR-ing makes repeated calls harmless, because a bit that is already set stays set.
        bindCode |= (1 << 0);
    }

    public void markEmailBound() {
        bindCode |= (1 << 1);
    }

    public void markWeiboBound() {
        bindCode |= (1 << 2);
    }

    public void clearBindFlag(int bindFlag) {
        // bindFlag is expected to be one of the single-bit values above. Subtracting it from 31
        // leaves a mask with only that bit off: bindFlag 4 gives 27 (0b11011), so 31 & 27 = 27 and
        // only Weibo is cleared.
        bindCode &= 31 - bindFlag;
    }

    public void markQqBound() {
        bindCode |= (1 << 3);
    }

    public void markWebChatBound() {
        bindCode |= (1 << 4);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWeiboNickName() {
        return weiboNickName;
    }

    public void setWeiboNickName(String weiboNickName) {
        this.weiboNickName = weiboNickName;
    }

    public String getQqNickName() {
        return qqNickName;
    }

    public void setQqNickName(String qqNickName) {
        this.qqNickName = qqNickName;
    }

    public String getWebChatNickName() {
        return webChatNickName;
    }

    public void setWebChatNickName(String webChatNickName) {
        this.webChatNickName = webChatNickName;
    }

    public int getBindCode() {
        return bindCode;
    }

    @Override
    public String toString() {
        return "AccountBindInfo{" +
                "mBindCode=" + bindCode +
                ", mPhone='" + phone + '\'' +
                ", mEmail='" + email + '\'' +
                ", mWeiboNickName='" + weiboNickName + '\'' +
                ", mQQNickName='" + qqNickName + '\'' +
                ", mWebChatNickName='" + webChatNickName + '\'' +
                '}';
    }
}
