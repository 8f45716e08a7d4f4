package com.welvilio.agent.android.util;

/** A part of the agent could not start. */
public class AgentInitException extends RuntimeException {

    public AgentInitException(String message) {
        super(message);
    }
}
