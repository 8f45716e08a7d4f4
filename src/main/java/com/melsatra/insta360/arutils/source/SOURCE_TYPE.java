package com.melsatra.insta360.arutils.source;

/**
 * The kind of media a source stands for, detected by SourceFactory or given by the caller.
 */
public enum SOURCE_TYPE {
	UNKNOWN,
	IMAGE,
	VIDEO,
	LIVE_STREAM,
	BITMAP,
	TEXTURE
}
