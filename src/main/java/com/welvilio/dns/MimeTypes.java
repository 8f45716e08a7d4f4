package com.welvilio.dns;

import com.welvilio.network.NetUtils;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/** The media type of a result: from its Content-Type header, or guessed from its URL's file name. */
final class MimeTypes {
    private static final Map<String, String> byExtension = new HashMap<>();

    private MimeTypes() {
    }

    /** The header's Content-Type without parameters, or {@code fallback}. */
    static String fromHeader(String header, String fallback) {
        String type = NetUtils.getMimeType(header);
        return type == null ? fallback : type;
    }

    /** The type that the URL path's extension names (remembered per extension), or null. */
    static String fromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url.replaceFirst("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase();
        synchronized (byExtension) {
            if (!byExtension.containsKey(extension)) {
                byExtension.put(extension, URLConnection.guessContentTypeFromName("a." + extension));
            }
            return byExtension.get(extension);
        }
    }

    /** Forgets the remembered types. */
    static void clear() {
        synchronized (byExtension) {
            byExtension.clear();
        }
    }
}
