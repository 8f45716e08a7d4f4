/*
 * Callback through which frame rendering reports request start, position time marks, errors, error
 * impression ids, and one or more loaded AdData items.
 */
package com.zendalia.ssp.base.core.frame.callback;

import com.zendalia.ssp.base.core.ad.request2.AdData;

import java.util.List;

/**
 * 渲染步骤 回调接口
 */
public interface ActionCallback {
	public void logRequestStart();
	
	public void markTime(int position);
	
	public void onAdError(String apkUrl, int statu);

	public void setErrImpUrl(String uuidStr);

	public void onAdReach(AdData adsl);

	public void onAdListLoaded(List<AdData> adList);
}
