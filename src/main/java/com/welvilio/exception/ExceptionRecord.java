package com.welvilio.exception;

import com.welvilio.crash.CrashRecord;

import java.io.PrintWriter;
import java.io.StringWriter;

/** An uncaught Java exception. */
public class ExceptionRecord extends CrashRecord {
    public String causedBy;
    public String errorName;
    public String errorDump;

    public ExceptionRecord(Throwable ex) {
        Throwable root = ex;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        errorName = ex.getClass().getName();
        causedBy = root.getClass().getName() + (root.getMessage() == null ? "" : ": " + root.getMessage());
        StringWriter dump = new StringWriter();
        ex.printStackTrace(new PrintWriter(dump));
        errorDump = dump.toString();
    }
}
