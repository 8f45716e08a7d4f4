package com.welvilio.core;

/** The running APM agent that collectors work for. */
public interface Agent {
}
