/*
 * Builds a DataSource from a path or URL string, picking the concrete class from an explicit
 * SOURCE_TYPE or, when none is given, from the string's scheme and extension. Detection first
 * looks at the prefix: file paths and asset-style URIs are judged by their ending, rtmp and rtsp
 * are always live streams, and http URLs are judged by an extension found anywhere in the string.
 * When an offset string is supplied, it is pushed into the new source after construction.
 * Unrecognised input yields null instead of a source.
 */
package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;

public class SourceFactory {

    /**
     * Passing no offset and no type means the type is always auto-detected.
     */
    public static DataSource create(String data) {
        return create(data, null, null);
    }

    public static DataSource create(String data, String offsetUrl, SOURCE_TYPE type) {
        DataSource source = createSource(type, data);
        // The offset is only applied to a source that was built, and an empty offset string is
        // ignored.
        if (source != null && !TextUtils.isEmpty(offsetUrl)) {
            source.updateOffset(offsetUrl);
        }
        return source;
    }

    /**
     * Returns null for UNKNOWN, because no switch case matches it.
     */
    private static DataSource createSource(SOURCE_TYPE type, String data) {
        if (type == null) {
            type = detectType(data);
        }
        DataSource source = null;
        switch (type) {
            case VIDEO:
                source = new VideoSource(data);
                break;
            case LIVE_STREAM:
                // Live streams reuse VideoSource with an explicit type, so that constructor skips
                // the background m3u8 probe.
                source = new VideoSource(data, SOURCE_TYPE.LIVE_STREAM);
                break;
            case IMAGE:
                source = new ImageSource(data);
                break;
        }
        return source;
    }

    /**
     * Detect the type of the resource from its scheme and file extension.
     */
    private static SOURCE_TYPE detectType(String data) {
        SOURCE_TYPE type = SOURCE_TYPE.UNKNOWN;
        // Null or empty input cannot be classified.
        if (data == null || data.length() == 0) {
            return SOURCE_TYPE.UNKNOWN;
        }
        // Lowercasing makes scheme and extension checks case-insensitive, so "/a/B.MP4" resolves
        // to VIDEO.
        String lowerData = data.toLowerCase();
        if (lowerData.startsWith("/") || lowerData.startsWith("file://")) {
            type = detectTypeByExtension(lowerData);
        } else if (lowerData.startsWith("rtmp://") || lowerData.startsWith("rtsp://")) {
            type = SOURCE_TYPE.LIVE_STREAM;
        } else if (lowerData.startsWith("http://")) {
            type = detectTypeByContainedExtension(lowerData);
        } else if (lowerData.startsWith("usb://")) {
            type = detectTypeByExtension(lowerData);
        } else if(data.startsWith("Assets://")) {//Assets 目录文件
            type = detectTypeByExtension(lowerData);
        } else if (data.startsWith("Resources://")) { //Resources目录文件
            type = detectTypeByExtension(lowerData);
        }
        return type;
    }

    private static SOURCE_TYPE detectTypeByExtension(String data) {
        // Only the very end of the string counts, so "/x/a.mp4.tmp" is UNKNOWN.
        if (data.endsWith(".jpg") || data.endsWith(".jpeg") || data.endsWith(".png")
                || data.endsWith(".insp")) {
            return SOURCE_TYPE.IMAGE;
        } else if (data.endsWith(".mp4") || data.endsWith(".insv")) {
            return SOURCE_TYPE.VIDEO;
        } else if (data.endsWith(".m3u8")) {
            return SOURCE_TYPE.VIDEO;
        }
        return SOURCE_TYPE.UNKNOWN;
    }

    private static SOURCE_TYPE detectTypeByContainedExtension(String data) {
        if (data.contains(".jpg") || data.contains(".jpeg") || data.contains(".png")
                || data.contains(".insp")) {
            return SOURCE_TYPE.IMAGE;
        } else if (data.contains(".mp4") || data.contains(".insv")) {
            return SOURCE_TYPE.VIDEO;
        } else if (data.contains(".m3u8")) {
            return SOURCE_TYPE.VIDEO;
        }
        return SOURCE_TYPE.UNKNOWN;
    }
}
