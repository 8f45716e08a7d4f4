package com.welvilio.agent.android.util;

/** Work that a DelayedTask runs. */
public interface Callback {
    Object call();
}
