/*
 * Plain mutable data holder pairing a key and value with type, time and hosts.
 */
package com.zendalia.ssp.base.core.host.model;

import java.util.ArrayList;

public class MappingEntry {

	public String key = "";
	public String value = "";
	public int type = 0;
	public long time = 0L;
	public ArrayList<String> hosts;

}
