/*
 * Wraps the AdData parsed from the cache, along with exposed, clicked, download-started and
 * installed flags that start false and are not changed in this class.
 */
package com.zendalia.ssp.base.core.lockscreen.cache;

import com.zendalia.ssp.base.core.ad.request2.AdData;

public class CachedAd implements CacheEntry {
	private AdData adData;

	private boolean exposed = false;
	private boolean clicked = false;
	private boolean downloadStarted = false;
	private boolean installed = false;

	public CachedAd(AdData ad) {
		this.adData = ad;
	}
}
