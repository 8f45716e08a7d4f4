package com.welvilio.agent.android.comm.data;

/**
 * A resource that a page loaded, with its resource timing (ms after the page's navigationStart).
 */
public class WebviewResourceBean {
    public long navigationStart;
    public double st;
    public String rt;
    public String name;
    public double dr;
    public double fs;
    public double dls;
    public double dle;
    public double cs;
    public double ce;
    public double scs;
    public double reqs;
    public double rsps;
    public double rspe;
    public long ts;
    public long ens;
    public long des;
}
