/*
 * Shared base for the SDK's ad types: it forwards lifecycle callbacks from the lockscreen-core
 * base class to one AdEventListener. It also keeps a static map from object hash code to slot ID,
 * so that a slot ID is requested by only one non-lockscreen ad at a time. requestAd checks and
 * records the slot, and errors, timeouts, recycling and view detach remove it again.
 * reportDownloadTimeout starts a request unless the ad was closed and a nonzero stored show time
 * falls on the current day.
 */
package com.zendalia.ssp.sdk.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.utils.BuildInfo;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.sdk.AdManager;
import com.zendalia.ssp.sdk.listener.AdEventListener;

public abstract class AbstractAd extends com.zendalia.ssp.base.core.lockscreen.AbstractAd {

	/**
	 * Static, so every instance shares it; keys are ad object hash codes and values are slot IDs.
	 * Entries are added only for non-fullscreen ads of types other than LOCKAD, NATIVE and SEARCH.
	 */
	private static SparseArray<String> adSlotIds = new SparseArray<String>();

	AdEventListener adListener;

	/**
	 * 
	 * @param adSlotId
	 *            用户指定的广告位ID
	 */
	AbstractAd(Context parent, String adSlotId, ConstantPool.AdType adType, String extTag) {
		super(parent, "", "", adSlotId, adType, extTag);

		Logger.info("AbsNormalAd: VER_CODE=1");
		// Registers the frame helper as the loader's image callback when one exists;
		// setFrameListener can replace it later.
		if (AdManager.getFrameHelper() != null) {
			adLoader.setEventListener(AdManager.getFrameHelper());
		}

	}

	public void onAdReach(AdEventListener listener) {
		// A null argument leaves any earlier listener in place.
		if (listener != null)
			adListener = listener;
	}

	public void setFrameListener(ImageLoadCallback listener) {
		adLoader.setEventListener(listener);
	}

	@Override
	protected void recycleView() {
		super.recycleView();
		removeAdSlot();
	}

	protected void reportTimeout() {
		removeAdSlot();
	}
	
	
	public void reportDownloadTimeout(){
		// When the ad was closed and the stored show time is nonzero and on today's date, it
		// reports close reason 7 instead of requesting; a stored value of 0 means no show has been
		// recorded, so the request goes ahead.
		if(isClosed){
			SharedPreferences sp = SdkUtils.getAdInfoPrefs();
			long lastShowTime = sp.getLong("showtime", 0);
			Logger.debug("loadAndShowAd lastShowtime: "+Logger.formatTime(lastShowTime)+",lastShowtime:"+lastShowTime);
			if(0 != lastShowTime){
				long curTime = System.currentTimeMillis();
				Logger.debug("loadAndShowAd curTime: "+Logger.formatTime(curTime)+",curTime:"+curTime);
				if(BuildInfo.isSameDay(lastShowTime, curTime)){
					onAdClosed(7);
					return;
				}
			}
		}
		// The request runs with the state enabled; buildTimeJson sends the same request with it
		// disabled.
		adState.isEnabled = true;
		requestAd(getAdView().getViewSize());
	}
	
	public void buildTimeJson(){
		adState.isEnabled = false;
		requestAd(getAdView().getViewSize());
	}

	@Override
	protected void onAdShown() {
		Logger.debug("start call onDisplayAd() " + Logger.formatTime(System.currentTimeMillis()));
		Logger.info("onDisplayAd onAdViewShow: VER_CODE=1");
		if (adListener != null) {
			adListener.onAdShow();
		}
	}

	@Override
	protected void onAdRendered() {
		Logger.debug("onAdReady mAdListener:" + adListener);
		if (adListener != null) {
			// onAdReady is posted to the UI thread, while onAdShow runs on whatever thread calls
			// onAdShown.
			SdkUtils.runOnUiThread(new Runnable() {
				public void run() {
					adListener.onAdReady();
				}
			});
		}
	}

	@Override
	protected void onViewClosing(int reason) {
		// Reason 4 is not passed on as an error.
		if (adListener != null && reason != 4) {
			adListener.onAdError(reason);
		}
	}

	public boolean isAdReady() {
		return adState.isReady;
	}

	@Override
	protected void requestAd(int[] viewSize) {
		boolean isRepeat = false;
		// Every type except LOCKAD gets the duplicate check. If any instance already holds this
		// slot ID, this one included, the method returns without calling the base request.
		if (requestParams.adType != ConstantPool.AdType.LOCKAD) {
			for (int i = 0; i < adSlotIds.size(); i++) {
				String temp = adSlotIds.get(adSlotIds.keyAt(i));
				if (temp.equals(requestParams.slotId)) {
					isRepeat = true;
					break;
				}
			}

			if (isRepeat) {
				Logger.info("一个adSlotId 只支持一个广告位");
				return;
			}
		}
		// Example: a non-fullscreen BANNER on slot "s1" records hashCode() -> "s1", so a second
		// BANNER on "s1" is refused until the first removes its entry.
		if (requestParams.adType != ConstantPool.AdType.LOCKAD && requestParams.adType != ConstantPool.AdType.NATIVE
				&& requestParams.adType != ConstantPool.AdType.SEARCH) {
			if (!isFullScreen) {
				Logger.info("put ad slotid");
				adSlotIds.put(hashCode(), requestParams.slotId);
			}
		}
		super.requestAd(viewSize);
	}

	@Override
	public void onAdError(final String msg, final int code) {
		// The slot is released before the failure is reported, so a later request for the same
		// slot ID is not refused; onAdFailed itself is posted to the main thread.
		removeAdSlot();
		SdkUtils.postToMainThread(new Runnable() {
			public void run() {
				if (adListener != null) {
					adListener.onAdFailed(msg, code);
				}
			}
		});
		super.onAdError(msg, code);
	}

	public void removeAdSlot() {
		try {
			// Removes each entry whose value equals this ad's slot ID, whichever instance added
			// it; any exception ends the scan silently.
			for (int i = 0; i < adSlotIds.size(); i++) {
				String temp = adSlotIds.get(adSlotIds.keyAt(i));
				if (temp.equals(requestParams.slotId)) {
					adSlotIds.remove(adSlotIds.keyAt(i));
					i = 0;
				}
			}
		} catch (Exception e) {
		}
	}

	abstract class AbstractAdView extends AdView {

		@SuppressLint("ClickableViewAccessibility")
		protected AbstractAdView(Context context) {
			super(context);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Detaching the view frees the slot ID so that a new view can request it.
			removeAdSlot();
		}

		@Override
		protected void onContentShown(int reason) {

			// Forwards the reason to the listener's onAdClose.
			if (adListener != null) {
				adListener.onAdClose(reason);
			}
		}

	}
}
