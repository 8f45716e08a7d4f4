package com.welvilio.anr;

import com.welvilio.crash.CrashRecord;

/** The main thread did not answer in time. */
public class AnrRecord extends CrashRecord {
    public String message;
    public String thread;
    public String type;
    public String causedBy;
    public String part;
    public String trace;
}
