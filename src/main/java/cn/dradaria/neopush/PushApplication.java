/*
 * Splits application setup by process. In the package's main process it stores the context
 * statically, installs a crash handler, and reports app-start and device-info events. The crash
 * handler stops NeoPushService, saves a crash log when enabled and kills the process. In any other
 * process of the app it only installs a handler that kills the process on an uncaught exception,
 * and test builds skip even that. fetchConfiguration throttles a startup report to the server with
 * a timestamp kept in shared preferences, and passes a non-empty reply to
 * PassthroughHandler.handleGetNewConfiguration. It does nothing while appContext is null, so
 * onCreate must first have run in the main process.
 */
package cn.dradaria.neopush;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec.PushConfig;
import cn.dradaria.neopush.protocol.http.HttpClient;
import cn.dradaria.neopush.protocol.http.ResultCallback;
import cn.dradaria.neopush.service.NeoPushService;
import cn.dradaria.neopush.strategy.WakeupConfiguration;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Application of NeoPush
 */
public class PushApplication extends Application {

    /**
     * Global Application Context
     */
    private static Context appContext;

    /**
     * Assigned only in the main process.
     */
    private static Resources resources;

    /**
     * Passed to AppUtil.saveCrashInfo each time a crash log is saved.
     */
    Properties crashProperties = new Properties();
    private static boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are assigned only on this branch, so in a secondary process
        // getAppContext returns null and fetchConfiguration does nothing.
        if (!isSecondaryProcess()) {
            appContext = this;
            resources = getResources();
            installCrashHandler();
            reportAppStart(appContext);
            // The device-info report runs off the main thread, and the reported mark is written
            // only after reportDeviceInfo returns.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (AppUtil.needReportDeviceInfo(appContext)) {
                        reportDeviceInfo(appContext);
                        AppUtil.markDeviceInfoReported(appContext);
                    }
                }
            }).start();

            PushLog.infoTag("wren", "application onCreate");
        } else {
            // for test
            if (BuildConfig.isTestBuild()) {

            } else {
                // The secondary process gets no service stop and no crash log; it logs and exits
                // with code 10.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        PushLog.errorTag("kestrel", "traffic control crash");
                        Process.killProcess(Process.myPid());
                        System.exit(10);
                    }
                });
            }
        }
    }

    /**
     * Finds this pid in the running-process list and compares its name with the package name,
     * which is the main process name, so a process named "<package>:push" returns true. If the pid
     * isn't listed, the list is null or empty, or any exception occurs, the result is false and
     * the process is treated as the main one.
     */
    public boolean isSecondaryProcess() {

        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            String mainProcessName = getPackageName();
            List<RunningAppProcessInfo> processList = mActivityManager.getRunningAppProcesses();
            if (processList != null && processList.size() > 0) {
                for (RunningAppProcessInfo appProcess : processList) {
                    if (appProcess.pid == pid) {
                        if (!mainProcessName.equals(appProcess.processName)) {
                            return true;
                        }
                        // The pid matched and the name equals the package name, so scanning stops
                        // and the result is false.
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    /**
     * Test builds keep the platform's default uncaught-exception handling.
     */
    private void installCrashHandler() {
        if (!BuildConfig.isTestBuild()) {

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    PushLog.info("setUncaughtExceptionHandler ");
                    try {
                        Intent service = new Intent(PushApplication.this, NeoPushService.class);
                        stopService(service);
                        if (AppUtil.isUploadCrashLog(appContext)) {
                            final String crashInfo = AppUtil.getCrashInfo(ex);
                            // The crash text is built on the crashing thread but written on a new
                            // thread, and the two-second sleep below is what gives that thread
                            // time to finish before the process is killed.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        AppUtil.saveCrashInfo(getApplicationContext(), crashInfo,
                                            crashProperties);
                                        // Keeps only the last five entries in the order the array
                                        // returns them; with 8 files, indexes 0 to 2 are deleted
                                        // and 3 to 7 stay.
                                        String[] filesArray = AppUtil.getCrashLogFiles(appContext);
                                        if (filesArray != null && filesArray.length > 5) {
                                            for (int index = 0; index < filesArray.length - 5; ++index) {
                                                String deleteFiles = filesArray[index];
                                                PushLog.infoTag("kestrel", "delete crash log "
                                                    + deleteFiles);
                                                new File(getFilesDir(), deleteFiles).delete();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        if (ex != null) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }.start();
                        }
                        // Runs whether or not a crash log is being saved, and the kill below
                        // follows even if the sleep or service stop throws.
                        Thread.sleep(2 * 1000);
                    } catch (Exception e) {
                        PushLog.info("setUncaughtExceptionHandler =" + e.getMessage());
                        e.printStackTrace();
                    }
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            });
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Does nothing until the main process has run onCreate and set appContext.
     */
    public static void fetchConfiguration() {

        if (appContext != null) {
            final SharedPreferences prefs =
                appContext.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
            long lastConfigurationTime = prefs.getLong("last_configuration_get_time", 0);
            PushLog.infoTag("wrenwren", "getNewConfiguration" + " lastConfigurationTime="
                + lastConfigurationTime);
            // Simplifies to: at least 7 days have passed since the last fetch, or the config isn't
            // loaded and at least 1 day has passed. With no stored time (0) the elapsed time is
            // huge, so the fetch runs; with 2 days elapsed it runs only when PushConfig isn't
            // loaded.
            if (!(!(System.currentTimeMillis() - lastConfigurationTime >= (7 * (24 * 60 * 60 * 1000))) && !(!PushConfig
                .getInstance().isLoaded() && System.currentTimeMillis()
                - lastConfigurationTime >= (24 * 60 * 60 * 1000)))) {
                WakeupConfiguration config = WakeupConfiguration.getInstance();
                PushLog.infoTag("wrenwren", "getNewConfiguration");
                String relateId = "";
                // The related id is the device id unless unique ids are enabled, in which case the
                // unique id is sent.
                if (!AppUtil.isUniqueIdEnabled(appContext)) {
                    relateId = AppUtil.getDeviceId(appContext);
                } else {
                    relateId = AppUtil.getUniqueId(appContext);
                }
                String brand = AppUtil.getBrand();
                String model = AppUtil.getModel();
                String imei = AppUtil.getImei(appContext);
                String miui_version = AppUtil.getUiVersion();
                String app_version = "";
                try {
                    // app_version stays empty unless reporting it is enabled, and a failed package
                    // lookup also leaves it empty.
                    if (AppUtil.shouldReportAppVersion(appContext)) {
                        app_version =
                            appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),
                                0).versionName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String system_version = AppUtil.getSoftwareVersion();
                PushLog.infoTag("kestrel", "系统版本号 " + system_version);
                HttpClient.reportStartup("1", config.getVersion(), relateId, brand, model, imei,
                    miui_version, system_version, app_version, new ResultCallback() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(String result) {

                            PushLog.infoTag("wrenwren", "getNewConfiguration=" + result);
                            // An empty result skips parsing but still falls through to update the
                            // timestamp.
                            if (!TextUtils.isEmpty(result)) {
                                PassthroughHandler.handleGetNewConfiguration(result, appContext);
                            }
                            // The timestamp is written only on success, so after onError the old
                            // time remains and the next call tries again; commit writes
                            // synchronously, so it runs on its own thread.
                            new Thread() {
                                public void run() {
                                    super.run();

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("last_configuration_get_time",
                                        System.currentTimeMillis());
                                    editor.commit();
                                };
                            }.start();
                        }

                        @Override
                        public void onError(int errorCode) {
                            PushLog.infoTag("wrenwren", "onError=" + errorCode);
                        }

                    });

            }
        }

    }

    /**
     * Uses AppUtil.getRelateId as relate_id, whereas reportDeviceInfo sends the device id under
     * the same key.
     */
    private void reportAppStart(Context context) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putString("relate_id", AppUtil.getRelateId(context));
            bundle.putString("app_package", context.getPackageName());
            bundle.putInt("app_version", 162);
            AppUtil.reportEvent(context, "push_app_start", "count", "1", bundle);
        }
    }

    /**
     * Called only from the background thread in onCreate and only when AppUtil reports that device
     * info is needed.
     */
    private void reportDeviceInfo(Context context) {
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putString("relate_id", AppUtil.getDeviceId(context));
            bundle.putString("device_info_device_brand", AppUtil.getBrand());
            bundle.putString("device_info_imei", AppUtil.getImei(getApplicationContext()));
            bundle.putString("device_info_model", AppUtil.getModel());
            bundle.putString("device_info_os_version", AppUtil.getOsVersion());
            bundle.putString("device_info_software", AppUtil.getSoftwareVersion());
            bundle.putString("device_info_ui_version", AppUtil.getUiVersion());
            AppUtil.reportEvent(context, "push_device_info", "count", "1", bundle);
        }
    }

}
