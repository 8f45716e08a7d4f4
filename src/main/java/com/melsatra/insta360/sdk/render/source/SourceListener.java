/*
 * Receives the outcome of a source load, forwarded by SourceLoader's onSourceLoaded and
 * onSourceError.
 */
package com.melsatra.insta360.sdk.render.source;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.DataSource;

public interface SourceListener {
	void loadSourceError(SourceException msef);
	void loadSourceFinish(DataSource dataSource);
}
