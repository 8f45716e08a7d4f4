/*
 * Banner ad whose height is a fraction of the screen width: 0.16 by default, adjustable between
 * 0.1 and 1. Each constructor calls reportDownloadTimeout to request at once, and a non-fullscreen
 * view requests again when attached. Refreshes run through refreshTask on the main thread.
 * onPercent cancels it or schedules it one second out depending on the status, and certain error
 * codes schedule it after at least a minute.
 */
package com.zendalia.ssp.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;

import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.frame.callback.PercentCallback;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

/**
 * 横幅广告
 * 
 * 
 */
public class BannerAd extends AbstractAd implements PercentCallback {
	/**
	 * Requests again only while the view is attached, clearing the shown flag first; a detached
	 * banner drops the retry.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			if (getAdView().isAttached()) {
				adState.isShow = false;
				adLoader.onStartRequestAd(requestParams, statHelper, BannerAd.this);
			}
		}

	};

	@Override
	protected AdView createAdView(Context context) {
		return createView(context);
	}

	public BannerAd(Activity parent, String adSlotId) {
		super(parent, adSlotId, ConstantPool.AdType.BANNER, "");
		isFullScreen = false;
		reportDownloadTimeout();
	}

	public BannerAd(Activity parent, String adSlotId, boolean isFull) {
		super(parent, adSlotId, ConstantPool.AdType.BANNER, "");
		isFullScreen = isFull;
		reportDownloadTimeout();
	}
	
	public BannerAd(Activity parent, String adSlotId, boolean isFull,String uId, String markId) {
		super(parent, adSlotId, ConstantPool.AdType.BANNER, "");
		isFullScreen = isFull;
		requestParams.userId = uId;
		requestParams.markId = markId;
		reportDownloadTimeout();
	}


	public void setScale2(Double scale) {
		// Values outside 0.1 to 1 are ignored. Example: 0.25 on a 1080-pixel-wide screen gives a
		// 1080 by 270 view.
		if (scale < 0.1 || scale > 1) {
			return;
		}
		((BannerView) getAdView()).setScale(scale);
	}

	public final class BannerView extends AbstractAdView {
		private double scale = 0.16;

		BannerView(Context context) {
			super(context);
		}

		@Override
		public int[] getViewSize() {
			// Height is width times scale, truncated: 1080 * 0.16 = 172.8 gives 172.
			return new int[] { screenSize[0], (int) (screenSize[0] * scale) };
		}

		public void refreshView() {
			// Cancels any pending refresh and frees the slot ID before redrawing, so a later
			// request is not refused as a duplicate.
			SdkUtils.removeMainThreadCallbacks(refreshTask);
			removeAdSlot();
			invalidateContent();
		}

		@Override
		protected void onDrawContent(Canvas canvas) {
			// Only non-fullscreen banners draw the close control.
			if (!isFullScreen) {
				int o = dp(30), dotRadius = dp(8);
				drawCloseText(canvas, o, null, dotRadius);
			}
			int textSize = dp(20), margin = dp(8);
			drawAdLabel(canvas, textSize, margin);
			drawContent(canvas, 1f);

		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			if (!isFullScreen) {
				reportDownloadTimeout();
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			// For fullscreen banners, detaching touches neither the pending refresh nor the slot
			// ID, and the base detach handling does not run.
			if (!isFullScreen) {
				SdkUtils.removeMainThreadCallbacks(refreshTask);
				super.onDetachedFromWindow();
			}
		}

		private void setScale(Double scale) {
			this.scale = scale;
		}

	}

	protected AbstractAdView createView(Context context) {
		return new BannerView(context);
	}

	@Override
	protected String getDefaultImg() {
		Logger.info("defaultImg:" + "partner_ad/default_banner.jpg");
		return "partner_ad/default_banner.jpg";
	}

	@Override
	protected void onBeforeShow() {
	}

	@Override
	protected void onAdClosed(int reason) {
		// Reason 4 keeps the view; any other reason recycles it, which also frees the slot ID.
		if (4 != reason) {
			recycleView();
		}

	}

	@Override
	public void onPercent(int status) {
		// Status 1 or 16 cancels a pending refresh, 2, 17 or 18 schedules one a second later, and
		// any other status is ignored.
		switch (status) {
		case 1:
		case 16:
			SdkUtils.removeMainThreadCallbacks(refreshTask);
			break;

		case 2:
		case 17:
		case 18:
			// 1秒钟后重试
			SdkUtils.postToMainThreadDelayed(refreshTask, 1000);
			break;

		default:
			break;
		}
	}
	@Override
	public void onAdError(String msg, int code) {
		// 延时发起二次广告请求
		if (isErrorCode(code)) {
			super.onAdError(msg, code);
			// For these codes a retry is scheduled no sooner than one minute, or after
			// Config.timeoutMillis if that is longer.
			SdkUtils.postToMainThreadDelayed(refreshTask, Math.max(Config.timeoutMillis, 60 * 1000));
		} else {
			super.onAdError(msg, code);
		}
	}
	
	/**
	 * Codes 6, -1280, -2, -3 and -4 get the delayed retry; other codes only get the base error
	 * handling.
	 */
	private boolean isErrorCode(int code) {
		return code == 6 || code == -1280 || code == -2
				|| code == -3 || code == -4;
	}
	
	
	
}
