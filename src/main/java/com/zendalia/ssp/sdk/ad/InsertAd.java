/*
 * Interstitial ad shown inside an AlertDialog built from the hosting Activity, which is held
 * through a weak reference. showAd, called on the UI thread once loading has made the ad ready,
 * shows the view. onAdShown then places the view in the dialog, sized at 90% of the screen width
 * with a 4:3 ratio. Any dismissal of the dialog closes the view with reason 2, and onAdClosed
 * dismisses the dialog and recycles the view.
 */
package com.zendalia.ssp.sdk.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.frame.schedule.TaskScheduler2;
import com.zendalia.ssp.base.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * 插屏广告，宽度为屏幕宽度的90%，宽高比例4:3
 * 
 * 
 */
public class InsertAd extends AbstractAd {
	private WeakReference<Activity> activityRef;
	private AlertDialog dialog;

	@Override
	protected AdView createAdView(Context context) {
		return createView(context);
	}

	public InsertAd(Activity parent, String adSlotId) {
		super(parent, adSlotId, ConstantPool.AdType.INSERT, "");
		activityRef = new WeakReference<Activity>(parent);
		// The dialog is created up front and starts non-cancelable; it becomes cancelable only
		// after content is set in onAdShown.
		dialog = new AlertDialog.Builder(activityRef.get()).create();
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Logger.debug("InsertAd adDialog onDismiss ");
				// Every dismissal of the dialog, whatever its cause, closes the view with reason
				// 2.
				closeView(2);
			}
		});
	}

	protected AbstractAdView createView(Context context) {
		return new InsertView(context);
	}

	@Override
	protected void onAdShown() {
		// The dialog is shown only while the Activity is still referenced and not finishing; the
		// listener's onAdShow is called in every case.
		if (activityRef != null) {
			if (null != activityRef.get()) {
				if (!activityRef.get().isFinishing()) {
					dialog.show();
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getAdView().getViewSize()[0],
							getAdView().getViewSize()[1]);
					params.gravity = Gravity.CENTER;
					dialog.setContentView(getAdView(), params);
					dialog.setCancelable(true);
				}
			}
		}
		super.onAdShown();
	}

	@Override
	protected void onAdClosed(int status) {

		try {
			// Dismissing here also fires the dismiss listener set in the constructor.
			if (dialog != null && dialog.isShowing()) {
				Logger.debug(" InsertAd  onAdClose  adDialog.dismiss()");
				dialog.dismiss();
			}
			Logger.debug(" InsertAd  onAdClose  removeSelf");
			recycleView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getDefaultImg() {
		return null;
	}

	@Override
	protected void onBeforeShow() {

	}

	/**
	 * 去显示插屏广告
	 */
	public void showAd() {
		// This should be called from UI Thread
		if (Thread.currentThread().getId() != 1) {
			Logger.error("PLZ call InsertAd.showAd() in UI thread");
			return;
		}
	
		// Thread id 1 is taken as the UI thread. A ready ad is shown once: isReady is cleared
		// afterwards, so a second call reports -5 to onAdFailed until the ad is ready again.
		// Visibility is checked on the task scheduler.
		if (adState.isReady) {
			adState.isDismissed = false;
			adState.isShow = getAdView().showView();
			TaskScheduler2.getInstance().execute(new Runnable() {
				public void run() {
					checkViewVisible();
				}
			});
			adState.isReady = false;
		} else {
			if (adListener != null) {
				adListener.onAdFailed("请先调用InsertAd.loadAd()", -5);
			}
		}
	}

	private final class InsertView extends AbstractAdView {

		public InsertView(Context context) {
			super(context);
		}

		@Override
		public int[] getViewSize() {
			// Example: a 1080-pixel-wide screen gives w = 972 and height 729.
			int w = (int) (screenSize[0] * 0.9);
			return new int[] { w, (int) (w * 0.75) };
		}

		@Override
		protected void onDrawContent(Canvas canvas) {

			int o = dp(36), dotRadius = dp(12);
			drawCloseText(canvas, o, null, dotRadius);

			int textSize = dp(26), margin = dp(8);
			drawAdLabel(canvas, textSize, margin);
			drawContent(canvas, 1.3f);

		}

	}

	/**
	 * 关闭插屏广告
	 */
	public void dismissAd() {
		// A shown ad is closed through its dialog; otherwise does nothing unless an ad is loaded.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			return;
		}
		if (!isAdReady()) {
			return;
		}

		recycleView();
	}
}
