/*
 * Loads search ads for one ad position and a search key, and turns each returned AdData into a
 * SearchAdItem that the host binds to its own layout. setCallback stores the AdRequestListener and
 * starts the request. onAdListLoaded converts results on the main thread and reports the items or
 * failure -7, and onAdError forwards failures to the same listener. Items read their text and
 * image URLs from the AdData's impression fields. bindView fills the host's views and starts a
 * one-time exposure check. Unlike the native loader, a click also records event 0, and images load
 * without GIF handling.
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
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;
import com.zendalia.ssp.sdk.listener.AdRequestListener;

import java.util.ArrayList;
import java.util.List;

public final class SearchAdLoader extends AbstractAd {

	/**
	 * Used without a null check by both result paths; setCallback sets it before the request
	 * starts.
	 */
	private AdRequestListener callback;

	@Override
	protected  com.zendalia.ssp.base.core.lockscreen.AbstractAd.AdView createAdView(Context context) {
		return buildAdView(context);
	}

	/**
	 * The key is passed through to the base request along with AdType.SEARCH.
	 */
	public SearchAdLoader(Activity context, String adPositionId, String key) {
		super(context, adPositionId, ConstantPool.AdType.SEARCH, key);
	}

	/**
	 * Returns null, so search ads have no SDK-built view; the host's views come in through
	 * SearchAdItem.bindView.
	 */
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
		SdkUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				List<SearchAdItem> list = toSearchItems(dataList);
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

	public void setCallback(AdRequestListener callback) {
		this.callback = callback;
		// The cast picks the int[] overload of requestAd with a null argument; each call starts a
		// new request.
		super.requestAd((int[]) null);
	}

	/**
	 * 将AdData转化为SearchAdItem
	 */
	private List<SearchAdItem> toSearchItems(List<AdData> dataList) {
		// Entries that are null or have no impression are dropped, so a list where every entry
		// lacks impression ends in failure -7.
		ArrayList<SearchAdItem> list = new ArrayList<SearchAdItem>(dataList.size());
		for (AdData data : dataList) {
			if (data != null && data.impression != null) {
				list.add(new SearchAdItem(data));
			}
		}
		return list;
	}

	/**
	 * 注意，手动调用此func进行资源回收
	 */
	public void release() {
		// Only clears contextRef; the host must call this when done.
		this.contextRef = null;
	}

	public class SearchAdItem {

		private AdData adData;//请求回来的数据对象

		private SearchTextBinder titleText;
		private SearchTextBinder descText;
		private SearchImageBinder imageBinder;
		private SearchTextBinder labelText;

		private SearchMapper<View[], String[]> clickViewsMapper;

		private SearchMapper<View, String> titleMapper;

		private boolean shown;

		SearchAdItem(AdData data) {
			adData = data;
			// Title, description and image URLs come from impression.trackingId, trackingName and
			// trackingUrls respectively.
			titleText = new SearchTextBinder(data.impression.trackingId);
			descText = new SearchTextBinder(data.impression.trackingName);
			imageBinder = new SearchImageBinder(data.impression.trackingUrls);

			// An empty label, meaning any sequence other than 2 or 3, makes bindText hide the
			// label view.
			String label = "";
			//广告标识：sequence为2显示“广告”，为3显示“推广”
			if (adData.sequence == 2) label = "广告";
			else if (adData.sequence == 3) label = "推广";
			labelText = new SearchTextBinder(label);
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
			return adData.impression.trackingType;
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
		 * The returned views' ids replace imageIds by index; a null or empty result throws.
		 */
		public void bindClickViews(SearchMapper<View[], String[]> mapper) {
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

		public void bindTitleMapper(SearchMapper<View, String> mapper) {
			titleMapper = mapper;
			View view = mapper.map(titleText.text);
			titleText.textId = view.getId();
		}

		/**
		 * A title or click-views mapper applies to one bindView only and is then cleared, so
		 * rebinding falls back to setting the text and images directly.
		 */
		public void bindView(View view) {
			if (titleMapper == null) titleText.bindText(view, false);
			else titleMapper = null;

			if (clickViewsMapper == null) imageBinder.bindImages(view);
			else {
				int[] ids = imageBinder.imageIds;
				for (int id : ids) {
					checkViewId(view, id);
				}
				clickViewsMapper = null;
			}

			if (!TextUtils.isEmpty(descText.text) && descText.textId != 0) {
				descText.bindText(view, false);
			}

			// The label is written whenever its id is set, so an empty label hides its view.
			if (labelText.textId != 0) {
				labelText.bindText(view, false);
			}

			// shown is set right after the check starts and is never reset here, so the check runs
			// once per item.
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
			// If isViewVisible returns false, the run records event 0 and stops. If it returns
			// true, the run repeats every 500 ms until 3000 ms have passed, then stores
			// landingPage in errImpUrl and reports -5. About seven checks run before that error.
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
			// After onAdClick, this also records event 0 for the same AdData. When
			// AppConstants.enabled is set, the item view is then removed from its parent.
			if (this.shown && !isViewVisible(itemView, 0.5f)) {
				adLoader.onAdClick(adData);
				adLoader.trackAdEvent(adData, 0);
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
			// Same flow as handleDownloadClick; lockType and the tips text are not read here.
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
			return adData.requestType == 2;
		}

		/**
		 * Recycles any bitmap tagged under Config.sdkFlags now and again on detach. A non-Bitmap
		 * tag is caught and treated as none. Only http or https URLs are passed to adLoader.
		 */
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

		class SearchTextBinder {
			private int textId;
			private String text;

			SearchTextBinder(String text) {
				this.text = text;
			}

			/**
			 * Every call in this file passes checked as false, so a missing TextView is skipped
			 * silently.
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

		class SearchImageBinder {
			private String[] imageUrls = new String[0];
			private int[] imageIds = new int[0];//不可少

			SearchImageBinder(String[] imgs) {
				imageUrls = imgs;
			}

			/**
			 * Every URL needs an id at the same index, because there is no stop when ids run out.
			 * A missing view makes getTag throw inside the try, which is caught as no bitmap, and
			 * the null check then throws the mismatch error.
			 */
			public void bindImages(View view) {
				if (imageUrls != null && imageUrls.length > 0) {
					for (int i = 0; i < imageUrls.length; i++) {
						View iView = view.findViewById(imageIds[i]);
						Bitmap bm = null;
						try {
							//recycle old bitmap
							bm = (Bitmap) iView.getTag(Config.sdkFlags);
						} catch (Exception e) {
							bm = null;
						}
						if (bm != null) {
							bm.recycle();
						}
						if (iView == null) {
							throw new RuntimeException("数据和视图不匹配");
						}
						iView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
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
						adLoader.loadImage(iView, imageUrls[i]);
					}
				}
			}
		}

	}

	/**
	 * Lets the host map item data to its own views for bindClickViews and bindTitleMapper.
	 */
	public interface SearchMapper<T, D> {
		T map(D target);
	}

}
