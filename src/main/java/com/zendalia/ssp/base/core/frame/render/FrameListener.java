/*
 * Contract between rendered ad frames and their host. It covers loading images into views, a
 * visibility check at an x position, clicks and downloads of AdData, event and error tracking by
 * position, and starting an ad request that reports through an ActionCallback. It also registers
 * percent and image-load callbacks and creates a FrameRenderer of a given width and height.
 */
package com.zendalia.ssp.base.core.frame.render;

import android.content.Context;
import android.view.View;

import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.ad.request2.AdRequestParams;
import com.zendalia.ssp.base.core.frame.callback.ActionCallback;
import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.base.core.frame.callback.PercentCallback;
import com.zendalia.ssp.base.core.report.AdRecord;

/**
 * JS 交互接口
 *
 */
public interface FrameListener {

	// 页面加载完成
	public void loadImage(View view, String url);

	// 点击事件
	public boolean isAdViewVisible(View view, float x);

	// 图片加载成功
	public void onAdClick(AdData adData);

	// video 加载成功
	public void onAdDownload(AdData adData);

	// prel 某个视频播放进行上报
	public void trackAdEvent(AdData ads, int position);

	// prel 当前视频播放出错
	public void reportError(AdData ads, int position, String dh);

	// 下载
	public void onStartRequestAd(AdRequestParams adRequestParams, AdRecord adRecord, ActionCallback frameAction);
	
	/**
	 * The status listener is a PercentCallback, and the event listener set below is an
	 * ImageLoadCallback.
	 */
	public void setStatusListener(PercentCallback percentCallback);
	
	public void setEventListener(ImageLoadCallback imageLoadCallback);
	
	public FrameRenderer createRenderer(Context context, int width, int height);
}
