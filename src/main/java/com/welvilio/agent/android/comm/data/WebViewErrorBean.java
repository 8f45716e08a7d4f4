package com.welvilio.agent.android.comm.data;

/**
 * A script or resource error of a page: message, place (line, column, file), number, stack, flag,
 * error name and time.
 */
public class WebViewErrorBean {
    public String pvid;
    public String url;
    public String msg;
    public int line;
    public int col;
    public String file;
    public int num;
    public String stack;
    public int flag;
    public String name;
    public long time;
}
