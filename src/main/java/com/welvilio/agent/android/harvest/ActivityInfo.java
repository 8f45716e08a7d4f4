package com.welvilio.agent.android.harvest;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The agent's screen timing: the woven-in calls mark when an activity or fragment starts and ends
 * each stage of its life, and each stage's duration is logged under the screen's name.
 */
public class ActivityInfo {
    private static final String TAG = "ActivityInfo";
    private static final Map<String, Long> STARTS = new HashMap<>();
    private static String current;

    private static synchronized void begin(String stage, String name) {
        STARTS.put(stage + name, SystemClock.elapsedRealtime());
    }

    private static synchronized void end(String stage, String name) {
        Long start = STARTS.remove(stage + name);
        if (start != null) {
            Log.d(TAG, stage + " " + name + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static void startTraceActivity(String name) {
        begin("create", name);
    }

    public static void endTraceActivity(String name) {
        end("create", name);
    }

    public static void onStartTrace(String name) {
        begin("start", name);
    }

    public static void endStartTrace(String name) {
        end("start", name);
    }

    public static synchronized void resumeActivity(String name, String className) {
        current = className;
        begin("resume", name);
    }

    public static void endResumeTrace(String name) {
        end("resume", name);
    }

    public static synchronized void pauseActivity(String name) {
        if (name != null && name.equals(current)) {
            current = null;
        }
    }

    public static void stopActivity() {
    }

    public static synchronized void finishActivity(String name) {
        STARTS.keySet().removeIf(key -> key.endsWith(name));
    }

    public static void startTraceFragment(String name) {
        begin("fragment", name);
    }

    public static void endTraceFragment(String name) {
        end("fragment", name);
    }

    public static void startCreateFragment(String name) {
        begin("fragmentView", name);
    }

    public static void endCreateFragment(String name) {
        end("fragmentView", name);
    }
}
