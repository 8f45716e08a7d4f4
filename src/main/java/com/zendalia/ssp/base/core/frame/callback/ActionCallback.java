package com.zendalia.ssp.base.core.frame.callback;

import com.zendalia.ssp.base.core.ad.request2.AdData;

import java.util.List;

/**
 * 渲染步骤 回调接口
 */
public interface ActionCallback {
	public void onRenderFinished();
	
	public void onPositionChanged(int position);
	
	public void onDownloadStatus(String apkUrl, int statu);

	public void onUuid(String uuidStr);

	public void onAdData(AdData adsl);

	public void onAdList(List<AdData> adList);
}
