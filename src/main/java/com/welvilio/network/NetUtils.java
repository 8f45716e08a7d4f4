package com.welvilio.network;

import java.util.UUID;

/** IP addresses as numbers, and what the network collector reads from HTTP headers. */
public final class NetUtils {

    private NetUtils() {
    }

    /** "a.b.c.d" as the number a·2²⁴ + b·2¹⁶ + c·2⁸ + d; 0 for what is not an IPv4 address. */
    public static long ipToLong(String ip) {
        if (ip == null) {
            return 0L;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0L;
        }
        long value = 0L;
        try {
            for (String part : parts) {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return 0L;
                }
                value = (value << 8) | octet;
            }
        } catch (NumberFormatException e) {
            return 0L;
        }
        return value;
    }

    /** The value of the header {@code name} (any case) in a message's header text, or null. */
    public static String getHeaderValue(String name, String header) {
        if (header == null) {
            return null;
        }
        for (String line : header.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The media type of a response's Content-Type header, without its parameters, or null. */
    public static String getMimeType(String header) {
        String contentType = getHeaderValue("Content-Type", header);
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
    }

    /** The id under which a request's header text is kept: the same text gives the same id. */
    public static String getRequestHeaderGuid(String header) {
        return headerGuid(header);
    }

    /** As {@link #getRequestHeaderGuid(String)}, for a response's header text. */
    public static String getResponseHeaderGuid(String header) {
        return headerGuid(header);
    }

    private static String headerGuid(String header) {
        return header == null || header.length() == 0 ? "" : UUID.nameUUIDFromBytes(header.getBytes()).toString();
    }
}
