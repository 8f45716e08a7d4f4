package com.welvilio.report;

import com.welvilio.core.AgentConfig;

/** The agent's own errors (e.g. a part that did not start), written to the agent's log. */
public final class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(String error) {
        AgentConfig.logger.error(error);
    }
}
