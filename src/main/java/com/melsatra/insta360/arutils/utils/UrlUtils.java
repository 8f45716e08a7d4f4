/*
 * Percent-encodes URLs that do not yet appear encoded, leaving URL separators readable. isEncoded
 * decides by decoding, and encodeUrl uses that check to avoid encoding twice.
 */
package com.melsatra.insta360.arutils.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlUtils {
    /**
     * A URL counts as encoded if decoding changes it: "a%20b" and also "a+b" both decode to "a b"
     * and return true. Input that cannot be decoded, such as "%zz", returns false.
     */
    public static boolean isEncoded(String url) {
        boolean bool = false;
        try {
            String decoderUrl = URLDecoder.decode(url, "utf-8");
            if(!decoderUrl.equals(url)) {
                bool = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return bool;
    }

    public static String encodeUrl(String url) {
        String encodeUrl = url;
        try {
            if (!isEncoded(url)) {
                encodeUrl = URLEncoder.encode(url, "utf-8");
                // Undo form-style encoding for spaces and keep scheme, path and query separators, so "a
                // b/c:" becomes "a%20b/c:".
                encodeUrl = encodeUrl.replaceAll("\\+", "%20");
                encodeUrl = encodeUrl.replaceAll("%3A", ":");
                encodeUrl = encodeUrl.replaceAll("%2F", "/");
                encodeUrl = encodeUrl.replaceAll("%3F", "?");
                encodeUrl = encodeUrl.replaceAll("%3D", "=");
                encodeUrl = encodeUrl.replaceAll("%26", "&");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return encodeUrl;
    }
}
