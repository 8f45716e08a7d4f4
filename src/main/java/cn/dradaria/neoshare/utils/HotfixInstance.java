/*
 * Sets up the Sophix hot-patch manager once the permission-alert preference has been cleared, and
 * reacts to the load status it reports. Status code 9 stores the patch version in the private
 * "hotfix" preferences under ApiConfig.accessToken. Status code 12 asks the user to restart and
 * then kills the process. getLocalPatchVersion and canLoadPatch read that same stored number, so
 * they see only versions written by cacheDownloadedPatchVersion.
 */
package cn.dradaria.neoshare.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

public enum HotfixInstance {
    INSTANCE;

    private static final String PRE_FILE = "hotfix";

    /**
     * Set as soon as initHotFix returns, even when the package lookup failed and Sophix was never
     * initialised.
     */
    private boolean bInit = false;

    public boolean isInited() {
        return bInit;
    }

    public void init(final Application application) {
        // The preference defaults to true, so when nothing is stored the hot-fix setup is skipped
        // until the value is set to false.
        boolean canInit = !SecurePrefs.getBooleanIn(application, "cn.dradaria.neoshare", "show_permission_alert", true);
        if (canInit) {
            initHotFix(application);
            bInit = true;
        }
    }

    private void initHotFix(final Application application) {
        try {
            // The installed versionName is passed to Sophix as the app version. If the package
            // lookup throws, the error is logged and nothing is initialised.
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            if (info != null) {
                NeoLog.info("HotFix", "HotFix versionName:" + info.versionName);
                String appVersion = info.versionName;
                // The chained setters configure the manager before initialize() runs. The listener
                // registered here passes every load result to handlePatchCode.
                SophixManager.getInstance().setContext(application)
                        .setAppVersion(appVersion)
                        .setAesKey("YOUR_16_CHAR_KEY")
                        .setEnableDebug(false)
                        .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                            @Override
                            public void onLoad(int mode, int code, String info, int handlePatchVersion) {
                                NeoLog.info("HotFix", "HotFix code:" + code + ";info:" + info + ";handlePatchVersion:" + handlePatchVersion);
                                handlePatchCode(application, code, handlePatchVersion);
                            }
                        }).initialize();
            }
        } catch (PackageManager.NameNotFoundException e) {
            NeoLog.info("HotFix", "initHotFix exception:" + e);
        }
    }

    /**
     * Only codes 9 and 12 lead to any action; code 1 and all other codes are ignored.
     */
    private void handlePatchCode(Application application, int code, int handlePatchVersion) {
        switch (code) {
            case 1:
                break;
            case 9:
                // The key is the current access token rather than a user id, so the stored version
                // is tied to whichever token was set when the patch loaded.
                cacheDownloadedPatchVersion(application, ApiConfig.accessToken, handlePatchVersion);
                break;
            case 12:
                Activity activity = ActivityStack.getInstance().getCurrentActivity();
                showSophixNoticeDialog(activity);
                break;
            default:
                break;
        }
    }

    private void showSophixNoticeDialog(final Activity activity) {
        // Without a live activity there is no window for a dialog, so the notice falls back to a
        // toast and the process is killed at once.
        if (activity == null || activity.isFinishing()) {
            ToastUtil.showToast(R.string.sophix_notice);
            SophixManager.getInstance().killProcessSafely();
        } else {
            final Resources resources = activity.getResources();
            final View view = LayoutInflater.from(activity).inflate(R.layout.certification_text, null);
            TextView textView = (TextView) view.findViewById(R.id.certification);
            textView.setText(R.string.sophix_notice);
            // The dialog is built inside runOnUiThread, so the load callback can arrive on any
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = DialogUtils.newViewSingleButtonDialog(activity,
                            view, resources.getString(R.string.restart), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CrashTrail.getInstance().onClickEventEnter(v, HotfixInstance.class);
                                    SophixManager.getInstance().killProcessSafely();
                                }
                            });
                    // Neither the back key nor a tap outside dismisses the dialog, so the restart
                    // button is the only way out.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                }
            });
        }
    }

    /**
     * Returns 0 when nothing is stored for userId.
     */
    public int getLocalPatchVersion(Context context, String userId) {
        SharedPreferences sp = context.getSharedPreferences(PRE_FILE, Context.MODE_PRIVATE);
        return sp.getInt(userId, 0);
    }

    /**
     * True only when the stored version is strictly lower. Stored 3 with patch 4 gives true;
     * stored 4 with patch 4 gives false. With nothing stored the value is 0, so any positive patch
     * version passes.
     */
    public boolean canLoadPatch(Context context, String userId, int patchVersion) {
        int localPatchVersion = getLocalPatchVersion(context, userId);
        NeoLog.info("Hotfix", "canLoadPatch localPatchVersion:" + localPatchVersion);
        return localPatchVersion < patchVersion;
    }

    public void cacheDownloadedPatchVersion(Context context, String userId,
                                              int downloadedPatchVersion) {
        SharedPreferences sp = context.getSharedPreferences(PRE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(userId, downloadedPatchVersion);
        // apply() writes to disk in the background, but reads made right after it already see the
        // new value in memory.
        edit.apply();
    }
}
