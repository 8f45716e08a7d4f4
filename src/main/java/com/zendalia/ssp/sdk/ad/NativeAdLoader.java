/*
 * Loads native ads for one ad position and turns each returned AdData into a NativeAdItem that the
 * host app binds to its own layout. setFrameListener stores the AdDataListener and starts the
 * request. Results arrive in onAdListLoaded, which converts the list on the main thread and
 * reports either the items or failure -7; errors reach the same listener through onAdError. Each
 * item maps its title, description, images and label to view ids, which are set directly or taken
 * from NativeMapper callbacks. bindView fills those views and, on first binding, starts a timed
 * exposure check; clicks and downloads go to the shared adLoader.
 */
package com.zendalia.ssp.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zendalia.ssp.base.AppConstants;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.common.ConstantPool;
import com.zendalia.ssp.base.core.view.gif.GifView;
import com.zendalia.ssp.base.core.view.media.ImageLoader2;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.sdk.listener.AdDataListener;

import java.util.ArrayList;
import java.util.List;

public final class NativeAdLoader extends AbstractAd {

	/**
	 * onAdListLoaded and onAdError use this without a null check, so it must be set before any
	 * response arrives; setFrameListener does this by storing it before requesting.
	 */
	private AdDataListener callback;

	/**
	 * buildAdView returns null, so this loader supplies no view of its own; the host's views come
	 * in through NativeAdItem.bindView.
	 */
	@Override
	protected  com.zendalia.ssp.base.core.lockscreen.AbstractAd.AdView createAdView(Context context) {
		return buildAdView(context);
	}

	public NativeAdLoader(Activity context, String adPositionId) {
		super(context, adPositionId, ConstantPool.AdType.NATIVE, "");
	}

	protected AbstractAdView buildAdView(Context con) {
		return null;
	}

	@Override
	protected void onAdClosed(int type) {

	}

	@Override
	protected String getDefaultImg() {
		return null;
	}

	@Override
	protected void onBeforeShow() {
	}

	@Override
	public void onAdListLoaded(final List<AdData> dataList) {
		// Both the conversion and the callback run on the main thread, so the listener can touch
		// views directly.
		SdkUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				List<NativeAdItem> list = toNativeItems(dataList);
				// A list that is empty after filtering gets failure -7 instead of an empty
				// success.
				if (list != null && list.size() > 0) {
					callback.onAdLoaded(list);
				} else {
					callback.onAdFailed("广告返回为空", -7);
				}
			}
		});
	}

	@Override
	public void onAdError(String msg, int errCode) {
		super.onAdError(msg, errCode);
		callback.onAdFailed(msg, errCode);
	}

	public void setFrameListener(AdDataListener callback) {
		this.callback = callback;
		// The request starts as soon as the listener is stored; the cast to int[] selects that
		// requestAd overload with a null argument.
		super.requestAd((int[]) null);
	}

	/**
	 * 将AdData转化为NativeAdItem
	 */
	private List<NativeAdItem> toNativeItems(List<AdData> dataList) {
		// Null entries and entries with a null click are dropped, so 3 AdData where one lacks
		// click yield 2 items.
		ArrayList<NativeAdItem> list = new ArrayList<NativeAdItem>(dataList.size());
		for (AdData data : dataList) {
			if (data != null && data.click != null) {
				list.add(new NativeAdItem(data));
			}
		}
		return list;
	}

	/**
	 * 注意，手动调用此func进行资源回收
	 */
	public void release() {
		// Only clears contextRef; the host has to call this itself when done with the loader.
		this.contextRef = null;
	}

	/**
	 * Wraps one AdData. The host sets view ids or mappers first, then calls bindView with the row
	 * or container view that holds those ids.
	 */
	public class NativeAdItem {

		private AdData adData;//请求回来的数据对象

		private NativeTextBinder titleText;
		private NativeTextBinder descText;
		private NativeImageBinder imageBinder;
		private NativeTextBinder labelText;

		private NativeMapper<View[], String[]> clickViewsMapper;

		private NativeMapper<View, String> titleMapper;

		/**
		 * Set true by the first bindView. From then on the exposure check is not restarted, and
		 * the click handlers start acting.
		 */
		private boolean shown;

		NativeAdItem(AdData data) {
			adData = data;
			// The title, description and image URLs are read from the click object's clickUrl,
			// clickArea and clickUrls, exactly as written here.
			titleText = new NativeTextBinder(data.click.clickUrl);
			descText = new NativeTextBinder(data.click.clickArea);
			imageBinder = new NativeImageBinder(data.click.clickUrls);

			// This clears extraData on the AdData object itself, so any other holder of the same
			// object also sees it as null.
			adData.extraData = null;

			// Any other sequence value leaves the label empty, and bindText then makes the label
			// view INVISIBLE.
			String label = "";
			//广告标识：sequence为2显示“广告”，为3显示“推广”
			if (adData.sequence == 2) label = "广告";
			else if (adData.sequence == 3) label = "推广";
			labelText = new NativeTextBinder(label);
		}

		public void setTitleId(int id) {
			titleText.textId = id;
		}

		public void setDescId(int id) {
			descText.textId = id;
		}

		public void setLabelId(int id) {
			labelText.textId = id;
		}

		/**
		 * The ids pair with image URLs by index: imageIds[i] receives imageUrls[i].
		 */
		public void setImageIds(int... ids) {
			imageBinder.imageIds = ids;
		}

		public String getTitle() {
			return titleText.text;
		}

		public String getDesc() {
			return descText.text;
		}

		public String getLabel() {
			return labelText.text;
		}

		String getAdId() {
			return adData.requestId;
		}

		public int getAdType() {
			return adData.click.clickType;
		}

		public int getWidth() {
			return adData.adWidth;
		}

		public int getHeight() {
			return adData.adHeight;
		}


		public String getLinkUrl() {
			return adData.sign;
		}

		/**
		 * The mapper receives the image URL array and returns views. Their ids replace imageIds in
		 * the same order, so those views must be findable inside the view later passed to
		 * bindView. A null or empty result throws.
		 */
		public void bindClickViews(NativeMapper<View[], String[]> mapper) {
			clickViewsMapper = mapper;
			View[] views = mapper.map(imageBinder.imageUrls);
			if (views == null || views.length <= 0) {
				throw new RuntimeException("绑定视图不存在");
			}
			int[] imageIds = new int[views.length];
			for (int i = 0; i < views.length; i++) {
				imageIds[i] = views[i].getId();
			}
			imageBinder.imageIds = imageIds;
		}

		/**
		 * The mapped view's id becomes the title id, and bindView then skips writing the title
		 * text for this binding.
		 */
		public void bindTitleMapper(NativeMapper<View, String> mapper) {
			titleMapper = mapper;
			View view = mapper.map(titleText.text);
			titleText.textId = view.getId();
		}

		/**
		 * Each mapper is consumed by one bindView and then cleared. A second bindView therefore
		 * writes the title and loads images itself, using the ids the mapper recorded.
		 */
		public void bindView(View view) {
			if (titleMapper == null) titleText.bindText(view, false);
			else titleMapper = null;

			if (clickViewsMapper == null) imageBinder.bindImages(view);
			else {
				// With a click-views mapper, no images are loaded here; each recorded id is only
				// checked, and a missing view throws.
				int[] ids = imageBinder.imageIds;
				for (int id : ids) {
					checkViewId(view, id);
				}
				clickViewsMapper = null;
			}

			// The description is written only when it has text and an id. The label is written
			// whenever it has an id, so an empty label hides its view.
			if (!TextUtils.isEmpty(descText.text) && descText.textId != 0) {
				descText.bindText(view, false);
			}

			if (labelText.textId != 0) {
				labelText.bindText(view, false);
			}

			// The exposure check starts once per item, even if bindView later binds it to a reused
			// view.
			if (!this.shown) {
				startExposureCheck(view, adData);
				this.shown = true;
			}
		}

		void checkViewId(View view, int id) {
			View child = view.findViewById(id);
			if (child == null) throw new RuntimeException("数据和视图不匹配");
		}

		/**
		 * 开始监测是否展示
		 * 每500毫秒检查一次，最长3秒时间
		 */
		private void startExposureCheck(final View itemView, final AdData adData) {
			// Each run increments n. If isViewVisible(itemView, 0.5f) returns false, the run
			// records event 0 and stops. If it returns true, the run reschedules itself every 500
			// ms until 3000 ms have passed, then stores landingPage in errImpUrl and reports -5. A
			// run after the first also reports -5 if shown is false.
			Runnable runnable = new Runnable() {
				int n;//执行次数
				private long mStartTime = System.currentTimeMillis();

				@Override
				public void run() {
					if (this.n != 0 && !shown) {
						String errMsg = "广告展现失败,aduid:" + getAdId();
						onAdError(errMsg, -5);
					} else {
						n++;
						if (!isViewVisible(itemView, 0.5f)) {
							adLoader.trackAdEvent(adData, 0);
						} else if (System.currentTimeMillis() - mStartTime >= 3000) {
							String errMsg = "广告没有展现成功,aduid:" + getAdId();
							errImpUrl = adData.landingPage;
							onAdError(errMsg, -5);
						} else {
							SdkUtils.postToMainThreadDelayed(this, 500);
						}
					}
				}
			};
			SdkUtils.runOnUiThread(runnable);
		}

		public void handleClick(View itemView) {
			// Acts only after bindView has run and when isViewVisible returns false. When
			// AppConstants.enabled is set, the item view is then removed from its parent.
			if (this.shown && !isViewVisible(itemView, 0.5f)) {
				adLoader.onAdClick(adData);
				if (AppConstants.enabled) {
					SdkUtils.removeViewFromParent(itemView);
				}
			}
		}

		//处理下载类广告
		public void handleDownloadClick(View itemView) {
			Logger.debug("&&&&downloadClick:");
			if (this.shown && !isViewVisible(itemView, 0.5f)) {
				Logger.debug("&&&&clickAdDownload:");
				adLoader.onAdDownload(adData);
				if (AppConstants.enabled) {
					SdkUtils.removeViewFromParent(itemView);
				}
			}
		}

		//处理下载类广告
		public void handleDownloadClickAt(View itemView, int lockType, String dowanloadTips) {
			// Behaves like handleDownloadClick; the lock type and tips arguments are not read
			// here.
			Logger.debug("&&&&downloadClick:");
			if (this.shown && !isViewVisible(itemView, 0.5f)) {
				Logger.debug("&&&&clickAdDownload:");
				adLoader.onAdDownload(adData);
				if (AppConstants.enabled) {
					SdkUtils.removeViewFromParent(itemView);
				}
			}
		}

		public boolean isDownloadAd() {
			// This class treats requestType 2 as a download ad.
			return adData.requestType == 2;
		}

		public void loadImage(View view, String imageUrl) {
			Bitmap bm = null;
			try {
				//recycle old bitmap
				bm = (Bitmap) view.getTag(Config.sdkFlags);
			} catch (Exception e) {
				bm = null;
			}
			if (bm != null) {
				bm.recycle();
			}

			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
				// do nothing
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					Bitmap bm = null;
					try {
						bm = (Bitmap) (v.getTag(Config.sdkFlags));
					} catch (Exception e) {
						bm = null;
					}
					if (bm != null) {
						bm.recycle();
					}
				}
			});

			if (view != null
					&& !TextUtils.isEmpty(imageUrl)
					&& (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
				adLoader.loadImage(view, imageUrl);
			}
		}

		class NativeTextBinder {
			private int textId;
			private String text;

			NativeTextBinder(String text) {
				this.text = text;
			}

			/**
			 * All calls in this file pass checked as false, so a missing view is ignored there
			 * rather than thrown.
			 */
			void bindText(View outView, boolean checked) {
				TextView textView = (TextView) outView.findViewById(textId);
				if (textView != null) {
					if (TextUtils.isEmpty(text)) {
						textView.setVisibility(View.INVISIBLE);
					} else {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else if (checked) {
					throw new RuntimeException("数据和视图不匹配");
				}
			}
		}

		/**
		 * imageIds starts empty, so nothing loads until ids are set.
		 */
		class NativeImageBinder {
			private String[] imageUrls = new String[0];
			private int[] imageIds = new int[0];//不可少

			NativeImageBinder(String[] imgs) {
				imageUrls = imgs;
			}

			public void bindImages(final View view) {
				if (imageUrls == null || imageUrls.length <= 0) {
					return;
				}
				for (int i = 0; i < imageUrls.length; i++) {
					// Loading stops when the ids run out: with 3 URLs and 2 ids, only the first
					// two images load.
					if (i >= imageIds.length) {
						return;
					}
					final View targetView = view.findViewById(imageIds[i]);
					if (targetView == null) {
						throw new RuntimeException("数据和视图不匹配");
					}

					// A GifView is released on detach and filled by loadGif; any other view
					// recycles its tagged bitmap and loads through adLoader.
					if (targetView instanceof GifView) {
						final GifView gVew = (GifView) targetView;
						if(null != gVew) {
							gVew.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
								@Override
								public void onViewAttachedToWindow(View v) {
									// do nothing
								}

								@Override
								public void onViewDetachedFromWindow(View v) {
									try {
										GifView gifView = (GifView) v;
										if (gifView != null) {
											gifView.release();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							loadGif(gVew, imageUrls[i]);
						}
					} else {
						Bitmap bm = null;
						try {
							//recycle old bitmap
							bm = (Bitmap) targetView.getTag(Config.sdkFlags);
						} catch (Exception e) {
							bm = null;
						}
						if (bm != null) {
							bm.recycle();
						}
						targetView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
							@Override
							public void onViewAttachedToWindow(View v) {
							// do nothing
							}

							@Override
							public void onViewDetachedFromWindow(View v) {
								Bitmap bm = null;
								try {
									bm = (Bitmap) (v.getTag(Config.sdkFlags));
								} catch (Exception e) {
									bm = null;
								}
								if (bm != null) {
									bm.recycle();
								}
							}
						});
						adLoader.loadImage(targetView, imageUrls[i]);
					}
				}
			}

			/**
			 * Fetches and decodes the bytes on ImageLoader2's pool, then switches to the UI
			 * thread. If decoding gives no bitmap, the raw bytes are played as a GIF in COVER
			 * mode; otherwise the decoded bitmap is shown as a still image.
			 */
			private void loadGif(final GifView gifView, final String imgUrl) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						final byte[] bts = ImageLoader2
								.loadBytes(imgUrl, null);
						final Bitmap bm = ImageLoader2.decodeBitmap(
								gifView, bts);

						SdkUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (bm == null) {
									gifView.setGifImageType(GifView.GifImageType.COVER);
									gifView.setGifImage(bts);
								} else {
									gifView.setImageBitmap(bm);
								}
							}
						});
					}
				};
				ImageLoader2.getThreadPool().execute(task);
			}
		}

	}

	/**
	 * Lets the host supply views for a piece of the item's data; bindClickViews and
	 * bindTitleMapper use it.
	 */
	public interface NativeMapper<T, D> {
		T map(D target);
	}

}
