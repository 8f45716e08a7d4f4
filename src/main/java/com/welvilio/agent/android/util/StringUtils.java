package com.welvilio.agent.android.util;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;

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
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
