package com.welvilio.agent.android.util;

import com.google.gson.Gson;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/** JSON of the agent's records, the separator of stored values, and the app's recent logcat. */
public final class StringUtils {
    /** Between a stored record and its time; never part of Base64 text. */
    public static final String SEPARATOR = "#";
    private static final Gson GSON = new Gson();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static Object fromJson(String json, Class<?> type) {
        return GSON.fromJson(json, type);
    }

    /** The last lines of this process's logcat, or "" when it can't be read. */
    public static String readLogcat(int lines) {
        StringBuilder out = new StringBuilder();
        try {
            Process process = new ProcessBuilder("logcat", "-d", "-t", String.valueOf(lines),
                    "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            return "";
        }
        return out.toString();
    }

    /** Whether the text is null or empty. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Whether both are null or hold the same characters. */
    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().contentEquals(b);
    }

    /** An error of the agent's own that the app's developer must see in the log. */
    public static void printError(String message) {
        Log.e("Welvilio", message);
    }

    /** The URL that {@code url} names when it stands in the page at {@code base}, or null. */
    public static String resolveUrl(String base, String url) {
        try {
            return new URL(new URL(base), url).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
