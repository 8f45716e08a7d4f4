/*
 * Serializable holder for one activity's id, name, description, link, two cover image URLs and
 * rule URL, filled through setters and read back through a few getters. The urn, description, link
 * and second cover have setters but no getters, so outside code can store them but can see the
 * last three only through toString.
 */
package cn.dradaria.neoshare.feed;

import java.io.Serializable;

/**
 * 活动类
 */
public class Active implements Serializable {

    /**
     * Set only through setActivityurn. No getter reads it and toString leaves it out, so it never
     * appears in the printed text.
     */
    private String mActivityurn;
    private String mActivityid;// 活动id
    private String mActivityname;// 活动名称
    private String mActivitydesc;// 活动描述
    private String mActivityurl;// 活动链接
    private String mActivitycoverurl;// 活动封面地址
    private String activitycoverurl2;// 活动第二封面地址
    private String mActivityruleurl;// 规则url

    public void setActivityurn(String mActivityurn) {
        this.mActivityurn = mActivityurn;
    }

    public String getActivityid() {
        return mActivityid;
    }

    public void setActivityid(String mActivityid) {
        this.mActivityid = mActivityid;
    }

    public String getActivityname() {
        return mActivityname;
    }

    public void setActivityname(String mActivityname) {
        this.mActivityname = mActivityname;
    }

    public void setActivitydesc(String mActivitydesc) {
        this.mActivitydesc = mActivitydesc;
    }

    public void setActivityurl(String mActivityurl) {
        this.mActivityurl = mActivityurl;
    }

    public String getActivitycoverurl() {
        return mActivitycoverurl;
    }

    public void setActivitycoverurl(String mActivitycoverurl) {
        this.mActivitycoverurl = mActivitycoverurl;
    }

    public void setActivitycoverurl2(String activitycoverurl2) {
        this.activitycoverurl2 = activitycoverurl2;
    }

    public String getActivityruleurl() {
        return mActivityruleurl;
    }

    public void setActivityruleurl(String mActivityruleurl) {
        this.mActivityruleurl = mActivityruleurl;
    }

    @Override
    public String toString() {
        // Lists every field except the urn, in declaration order, and prints null fields as the
        // text "null".
        return "Active [ mActivityid=" + mActivityid + ", mActivityname=" + mActivityname + ", mActivitydesc=" + mActivitydesc
                + ", mActivityurl=" + mActivityurl + ", mActivitycoverurl=" + mActivitycoverurl + ", activitycoverurl2=" + activitycoverurl2
                + ", mActivityruleurl=" + mActivityruleurl + "]";
    }

}
