/*
 * Callback that delivers a single int of result flags.
 */
package com.zendalia.ssp.base.core.common;

public interface ResultCallback {
    void onResult(int resultFlags);
}
