package com.welvilio.log;

/** The agent's one logger, writing to logcat. */
public final class LogFactory {
    private static final Logger LOGGER = new AndroidLogger();

    public static Logger getLogger() {
        return LOGGER;
    }
}
