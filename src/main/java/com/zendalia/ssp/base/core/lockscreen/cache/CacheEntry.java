/*
 * A marker interface with no members; queryAd returns it, and CachedAd implements it.
 */
package com.zendalia.ssp.base.core.lockscreen.cache;

public interface CacheEntry {
}
