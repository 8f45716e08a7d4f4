package com.welvilio.agent.android.comm.data;

/**
 * A page's navigation timing as its page-timing script reports it: navigationStart (ns, in ms since
 * the epoch) and the other marks in ms after it.
 */
public class WebviewPerformanceTiming {
    public long ns;
    public long fs;
    public long reqs;
    public long rsps;
    public long rspe;
    public long dcles;
    public long dclee;
    public long di;
    public long dc;
    public long dl;
    public long les;
    public long lee;
    public long ues;
    public long uee;
    public long cs;
    public long ce;
    public long dls;
    public long dle;
    public long rds;
    public long rde;
    public long scs;
}
