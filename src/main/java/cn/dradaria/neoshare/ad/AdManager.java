/*
 * Keeps one BannerAd per slot id in a process-wide enum singleton, so that repeated requests for a
 * slot can reuse a banner. getBannerAd returns the cached banner, or builds a new one whose
 * listener logs the load time and caches it when onAdShow fires. recycleBannerAdView calls
 * refreshView on each cached banner's view and then empties the map, so the next request builds
 * fresh banners.
 */
package cn.dradaria.neoshare.ad;

import android.app.Activity;

import cn.dradaria.neoshare.utils.NeoLog;

import com.zendalia.ssp.sdk.ad.BannerAd;
import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.HashMap;
import java.util.Map;

public enum AdManager {
    INSTANCE;

    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Keyed by slot id. It is filled only from onAdShow through addInCachedBannerAd and is emptied
     * by recycleBannerAdView.
     */
    private HashMap<String, BannerAd> mCachedBannerAd = new HashMap<String, BannerAd>();

    /**
     * Returns the cached banner for slotId, or builds a new one that is cached only once its first
     * callback onAdShow() fires. Returns null if construction throws.
     */
    public BannerAd getBannerAd(Activity activity, String slotId) {
        BannerAd banner = null;
        try {
            banner = mCachedBannerAd.get(slotId);
            if (banner == null) {
                // The new banner is not cached yet. A second call for the same slot before
                // onAdShow fires builds another banner.
                final BannerAd bannerAd = new BannerAd(activity, slotId, true);
                // Captured so that onAdShow can log the elapsed time in seconds, for example 2350
                // ms logs 2.35.
                final long startTime = System.currentTimeMillis();
                bannerAd.onAdReach(new AdEventListener() {
                    @Override
                    public void onAdShow() {
                        long consumeTime = System.currentTimeMillis() - startTime;
                        double time = consumeTime / 1000.0;
                        NeoLog.debug(TAG, "consume time: " + time);
                        // Caching happens only once the banner has actually shown.
                        addInCachedBannerAd(slotId, bannerAd);
                    };
                    @Override
                    public void onAdReady() {
                        NeoLog.debug(TAG, "onAdReady");
                    };
                    @Override
                    public void onAdFailed(String slotId, int error_code) {
                        NeoLog.debug(TAG, "onAdError ");
                    };
                    @Override
                    public void onAdClose(int type) {
                        NeoLog.debug(TAG, "onClickAd");
                    };
                    @Override
                    public void onAdError(int type) {
                        NeoLog.debug(TAG, "onCloseAd");
                    };
                });
                // Returned to the caller uncached. Only the onAdShow callback adds it to the map.
                banner = bannerAd;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return banner;
    }

    private void addInCachedBannerAd(String slotId, BannerAd banner) {
        synchronized (mCachedBannerAd) {
            // The first banner cached for a slot wins. Later banners that show for the same slot
            // are not stored.
            if (!mCachedBannerAd.containsKey(slotId)) {
                mCachedBannerAd.put(slotId, banner);
            }
        }
    }

    // 回收Banner广告视图并清空缓存
    public void recycleBannerAdView() {
        try {
            for (Map.Entry<String, BannerAd> entry : mCachedBannerAd.entrySet()) {
                if (entry.getValue() != null) {
                    BannerAd.BannerView bannerView = (BannerAd.BannerView) entry.getValue().getAdView();
                    if (bannerView != null) {
                        bannerView.refreshView();
                    }
                }

            }
        } catch(Exception e) {
            // 忽略回收异常
        }finally {
            // Runs even if a cast or refresh throws, so the cache is always cleared.
            mCachedBannerAd.clear();
        }
    }
}
