package com.welvilio.trail;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

/** The user's last actions before a crash, as the woven-in calls recorded them. */
public final class TrailManager {

    public static String getTrail(long trailId) {
        return CrashTrail.getInstance().toString();
    }
}
