/*
 * Public holder grouping a batch's events as strings, as a JSON array and as a list of event ids;
 * the empty constructor leaves all three null.
 */
package com.dradaria.reyun.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 热云Android SDK - 批量上报事件
 * <p>
 * 功能描述
 *     包装 批量上报事件
 */

public class EventBatch {

	public ArrayList<String> events;
	public JSONArray jsonEvents;
	public List<String> eventIds;

	public EventBatch() {
	}

	public EventBatch(ArrayList<String> events, JSONArray jsonEvents, List<String> eventIds) {
		this.events = events;
		this.jsonEvents = jsonEvents;
		this.eventIds = eventIds;
	}
}
