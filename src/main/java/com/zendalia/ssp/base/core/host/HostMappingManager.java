/*
 * Keeps a process-wide singleton cache from domain key to a list of hosts. HostMappingTask fills
 * it by passing a JSON object string to parseMapping, where each key maps to an array of host
 * strings. getHosts then reads a key's list, or null if no list was parsed for that key. refresh
 * starts that task.
 */
package com.zendalia.ssp.base.core.host;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostMappingManager {

	private static HostMappingManager instance;

	private Map<String, ArrayList<String>> cache = new HashMap<String, ArrayList<String>>();

	public synchronized static HostMappingManager getInstance() {
		if (null == instance) {
			instance = new HostMappingManager();
		}
		return instance;
	}

	private HostMappingManager() {
	}

	public void refresh() {
		new HostMappingTask().execute();
	}

	void parseMapping(String mapping) {
		if (TextUtils.isEmpty(mapping))
			return;

		try {
			JSONObject obj = new JSONObject(mapping);
			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				ArrayList<String> hosts = new ArrayList<String>();
				String key = iter.next();
				JSONArray array = obj.getJSONArray(key);
				for (int i = 0; i < array.length(); i++) {
					String host = array.getString(i);
					hosts.add(host);
				}
				// Replaces any earlier list for the key, and keys absent from a new mapping keep
				// their old lists. On a JSON error, keys stored before the failure stay.
				cache.put(key, hosts);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<String> getHosts(String domain) {
		return cache.get(domain);
	}

}
