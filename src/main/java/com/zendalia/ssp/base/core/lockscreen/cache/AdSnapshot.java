/*
 * A marker interface with no members, so implementing it requires no methods.
 */
package com.zendalia.ssp.base.core.lockscreen.cache;

public interface AdSnapshot {
}
