/*
 * Persists per-app push registration data and a separate set of ticket and debug values in
 * SharedPreferences. Registration data is one serialized LocalRecoder string, stored under the
 * app's package name in a private prefs file. Every getter re-reads and re-parses that string
 * through getLocalRecoder. Every writer reads the current record, changes some fields and writes
 * the whole string back through saveLocalRecoder. Ticket time, ticket content and the debug flag
 * are individual keys in a second prefs file opened with MODE_MULTI_PROCESS, so other processes
 * reload it when they next open it.
 */
package cn.dradaria.neopush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.neopush.commons.PushLog;

public class PushStore {

    /**
     * Starts from the stored record when one parses, so fields not set here, such as the alias and
     * its set time, survive re-registration. A fresh LocalRecoder is used only when nothing is
     * stored or parsing yields null. The register time is stamped with current wall-clock
     * milliseconds.
     */
    public static void saveRegisterInfo(Context context, String appId,
                                        String regId, String appKey) {

        LocalRecoder localRecoder = getLocalRecoder(context);

        if (null == localRecoder) {
            localRecoder = new LocalRecoder();
        }

        localRecoder.setAppId(appId);
        localRecoder.setPackageName(context.getPackageName());
        localRecoder.setRegId(regId);
        localRecoder.setAppKey(appKey);
        localRecoder.setRegisterTime(System.currentTimeMillis());

        saveLocalRecoder(context, localRecoder);
    }

    public static LocalRecoder getLocalRecoder(Context context) {
        AppUtil.enterPrefsAccess();
        SharedPreferences sp = context.getSharedPreferences("nubiapush_extra",
                Context.MODE_PRIVATE);
        // An absent key yields the empty default, which is handled like a cleared record: the
        // method returns null.
        String localInfo = sp.getString(context.getPackageName(), "");
        AppUtil.exitPrefsAccess();
        LocalRecoder localRecoder = null;
        if (TextUtils.isEmpty(localInfo)) {
            PushLog.info("getLocalRecoder = null");
        } else {
            // parserFromSp can itself return null, so callers must handle null from either path.
            localRecoder = LocalRecoder.parserFromSp(localInfo);
            if (localRecoder != null) {
                PushLog.info("getLocalRecoder =" + localRecoder.toString());
            }
        }
        return localRecoder;
    }

    public static long getAliasSetTime(Context context) {
        LocalRecoder localRecoder = getLocalRecoder(context);
        if (localRecoder == null) {
            // -1 means no registration record is stored, kept apart from any real millisecond
            // timestamp.
            return -1;
        }
        return localRecoder.getAliasSetTime();
    }

    /**
     * Synchronized on the class, so concurrent saves build and apply their editors one at a time.
     * A null record writes the empty string, which getLocalRecoder reads back as null. apply()
     * writes to disk asynchronously, but the in-memory prefs change at once, so a following read
     * in this process sees it.
     */
    private static synchronized void saveLocalRecoder(Context context,
                                                      LocalRecoder localRecoder) {
        SharedPreferences.Editor sp = context.getSharedPreferences(
                "nubiapush_extra", Context.MODE_PRIVATE)
                .edit();
        String packageName = context.getPackageName();
        if (localRecoder == null) {
            sp.putString(packageName, "");
            PushLog.info("saveLocalRecoderInfo null");
        } else {
            String info = localRecoder.buildToSp();
            PushLog.info("saveLocalRecoderInfo =" + info);
            sp.putString(packageName, info);
        }
        sp.apply();
    }

    public static void saveAlias(Context context, String alias) {
        LocalRecoder localRecoder = getLocalRecoder(context);
        // With no stored registration record the alias is dropped silently, so saveRegisterInfo
        // must run first.
        if (localRecoder == null) {
            return;
        }
        localRecoder.setAliasSetTime(System.currentTimeMillis());
        localRecoder.setAlias(alias);
        saveLocalRecoder(context, localRecoder);
    }

    public static String getRegId(Context context) {
        LocalRecoder localRecoder = getLocalRecoder(context);
        if (localRecoder == null) {
            return null;
        }
        return localRecoder.getRegId();
    }

    public static String getAppId(Context context) {
        LocalRecoder localRecoder = getLocalRecoder(context);
        if (localRecoder == null) {
            return null;
        }
        return localRecoder.getAppId();
    }

    public static String getAppKey(Context context) {
        LocalRecoder localRecoder = getLocalRecoder(context);
        if (localRecoder == null) {
            return null;
        }
        return localRecoder.getAppKey();
    }
    
    public static void saveTicketTime(Context context, long ticket_time) {
        SharedPreferences.Editor sp= context.getSharedPreferences(
                "save_ticket_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS)
                .edit();
        sp.putLong("ticket_time", ticket_time);
        // commit() is synchronous, so the time is on disk when this method returns.
        sp.commit();
    }
    
    public static void saveTicketContent(Context context, String ticket_content) {
        SharedPreferences.Editor sp= context.getSharedPreferences(
                "save_ticket_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS)
                .edit();
        sp.putString("ticket_content", ticket_content);
        // The debug flag is written in the same commit as the content: "yes" for a test build,
        // "no" otherwise.
        if(BuildConfig.isTestBuild()){
            sp.putString("ifdebug", "yes");
            PushLog.infoTag("pushdev", "save ticket debug yes");
        }else{
            sp.putString("ifdebug", "no");
            PushLog.infoTag("pushdev", "save ticket debug no");
        }
        sp.commit();
    }
    
    /**
     * 保存debug flag
     * @return 是否设置成功
     */
    public static boolean saveDebugFlag(Context context) {
        AppUtil.enterPrefsAccess();
        SharedPreferences.Editor sp= context.getSharedPreferences(
                "save_ticket_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS)
                .edit();
        if(BuildConfig.isTestBuild()){
            sp.putString("ifdebug", "yes");
            PushLog.infoTag("pushdev", "save ticket debug yes");
        }else{
            sp.putString("ifdebug", "no");
            PushLog.infoTag("pushdev", "save ticket debug no");
        }
        // Returns commit()'s result, which is false when the disk write fails; exitPrefsAccess
        // runs only after the commit finishes.
        boolean result = sp.commit();
        AppUtil.exitPrefsAccess();
        return result;
    }
    
    /**
     * 获取debugflag
     * @return debugflag
     */
    public static String getDebugFlag(Context context) {
        AppUtil.enterPrefsAccess();
        SharedPreferences sp= context.getSharedPreferences(
                "save_ticket_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
        // Returns the empty string when no flag was ever saved, otherwise "yes" or "no".
        String debug = sp.getString("ifdebug", "");
        AppUtil.exitPrefsAccess();
        return debug;
    }
    
    public static void clearTicket(Context context) {
        SharedPreferences.Editor sp= context.getSharedPreferences(
                "save_ticket_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS)
                .edit();
        // Both keys are reset to the same defaults their getters use. After clearing,
        // getTicketContent returns "" and getTicketTime returns 0, just as if nothing had been
        // saved.
        sp.putString("ticket_content", "");
        sp.putLong("ticket_time", 0);
        sp.apply();
    }
    
    public static long getTicketTime(Context context) {
        SharedPreferences sp= context.getSharedPreferences(
                "save_ticket_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
        return sp.getLong("ticket_time", 0);
    }
    
    public static String getTicketContent(Context context) {
        AppUtil.enterPrefsAccess();
        SharedPreferences sp= context.getSharedPreferences(
                "save_ticket_info", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
        String ticket = sp.getString("ticket_content", "");
        AppUtil.exitPrefsAccess();
        return ticket;
    }
}
