/*
 * Plain data holder for one ad: its id, type, title, content, and start and end times.
 */
package com.zendalia.ssp.base.core.report;

import com.zendalia.ssp.base.core.common.ConstantPool;

public class AdRecord {
	public String adId;
	/**
	 * 广告类型
	 */
	public ConstantPool.AdType adType;
	public String title;
	public String content;
	public long startTime;
	public long endTime;

}
