/*
 * Contract for label types that fill their fields by parsing a data string, plus a four-value
 * classification enum.
 */
package cn.dradaria.neoshare.discovery.model;

public interface ILabel {
	public enum CLASSIFY {
		NONE, TAG, CONTEST, EXTERNAL
	}

	void parse(String data);
}
