package cn.dradaria.neoshare.utils;

/** The Weibo sign-in of {@link WeiboAuthManager} under the name some screens use. */
public class ShareHelper extends WeiboAuthManager {

    private ShareHelper() {
    }
}
