package com.welvilio.trace;

import java.util.ArrayDeque;
import java.util.Deque;

/** What the app noted about where it was, for a native crash report: the last 20 entries. */
public final class TraceRecorder {
    private static final int SIZE = 20;
    private static final TraceRecorder INSTANCE = new TraceRecorder();
    private final Deque<String> traces = new ArrayDeque<>();

    public static TraceRecorder getInstance() {
        return INSTANCE;
    }

    public synchronized void addTrace(String trace) {
        if (traces.size() == SIZE) {
            traces.removeFirst();
        }
        traces.addLast(trace);
    }

    @Override
    public synchronized String toString() {
        return String.join("\n", traces);
    }
}
