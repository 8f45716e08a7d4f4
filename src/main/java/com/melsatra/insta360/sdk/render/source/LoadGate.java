/*
 * Answers SourceLoader.loadSource on whether a new source may become current.
 */
package com.melsatra.insta360.sdk.render.source;

public interface LoadGate {
	boolean canLoad();
}
