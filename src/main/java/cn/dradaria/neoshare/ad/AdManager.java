package cn.dradaria.neoshare.ad;

import android.app.Activity;

import cn.dradaria.neoshare.utils.NeoLog;

import com.zendalia.ssp.sdk.listener.a;
import com.zendalia.ssp.sdk.ad.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding one cached banner per slot id for the whole process; recycleBannerAdView
 * empties it.
 */
public enum AdManager {
    INSTANCE;

    private static final String TAG = AdManager.class.getSimpleName();

    private HashMap<String, b> mCachedBannerAd = new HashMap<String, b>();

    /**
     * Returns the cached banner for slotId, or builds a new one that is cached only once its first
     * callback a() fires. Returns null if construction throws.
     */
    public b getBannerAd(Activity activity, String slotId) {
        b banner = null;
        try {
            banner = mCachedBannerAd.get(slotId);
            if (banner == null) {
                final b bannerAd = new b(activity, slotId, true);
                final long startTime = System.currentTimeMillis();
                bannerAd.a(new a() {
                    @Override
                    public void a() {
                        long consumeTime = System.currentTimeMillis() - startTime;
                        double time = consumeTime / 1000.0;
                        NeoLog.debug(TAG, "consume time: " + time);
                        // Caching waits for this callback, so repeated calls before it fires each
                        // build a fresh banner for the same slot.
                        addInCachedBannerAd(slotId, bannerAd);
                    };
                    @Override
                    public void b() {
                        NeoLog.debug(TAG, "onAdReady");
                    };
                    @Override
                    public void a(String slotId, int error_code) {
                        NeoLog.debug(TAG, "onAdError ");
                    };
                    @Override
                    public void a(int type) {
                        NeoLog.debug(TAG, "onClickAd");
                    };
                    @Override
                    public void b(int type) {
                        NeoLog.debug(TAG, "onCloseAd");
                    };
                });
                banner = bannerAd;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return banner;
    }

    /**
     * Keeps the first banner stored for a slot; later ones for the same slot id are dropped, not
     * replaced.
     */
    private void addInCachedBannerAd(String slotId, b banner) {
        synchronized (mCachedBannerAd) {
            if (!mCachedBannerAd.containsKey(slotId)) {
                mCachedBannerAd.put(slotId, banner);
            }
        }
    }

    // 回收Banner广告视图并清空缓存
    public void recycleBannerAdView() {
        try {
            // The loop is not synchronized with addInCachedBannerAd, unlike the insert.
            for (Map.Entry<String, b> entry : mCachedBannerAd.entrySet()) {
                if (entry.getValue() != null) {
                    b.a bannerView = (b.a) entry.getValue().d();
                    if (bannerView != null) {
                        bannerView.d();
                    }
                }

            }
        } catch(Exception e) {
            // 忽略回收异常
        }finally {
            // Runs even if releasing a view throws, so the cache is always emptied after this
            // call.
            mCachedBannerAd.clear();
        }
    }
}
