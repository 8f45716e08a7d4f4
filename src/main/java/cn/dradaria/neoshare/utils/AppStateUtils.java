package cn.dradaria.neoshare.utils;

import android.app.ActivityManager;
import android.content.Context;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.XApplication;

/**
 * The state of the app's process.
 */
public class AppStateUtils {

    /**
     * Whether the system rebuilt the app's task after its process had been killed: the task then
     * holds more screens than this process has created.
     */
    public static boolean isRestoredAfterKill() {
        ActivityManager manager = (ActivityManager) XApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        int created = ActivityStack.getInstance().getActivities().size();
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            if (task.getTaskInfo().numActivities > created) {
                return true;
            }
        }
        return false;
    }
}
