package com.welvilio.agent.android.comm.data;

import java.util.List;

/**
 * What a page's timing script reports (JSON, read with Gson): the page's navigation timing (PD,
 * marks in ms after navigationStart, which is in ms since the epoch), the resources it loaded (RD,
 * resource timing) and its errors (ED: message, line, column, file, number, stack, -, flag, name,
 * time, each as text).
 */
public class ReceivedData {

    private PDBean PD;
    private List<RDBean> RD;
    private List<List<String>> ED;

    public PDBean getPD() {
        return PD;
    }

    public List<RDBean> getRD() {
        return RD;
    }

    public List<List<String>> getED() {
        return ED;
    }

    /** The page: navigationStart and the other marks, its page view id, url, error count and flag. */
    public static class PDBean {
        private long ns;
        private long fs;
        private long reqs;
        private long rsps;
        private long rspe;
        private long dcles;
        private long dclee;
        private long di;
        private long dc;
        private long dl;
        private long les;
        private long lee;
        private long ues;
        private long uee;
        private long cs;
        private long ce;
        private long dls;
        private long dle;
        private long rds;
        private long rde;
        private long scs;
        private String pvid;
        private String url;
        private int jen;
        private int pfl;

        public long getNs() {
            return ns;
        }

        public long getFs() {
            return fs;
        }

        public long getReqs() {
            return reqs;
        }

        public long getRsps() {
            return rsps;
        }

        public long getRspe() {
            return rspe;
        }

        public long getDcles() {
            return dcles;
        }

        public long getDclee() {
            return dclee;
        }

        public long getDi() {
            return di;
        }

        public long getDc() {
            return dc;
        }

        public long getDl() {
            return dl;
        }

        public long getLes() {
            return les;
        }

        public long getLee() {
            return lee;
        }

        public long getUes() {
            return ues;
        }

        public long getUee() {
            return uee;
        }

        public long getCs() {
            return cs;
        }

        public long getCe() {
            return ce;
        }

        public long getDls() {
            return dls;
        }

        public long getDle() {
            return dle;
        }

        public long getRds() {
            return rds;
        }

        public long getRde() {
            return rde;
        }

        public long getScs() {
            return scs;
        }

        public String getPvid() {
            return pvid;
        }

        public String getUrl() {
            return url;
        }

        public int getJen() {
            return jen;
        }

        public int getPfl() {
            return pfl;
        }
    }

    /** A resource: start, initiator type, name, duration, its timing marks and sizes. */
    public static class RDBean {
        private double st;
        private String rt;
        private String name;
        private double dr;
        private double fs;
        private double dls;
        private double dle;
        private double cs;
        private double ce;
        private double scs;
        private double reqs;
        private double rsps;
        private double rspe;
        private long ts;
        private long ens;
        private long des;

        public double getSt() {
            return st;
        }

        public String getRt() {
            return rt;
        }

        public String getName() {
            return name;
        }

        public double getDr() {
            return dr;
        }

        public double getFs() {
            return fs;
        }

        public double getDls() {
            return dls;
        }

        public double getDle() {
            return dle;
        }

        public double getCs() {
            return cs;
        }

        public double getCe() {
            return ce;
        }

        public double getScs() {
            return scs;
        }

        public double getReqs() {
            return reqs;
        }

        public double getRsps() {
            return rsps;
        }

        public double getRspe() {
            return rspe;
        }

        public long getTs() {
            return ts;
        }

        public long getEns() {
            return ens;
        }

        public long getDes() {
            return des;
        }
    }
}
