/*
 * Exposes the ad SDK through the AdManager interface by forwarding each call to static helpers.
 * Initialization, cache and parsing calls go to com.zendalia.ssp.sdk.AdManager; splash,
 * interstitial and banner display go to AdLauncher; cached entries come from AdCacheReader. The
 * init overloads share one sequence: hand the stored upgrade listener to the DexManager singleton,
 * run the core init, optionally start background tasks, then record whether the app id selects
 * fake ads. Because the listener is read during init, setAdUpgradeListener has to be called first
 * for DexManager to receive it. Wrapper objects passed in are unwrapped through getOrigin and cast
 * to the concrete loader or ad class.
 */
package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.core.lockscreen.cache.AdCacheReader;
import com.zendalia.ssp.base.core.lockscreen.cache.AdSnapshot;
import com.zendalia.ssp.base.core.lockscreen.cache.CacheEntry;
import com.zendalia.ssp.base.module.DexManager;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.sdk.ReportUrls;
import com.zendalia.ssp.sdk.ad.AdLauncher;
import com.zendalia.ssp.sdk.ad.NativeAdLoader;
import com.zendalia.ssp.sdk.ad.SearchAdLoader;
import com.zendalia.ssp.sdk.ad.SplashAdImpl;
import com.zendalia.ssp.sdk.listener.AdEventListener;

import java.util.ArrayList;

public class AdManagerImpl implements AdManager {
    /**
     * Static, so it is shared by every instance and overwritten by each init call: true only while
     * the most recent init used the app id "fakeads", and false after any init with another id,
     * including null.
     */
    static boolean fakeAdsEnabled = false;
    /**
     * Null until setAdUpgradeListener runs; each init passes whatever value it holds at that
     * moment to DexManager, so a listener set after init is not forwarded until the next init.
     */
    private AdUpgradeListener upgradeListener;

    @Keep
    public AdManagerImpl() {
        Logger.debug("AdManagerImpl " + this + " @ " + getClass().getClassLoader());
    }

    /**
     * Same as the three-argument init with startUpdateIfNot false, so background tasks are
     * started.
     */
    @Override
    public boolean init(Context context, String appid) {
        Logger.info("AdManagerImpl.init app_id:" + appid);
        return this.init(context, appid, false);
    }

    /**
     * Background tasks start on every call to this overload, whatever status the core init
     * returned.
     */
    @Override
    public boolean init(Context context, String appId, boolean startUpdateIfNot) {
        Logger.info("AdManagerImpl.init app_id:" + appId + ",isDebug: " + startUpdateIfNot);
        DexManager manager = DexManager.getInstance(context);
        manager.setUpgradeListener(upgradeListener);

        boolean status = com.zendalia.ssp.sdk.AdManager.init(context, appId, startUpdateIfNot);

        com.zendalia.ssp.sdk.AdManager.startBackgroundTasks(context);

        fakeAdsEnabled = "fakeads".equals(appId);

        return status;
    }

    /**
     * Unlike the three-argument overload, background tasks start only when
     * mSplashAdTranimationType is nonzero; passing 0 initializes without them.
     */
    @Override
    public boolean init(Context context, String appId, boolean startUpdateIfNot,
                        String debugBaseUrl, int mSplashAdTranimationType) {
        Logger.info("AdManagerImpl.init app_id:" + appId + ",isDebug: " + startUpdateIfNot);
        DexManager manager = DexManager.getInstance(context);

        manager.setUpgradeListener(upgradeListener);

        boolean status = com.zendalia.ssp.sdk.AdManager.init(context, appId,
                startUpdateIfNot, debugBaseUrl, mSplashAdTranimationType);

        if (mSplashAdTranimationType != 0) {
            com.zendalia.ssp.sdk.AdManager.startBackgroundTasks(context);
        }

        fakeAdsEnabled = "fakeads".equals(appId);
        return status;
    }

    /**
     * Adds a time gate on top of the five-argument overload: with a nonzero type and
     * updateFlatFileByTimeInterval false, tasks start; with the flag true, they start only if
     * SdkUtils.isQuietTime() is true at this moment. The flag itself is not passed to the core
     * init.
     */
    @Override
    public boolean init(Context context, String appId, boolean startUpdateIfNot,
                        String debugBaseUrl, int mSplashAdTranimationType,
                        boolean updateFlatFileByTimeInterval) {
        Logger.info("AdManagerImpl.init app_id:" + appId + ",isDebug: " + startUpdateIfNot + ",isUpdateLimit:" + updateFlatFileByTimeInterval);
        DexManager manager = DexManager.getInstance(context);

        manager.setUpgradeListener(upgradeListener);

        boolean status = com.zendalia.ssp.sdk.AdManager.init(context, appId,
                startUpdateIfNot, debugBaseUrl, mSplashAdTranimationType);

        if (mSplashAdTranimationType != 0) {
            // Defaults to starting tasks, and the time check can only turn that off. Example: type
            // 1, flag true and isQuietTime false give isupdate false, so no background tasks
            // start.
            boolean isupdate = true;
            if (updateFlatFileByTimeInterval) {
                boolean isupdateTime = SdkUtils.isQuietTime();
                Logger.info("AdManagerImpl.init isupdateTime:" + isupdateTime);
                isupdate = isupdateTime;
            }
            Logger.info("AdManagerImpl.init isupdate:" + isupdate + ",isUpdateLimit:" + updateFlatFileByTimeInterval);
            if (isupdate) {
                com.zendalia.ssp.sdk.AdManager.startBackgroundTasks(context);
            }
        }

        fakeAdsEnabled = "fakeads".equals(appId);
        return status;
    }

    /**
     * Does nothing unless the core reports initialized. DexManager.startTask runs first;
     * unregistering the download receiver is wrapped so that a failure there is only printed and
     * TaskScheduler2.shutdown still runs last.
     */
    @Override
    public void onDestroy() {
        Logger.debug("AdManagerImpl.onDestroy " + this + " @ " + getClass().getClassLoader());
        if (isAdInit()) {
            DexManager.getInstance(SdkUtils.getAppContext()).startTask();
            try {
                DownloadReceiver.unregister(SdkUtils.getAppContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            TaskScheduler2.shutdown();
        }
    }

    @Override
    public void setAdShareClickListener(ImageLoadCallback ImageLoadCallback) {
        com.zendalia.ssp.sdk.AdManager.setFrameHelper(ImageLoadCallback);
    }

    @Override
    public ImageLoadCallback getAdShareClickListener() {
        return com.zendalia.ssp.sdk.AdManager.getFrameHelper();
    }

    /**
     * Only attaches a wrapped listener to the loader; it throws ClassCastException if getOrigin()
     * does not return a NativeAdLoader.
     */
    @Override
    public void reqNativeAd(NativeAd adLoaderWrapper, NativeAdListener adListenerWrapper) {
        ((NativeAdLoader) adLoaderWrapper.getOrigin()).setFrameListener(
                new NativeAdImpl.NativeAdListenerWrapper(adListenerWrapper));
    }

    /**
     * Same pattern as reqNativeAd, but the origin must be a SearchAdLoader.
     */
    @Override
    public void reqSearchAd(SearchAd adLoaderWrapper, SearchAdListener adListenerWrapper) {
        ((SearchAdLoader) adLoaderWrapper.getOrigin()).setCallback(
                new SearchAdImpl.SearchAdListenerWrapper(adListenerWrapper));
    }

    @Override
    public void reportErrorCach() {
        com.zendalia.ssp.sdk.AdManager.clearAdCache();
    }

    @Override
    public boolean isAdInit() {
        return com.zendalia.ssp.sdk.AdManager.isInitialized();
    }

    @Override
    public void crashTest() {
        com.zendalia.ssp.sdk.AdManager.debugCrash();
    }

    /**
     * parseAds yields a list of entries for a response, while generateWebAd below uses parseAd for
     * a single entry.
     */
    @Override
    public ArrayList<CacheEntry> generateCommonAd(String response) {
        return com.zendalia.ssp.sdk.AdManager.parseAds(response);
    }

    /**
     * Reads the cache entry for the slot id from AdCacheReader; no download is started here.
     */
    @Override
    public CacheEntry getDownloadingCommonAdItem(String adSlotId) {
        return AdCacheReader.getAd(adSlotId);
    }

    /**
     * Writes the static Config.appId directly, without re-running init or changing fakeAdsEnabled.
     */
    @Override
    public void setAppid(String appid) {
        Config.appId = appid;
    }


    @Override
    public void setAdUpgradeListener(AdUpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    /**
     * Both SplashAd overloads cast getOrigin() to SplashAdImpl; this one passes a null callback.
     */
    @Override
    public void showSplashAd(Activity activity, final SplashAd splashAd) {
        AdLauncher.showSplashAd(activity, (SplashAdImpl) splashAd.getOrigin(), null);
    }

    @Override
    public void showSplashAd(Activity activity, final SplashAd splashAd, final AdEventListener callback) {
        AdLauncher.showSplashAd(activity, (SplashAdImpl) splashAd.getOrigin(), callback);
    }

    /**
     * The class-and-slot overloads use a delay of 0 unless mSecondaryJumpDuration is supplied; cls
     * goes to AdLauncher.showAdWithDelay unchanged.
     */
    @Override
    public void showSplashAd(Activity activity, Class cls,
                             String AdSlotId) {
        AdLauncher.showAdWithDelay(activity, cls, AdSlotId, null, 0);
    }

    @Override
    public void showSplashAd(Activity activity, Class cls,
                             String AdSlotId, AdEventListener callback) {
        AdLauncher.showAdWithDelay(activity, cls, AdSlotId, callback, 0);
    }

    @Override
    public void showSplashAd(Activity activity, Class cls,
                             String AdSlotId, AdEventListener callback, int mSecondaryJumpDuration) {
        AdLauncher.showAdWithDelay(activity, cls, AdSlotId, callback, mSecondaryJumpDuration);
    }

    /**
     * Without a callback, null is passed as the listener.
     */
    @Override
    public void showInsertAdView(Activity activity, String adSlotId) {
        AdLauncher.showAd(activity, adSlotId, null);
    }

    @Override
    public void showInsertAdView(Activity activity, String adSlotId,
                                 AdEventListener callback) {
        AdLauncher.showAd(activity, adSlotId, callback);
    }

    /**
     * type is passed as the gravity argument of AdLauncher.showAdAtGravity.
     */
    @Override
    public void showBanner(Activity activity, String AdSlotId, int type) {
        AdLauncher.showAdAtGravity(activity, AdSlotId, type, null);
    }

    @Override
    public void showBanner(Activity activity, String AdSlotId,
                           int type, AdEventListener adListener) {
        AdLauncher.showAdAtGravity(activity, AdSlotId, type, adListener);
    }

    /**
     * Returns a new ReportUrls on every call, typed as AdSnapshot; no instance is kept between
     * calls.
     */
    @Override
    public AdSnapshot getChargeAd() {
        return new ReportUrls();
    }

    @Override
    public CacheEntry generateWebAd(String response) {
        return com.zendalia.ssp.sdk.AdManager.parseAd(response);
    }
}
