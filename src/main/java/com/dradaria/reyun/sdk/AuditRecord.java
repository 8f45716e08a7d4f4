/*
 * Plain holder for one event's name, parameters, and start and end times.
 */
package com.dradaria.reyun.sdk;

import java.util.Map;

/**
 * 热云Android SDK - 审计记录
 */

public class AuditRecord {
	public Map<String, Object> params;
	public String eventName;
	public long startTime;
	public long endTime;
}
