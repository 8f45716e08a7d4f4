/*
 * Rendering model kinds, each with a text label that getName returns; NORMAL's label is empty.
 */
package com.melsatra.insta360.arutils.source;

public enum MODEL_TYPE {
	NORMAL(""),
	SPHERICAL_MONO("mono"),
	SPHERICAL_TOP_BOTTOM("top-bottom"),
	SPHERICAL_LEFT_RIGHT("left-right"),;

	private String label;

	MODEL_TYPE(String label) {
		this.label = label;
	}

	public String getName() {
		return this.label;
	}
}
