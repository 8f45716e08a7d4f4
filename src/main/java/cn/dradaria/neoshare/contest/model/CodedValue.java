/*
 * Immutable pair of an int code and an Object payload, both set once in the constructor.
 */
package cn.dradaria.neoshare.contest.model;

public class CodedValue {
	private int code;
	private Object payload;

	public CodedValue(int c, Object p) {
		code = c;
		payload = p;
	}

	public int getCode() {
		return code;
	}

	public Object getPayload() {
		return payload;
	}

}
