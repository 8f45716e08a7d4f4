package cn.dradaria.neoshare.login.model;

import java.util.List;

/**
 * POJO indicates an object instance of a splash page.
 */
public class SplashInfo {
    private int resultCode;
    /**
     * Times are kept as strings, and equals compares them as exact text. The same moment written
     * in two formats is not equal.
     */
    private String beginTime;
    private String endTime;
    private String url;
    private int type;
    private String content;
    /**
     * The constructor does not set this, so it is null until setAds is called.
     */
    private List<AdInfo> ads;

    public SplashInfo() {
    }

    /**
     * A constructor of {@link SplashInfo}.
     *
     * @param resultCode The result code.
     * @param beginTime  The begin time.
     * @param endTime    The end time.
     * @param url        The info url.
     * @param type       The type.
     * @param content    The splash page content.
     */
    public SplashInfo(int resultCode, String beginTime, String endTime, String url,
            int type, String content) {
        this.resultCode = resultCode;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.url = url;
        this.type = type;
        this.content = content;
    }

    /**
     * hashCode and equals use only beginTime and endTime. Two instances with the same window are
     * equal even if url, content, type or ads differ. Change both methods together.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With both times null the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((beginTime == null) ? 0 : beginTime.hashCode());
        result = prime * result + ((endTime == null) ? 0 : endTime.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass never equals a SplashInfo.
        if (getClass() != obj.getClass())
            return false;
        SplashInfo other = (SplashInfo) obj;
        // Null-aware: two null begin times count as equal, and null against non-null does not.
        if (beginTime == null) {
            if (other.beginTime != null)
                return false;
        } else if (!beginTime.equals(other.beginTime))
            return false;
        if (endTime == null) {
            if (other.endTime != null)
                return false;
        } else if (!endTime.equals(other.endTime))
            return false;
        return true;
    }

    /**
     * Get the result code.
     *
     * @return The result code.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Get the begin time.
     *
     * @return The begin time.
     */
    public String getBeginTime() {
        return beginTime;
    }

    /**
     * Set the begin time.
     *
     * @param beginTime The begin time.
     */
    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * Get the end time.
     *
     * @return The end time.
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * Set the end time.
     *
     * @param endTime The end time.
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Get the info url.
     *
     * @return The info url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the info url.
     *
     * @param url The info url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get the splash page type.
     *
     * @return The type of the splash page.
     */
    public int getType() {
        return type;
    }

    /**
     * Set the splash page type.
     *
     * @param type The splash page type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Get the content of the splash page.
     *
     * @return The content of the splash page.
     */
    public String getContent() {
        return content;
    }

    /**
     * Set the content of the splash page.
     *
     * @param content The content of the splash page.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Get the list of advertisements.
     *
     * @return A list of advertisements.
     */
    public List<AdInfo> getAds() {
        return ads;
    }

    /**
     * Set the list of advertisements.
     *
     * @param ads The list of advertisements.
     */
    public void setAds(List<AdInfo> ads) {
        this.ads = ads;
    }

    @Override
    public String toString() {
        return "SplashInfo{" +
                "resultCode=" + resultCode +
                ", beginTime='" + beginTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", url='" + url + '\'' +
                ", type=" + type +
                ", content='" + content + '\'' +
                ", ads=" + ads +
                '}';
    }
}
