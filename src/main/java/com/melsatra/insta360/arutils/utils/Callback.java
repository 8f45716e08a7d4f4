/*
 * Single no-argument hook that callers implement to be notified by other code.
 */
package com.melsatra.insta360.arutils.utils;

public interface Callback {
    void callback();
}
