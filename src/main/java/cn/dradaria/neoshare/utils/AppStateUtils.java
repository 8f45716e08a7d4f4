package cn.dradaria.neoshare.utils;

import android.app.ActivityManager;
import android.content.Context;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.XApplication;

/** The state of the app's process as the screens see it. */
public final class AppStateUtils {

    private AppStateUtils() {
    }

    /**
     * True when the system restored the app's tasks into a new process after killing the old one:
     * the tasks hold more activities than this process has created.
     */
    public static boolean isRestoredAfterKill() {
        ActivityManager manager = (ActivityManager) XApplication.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        int inTasks = 0;
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            inTasks += task.getTaskInfo().numActivities;
        }
        return inTasks > ActivityStack.getInstance().getActivities().size();
    }
}
