package com.welvilio.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.webview.WebViewCollector;
import com.welvilio.common.StorageUtils;
import com.welvilio.crash.CrashReporter;
import com.welvilio.dns.NetCollector;
import com.welvilio.lifecycle.AppState;
import com.welvilio.network.NetState;

/**
 * The running agent of an app: its context, the device's state, the upload gate, and its crash
 * reporter. The app's version of the previous start is kept so that a crash tells which version
 * the app was updated from.
 */
public final class AgentImpl implements Agent {
    private static String appVersion = "";
    private static String lastAppVersion = "";

    private final Context context;
    private final DeviceInfo deviceInfo;
    private final DataManager dataManager = new DataManager();
    private final CrashReporter crashReporter;
    private WebViewCollector webViewCollector;
    private NetCollector netCollector;

    public AgentImpl(Context context) {
        this.context = context.getApplicationContext();
        ContextHolder.setContext(this.context);
        try {
            appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "";
        }
        lastAppVersion = StorageUtils.getString(this.context, "AppVersion", "lastVersion");
        StorageUtils.putString(this.context, "AppVersion", "lastVersion", appVersion);
        deviceInfo = new DeviceInfo(this.context);
        crashReporter = new CrashReporter(this);
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getLastAppVersion() {
        return lastAppVersion;
    }

    public Context getContext() {
        return context;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public CrashReporter getCrashReporter() {
        return crashReporter;
    }

    /** Starts recording the WebView pages that the app shows (the JavaScript bridge's option). */
    public void startWebViewCollector() {
        webViewCollector = new WebViewCollector(this);
        webViewCollector.startCollecting();
    }

    public WebViewCollector getWebViewCollector() {
        return webViewCollector;
    }

    /** Starts following the app's DNS lookups and connections (the native hook's events). */
    public void startNetCollector() {
        if (context instanceof Application) {
            AppState.watch((Application) context);
        }
        netCollector = new NetCollector(this);
        AgentConfig.getInstance().setNetEnabled(true);
        netCollector.startCollecting();
    }

    public NetState getNetworkState() {
        return NetState.read(context);
    }

    /** The native hook did not start: the network is not collected. */
    public void onInitFailed() {
        AgentConfig.getInstance().setNetEnabled(false);
        AgentConfig.logger.error("BRAgent init failed: network collection is off");
    }

    /**
     * Stops watching for crashes, recording pages and the network; the next crash goes to the handler that was
     * there before.
     */
    public void shutdown() {
        crashReporter.stopCrashMonitoring();
        if (webViewCollector != null) {
            webViewCollector.stopCollecting();
        }
        AgentConfig.getInstance().setNetEnabled(false);
        if (netCollector != null) {
            netCollector.stopCollecting();
        }
    }

    /** The network and memory of the device when asked. */
    public static final class DeviceInfo {
        private final Context context;

        DeviceInfo(Context context) {
            this.context = context;
        }

        /** "wifi", "mobile" or "none". */
        public String getAccessMode() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }

        /** Free and total memory of the device, in kB. */
        public String getDeviceStateInfo() {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            if (am != null) {
                am.getMemoryInfo(memory);
            }
            return "availMem=" + memory.availMem / 1024 + "kB;totalMem=" + memory.totalMem / 1024 + "kB;lowMemory="
                    + memory.lowMemory;
        }
    }

    /** What the agent may send. With no collector to be had, nothing is uploaded; crashes are kept. */
    public static final class DataManager {
        private final UploadController uploadController = new UploadController();

        public UploadController getUploadController() {
            return uploadController;
        }

        public boolean isUploadEnabled() {
            return false;
        }
    }

    /** The upload gate's state: set again once a crash has been written. */
    public static final class UploadController {
        private volatile int state;

        public boolean isCrashCollectEnabled() {
            return true;
        }

        public void resume() {
            state = 0;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
