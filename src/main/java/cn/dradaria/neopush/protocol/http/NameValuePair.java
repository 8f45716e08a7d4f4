/*
 * Plain name and value pair; post URL-encodes the value but not the name.
 */
package cn.dradaria.neopush.protocol.http;

/**
 * 键值结构
 */
public class NameValuePair {
	public String name;
	public String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
