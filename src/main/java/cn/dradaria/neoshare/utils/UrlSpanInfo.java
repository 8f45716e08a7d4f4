/*
 * Holds a URL with its start and end offsets, exposed through getters and also through
 * package-visible fields; the constructor logs all three values at error level.
 */
package cn.dradaria.neoshare.utils;

import cn.dradaria.neoshare.LogUtil2;

public class UrlSpanInfo {
    String url;
    int start;
    int end;

    public UrlSpanInfo(String url, int s, int e) {
        this.url = url;
        this.start = s;
        this.end = e;
        LogUtil2.logErrorTag("llxie", " url " + url);
        LogUtil2.logErrorTag("llxie", " s" + s);
        LogUtil2.logErrorTag("llxie", " e" + e);

    }

    public String getUrl() {
        return url;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
