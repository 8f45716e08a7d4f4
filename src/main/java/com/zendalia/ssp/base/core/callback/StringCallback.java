/*
 * Callback contract that hands a single string result back to its caller.
 */
package com.zendalia.ssp.base.core.callback;

public interface StringCallback {

	void onResult(String data);
}
