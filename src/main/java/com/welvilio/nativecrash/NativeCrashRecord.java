package com.welvilio.nativecrash;

import com.welvilio.crash.CrashRecord;

/** A crash in native code. */
public class NativeCrashRecord extends CrashRecord {
    public String causedBy;
    public String errorName;
    public String errorDump;
}
