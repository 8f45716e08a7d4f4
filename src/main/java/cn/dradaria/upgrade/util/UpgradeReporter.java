/*
 * Posts upgrade events as JSON to the UpgradeUrls report address, passing appKey and secretKey to
 * HttpUtils.postJson. checkInstallEvent compares the installed versionCode with the one last saved
 * under "version_code". When the saved code is known and lower, reportInstallEvent sends an event
 * and saves the new code and name as the next baseline, but only after the post succeeds;
 * otherwise the current version is saved at once. report2 builds a similar payload with a
 * caller-supplied status and leaves the stored baseline untouched.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.Map;

import cn.dradaria.upgrade.config.UpgradeUrls;
import cn.dradaria.upgrade.http.HttpUtils;

public class UpgradeReporter {

    /**
     * The payload is built on the calling thread, and only the post goes into the Runnable handed
     * to ConversationContract. A missing unique key is sent as an empty string rather than null.
     */
    public static void report2(final Context context, final String appKey, final String secretKey,
                               final int fromVersionCode, final int newVersionCode, final int upgradeStatus) {
        String packageName = context.getPackageName();
        final Map<String, Object> params = new HashMap<>();
        String uniqueKey = InfoCollect.getMetaUniqueKey(context, packageName);
        if (uniqueKey == null) {
            Logger.warn("ReportUtils", "unique_key is null.");
            uniqueKey = "";
        }
        params.put("unique_key", uniqueKey);
        params.putAll(InfoCollect.getPhoneParameters(context));
        params.put("upgrade_type", 0);
        params.put("from_version_code", fromVersionCode);
        params.put("version_code", newVersionCode);
        params.put("from_version_name", InfoCollect.getVersionName(context));
        params.put("package_name", packageName);
        params.put("upgrade_status", upgradeStatus);
        // secretKey is printed as *** so its value never reaches the log.
        Logger.debug("ReportUtils", "report()" + "\nappKey:" + appKey + "\nsecretKey:***" +
                "\npreVersionCode:" + fromVersionCode + "\nnewVersionCode:" + newVersionCode + "\nstatus:" + upgradeStatus);
        ConversationContract.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpUtils.postJson(params, UpgradeUrls.getUpgradeReportUrl(), appKey, secretKey);
            }
        });
    }

    public static void checkInstallEvent(final Context context, final String appKey, final String secretKey) {
        // Reading preferences may touch disk, so disk reads are allowed only for the two reads
        // below. The previous thread policy is restored right after them, which keeps the relaxed
        // policy from leaking to the rest of the calling thread.
        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.allowThreadDiskReads();
        final int preVersionCode = PrefsUtils.getInt3(context, "version_code", -1);
        final String fromVersionName = PrefsUtils.getString3(context, "from_version_name", "");
        StrictMode.setThreadPolicy(old);
        final String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            final int newVersionCode = packageInfo.versionCode;
            Logger.info("ReportUtils", "preVersionCode:" + preVersionCode + ", newVersionCode:" + newVersionCode);
            // -1 means nothing has been saved yet, so no event is sent on a first run. Example:
            // saved 5 with 6 installed sends an event, while saved -1, or saved 6 with 6
            // installed, goes to the else branch.
            if (preVersionCode != -1 && newVersionCode > preVersionCode) {
                final String newVersionName = packageInfo.versionName;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeReporter.reportInstallEvent(context, appKey, secretKey, preVersionCode, newVersionCode, packageName,
                                fromVersionName, newVersionName);
                    }
                }).start();
            } else {
                Logger.debug("ReportUtils", "no install event to be report.");
                // Stores the current version as the baseline. This also overwrites a higher saved
                // code when the installed code is lower.
                PrefsUtils.putInt(context, "version_code", packageInfo.versionCode);
                PrefsUtils.putString(context, "from_version_name", packageInfo.versionName);
            }
        } catch (Exception e) {
            Logger.warn("ReportUtils", "catch an exception when check install event.");
            e.printStackTrace();
        }
    }

    private static void reportInstallEvent(final Context context, final String appKey, final String secretKey, final int preVersionCode,
                                           final int newVersionCode, String packageName, final String preVersionName, final String newVersionName) {
        final Map<String, Object> params = new HashMap<>();
        params.putAll(InfoCollect.getPhoneParameters(context));
        params.put("upgrade_type", 0);
        params.put("from_version_code", preVersionCode);
        params.put("version_code", newVersionCode);
        params.put("from_version_name", preVersionName);
        String uniqueKey = InfoCollect.getMetaUniqueKey(context, packageName);
        // A missing key is only logged; the event is still sent with the value as found.
        if (uniqueKey == null || (uniqueKey != null && uniqueKey.equals(""))) {
            Logger.error("ReportUtils", "unique_key in AndroidManifest.xml can't be null or empty, please setup.");
        }
        params.put("unique_key", uniqueKey);
        params.put("package_name", packageName);
        params.put("upgrade_status", 8);
        ConversationContract.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("ReportUtils", "report install event.");
                // The baseline is saved only when postJson returns true. A failed post leaves the
                // old code stored, so the next checkInstallEvent reports the same upgrade again.
                if (HttpUtils.postJson(params, UpgradeUrls.getUpgradeReportUrl(), appKey, secretKey)) {
                    PrefsUtils.putInt(context, "version_code", newVersionCode);
                    PrefsUtils.putString(context, "from_version_name", newVersionName);
                }
            }
        });
    }

}
