/*
 * Keeps one lazily created registry of live activities for the whole process, plus a weak
 * reference to the activity resumed last. The application's lifecycle callbacks add each activity
 * on creation, remove it on destruction and update the current one on resume. Callers use the
 * registry to close groups of screens by type, such as the login screens or the image selection
 * flow, or to close everything and end the process. The list holds strong references, so an
 * activity stays in it until removeActivity runs.
 */
package cn.dradaria.neoshare;

import android.app.Activity;
import android.os.Handler;

import cn.dradaria.neoshare.circle.view.BaseCreateCircleAndTopicActivity;
import cn.dradaria.neoshare.circle.view.SelectCircleTypeActivity;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.share.ImageMultiSelectionActivity;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.share.TuSdkMultiImageEditActivity;
import cn.dradaria.neoshare.umeng.ReYun;
import cn.dradaria.neoshare.utils.NeoLog;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ActivityStack {
    private static ActivityStack instance;
    /**
     * Insertion order is creation order, so the last element is the newest activity; addActivity
     * rejects duplicates.
     */
    private List<Activity> activities = new LinkedList<Activity>();
    /**
     * Weak, so the resumed activity can still be collected once it is gone; getCurrentActivity
     * then returns null.
     */
    private WeakReference<Activity> currentActivity;

    private ActivityStack() {
    }

    /**
     * The first call creates the instance and every later call returns that same one.
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * An activity already listed is ignored, so a repeated callback does not add a second entry.
     */
    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * Returns the live list itself, so later add and remove calls show through it.
     */
    public List<Activity> getActivities() {
        return activities;
    }

    public void exitApp() {
        // Reports a session end before any screen is closed.
        ReYun.INSTANCE.trackSessionEnd(XApplication.getContext(), "FragmentTabsActivity");
        // Copies every listed activity, logging each class name, then finishes the copies and
        // empties the list.
        List<Activity> activitiesTemp = new LinkedList<Activity>();
        for (Activity activity : activities) {
            NeoLog.error("ActivityManager", "exit =" + activity.getLocalClassName());
            activitiesTemp.add(activity);
        }
        finishActivities(activitiesTemp);
        activities.clear();
        // The kill waits 200 ms on a handler, giving the finish calls a short window before the
        // process ends. new Handler() binds to the calling thread's looper, so this must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 200);
    }

    /**
     * Same steps as exitApp, except the process is killed at once with no delay.
     */
    public void exitAppImmediately() {
        ReYun.INSTANCE.trackSessionEnd(XApplication.getContext(), "FragmentTabsActivity");
        List<Activity> activitiesTemp = new LinkedList<Activity>();
        for (Activity activity : activities) {
            NeoLog.error("ActivityManager", "exit =" + activity.getLocalClassName());
            activitiesTemp.add(activity);
        }
        finishActivities(activitiesTemp);
        activities.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Finishes every listed activity but leaves the list as is; each entry leaves when its
     * activity is destroyed and removeActivity runs.
     */
    public void finishAllActivities() {
        List<Activity> activitiesTemp = new LinkedList<Activity>();
        for (Activity activity : activities) {
            NeoLog.error("ActivityManager", "finishAllActivities=" + activity.getLocalClassName());
            activitiesTemp.add(activity);
        }
        finishActivities(activitiesTemp);
    }

    /**
     * Logs every listed activity but finishes only the two login screen types.
     */
    public void finishLoginActivities() {
        List<Activity> activitiesTemp = new LinkedList<Activity>();
        for (Activity activity : activities) {
            NeoLog.error(
                    "ActivityManager", "finishLoginActivity=" + activity.getLocalClassName());
            if (activity instanceof LoginActivity) {
                activitiesTemp.add(activity);
            } else if (activity instanceof NubiaLoginActivity) {
                activitiesTemp.add(activity);
            }
        }
        finishActivities(activitiesTemp);
    }

    public boolean containsActivity(Activity activity) {
        return activities.contains(activity);
    }

    private void finishActivities(List<Activity> activities) {
        for (Activity item : activities) {
            item.finish();
        }
    }

    /**
     * Looks at the second newest entry, the screen under the top one, and finishes it only if it
     * is a photo detail screen. With fewer than two entries nothing happens. Example: for [A,
     * PhotoViewDetailActivity, B], index 1 is checked and finished.
     */
    public void finishPreviousPhotoViewDetail() {
        Activity activity;
        if (activities.size() >= 2) {
            activity = activities.get(activities.size() - 2);
            if (activity instanceof PhotoViewDetailActivity) {
                activity.finish();
            }
        }
    }

    public void finishImageSelectionActivities() {
        // Null entries and activities already finishing are skipped, so a repeated call does not
        // finish an activity twice.
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing() && activity instanceof ImageSelectionActivity) {
                activity.finish();
            }
        }
    }

    public void finishImageMultiSelectionActivities() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()
                    && activity instanceof ImageMultiSelectionActivity) {
                activity.finish();
            }
        }
    }

    public void finishPhotoEditActivity() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing() && activity instanceof TuSdkMultiImageEditActivity) {
                activity.finish();
            }
        }
    }

    /** Closes the screens of creating a circle or a topic, once the new one is made. */
    public void finishCreateActivities() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()
                    && (activity instanceof BaseCreateCircleAndTopicActivity || activity instanceof SelectCircleTypeActivity)) {
                activity.finish();
            }
        }
    }
}
