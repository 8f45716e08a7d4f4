/*
 * Appends timestamped lines to a file opened in the constructor, using the same 1 to 5 level
 * thresholds as the Android logger but with no global enable switch. Every public method goes
 * through write, which adds the time and a level label and flushes straight away. FileOutputStream
 * truncates an existing file, so each new logger starts it empty.
 */
package com.welvilio.log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger implements Logger {

    // 5 = debug, 3 = info, 2 = warn, 1 = error
    private int level = 3;

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final PrintWriter writer;

    /**
     * An unopenable path becomes an unchecked RuntimeException, so construction fails instead of
     * producing a logger with no writer.
     */
    public FileLogger(String file) {
        try {
            writer = new PrintWriter(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void write(String level, String msg) {
        // Each line is the formatted local time, then " [label] ", then the message and a newline.
        writer.write(format.format(new Date()) + " [" + level + "] " + msg + "\n");
        writer.flush();
    }

    /**
     * @see com.welvilio.log.Logger#debug(String)
     */
    @Override
    public final void debug(String s) {
        if (level == 5) write("debug", s);
    }

    /**
     * @see com.welvilio.log.Logger#info(String)
     */
    @Override
    public final void info(String s) {
        if (level >= 3) write("info", s);
    }

    /**
     * @see Logger#dhxInfo(String)
     */
    @Override
    public final void dhxInfo(String s) {
        // dhx and bfc messages are written with the plain "info" label, so the file does not tell
        // them apart from info.
        if(level >= 3) write("info", s);
    }

    /**
     * @see Logger#bfcInfo(String)
     */
    @Override
    public final void bfcInfo(String s) {
        if(level >= 3) write("info", s);
    }

    /**
     * @see com.welvilio.log.Logger#warn(String)
     */
    @Override
    public final void warn(String s) {
        if (level >= 2) write("warn", s);
    }

    /**
     * @see com.welvilio.log.Logger#error(String)
     */
    @Override
    public final void error(String s) {
        if (level > 0) write("error", s);
    }

    /**
     * @see com.welvilio.log.Logger#error(String, Throwable)
     */
    @Override
    public final void error(String s, Throwable throwable) {
        if (level > 0) {
            write("error", s);
            // The trace follows the error line on the same writer and needs its own flush, because
            // write flushed before the trace was printed.
            throwable.printStackTrace(writer);
            writer.flush();
        }
    }

    /**
     * @see com.welvilio.log.Logger#setLevel(int)
     */
    @Override
    public final void setLevel(int level) {
        if (level > 5 || level <= 0) {
            throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
        }
        this.level = level;
    }

}
