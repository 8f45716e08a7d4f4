package com.welvilio.log;

/** The agent's log. Levels: 5 debug, 3 info, 2 warn, 1 error. */
public interface Logger {

    void debug(String s);

    void info(String s);

    void dhxInfo(String s);

    void bfcInfo(String s);

    void warn(String s);

    void error(String s);

    void error(String s, Throwable throwable);

    void setLevel(int level);

    /** An error with the exception that caused it. */
    default void exception(String s, Throwable throwable) {
        error(s, throwable);
    }
}
