package com.welvilio.agent.android.harvest.crash;

import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

/** The user's last actions (clicks, item clicks, page changes), kept for a crash report. */
public class CrashTrail {
    private static final int SIZE = 20;
    private static final CrashTrail INSTANCE = new CrashTrail();
    private final Deque<String> trail = new ArrayDeque<>();

    public static CrashTrail getInstance() {
        return INSTANCE;
    }

    private synchronized void add(String action) {
        if (trail.size() == SIZE) {
            trail.removeFirst();
        }
        trail.addLast(action);
    }

    private static String name(Object where) {
        return where instanceof Class ? ((Class<?>) where).getName() : String.valueOf(where == null ? null : where.getClass().getName());
    }

    @Override
    public synchronized String toString() {
        return trail.toString();
    }

    public void onClickEventEnter(View view, Object where) {
        add("click " + (view == null ? View.NO_ID : view.getId()) + " in " + name(where));
    }

    public void onItemClickEnter(View view, int position, Object where) {
        add("item " + position + " in " + name(where));
    }

    public void onPageSelectedEnter(int position, Object where) {
        add("page " + position + " in " + name(where));
    }
}
