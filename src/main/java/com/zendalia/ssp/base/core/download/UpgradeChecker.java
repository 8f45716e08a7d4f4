package com.zendalia.ssp.base.core.download;

import android.content.Context;

import com.zendalia.ssp.base.module.DexManager;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.lang.ref.WeakReference;

/**
 * 本地升级检查: starts the module update when the server turned the dex update switch on.
 */
public class UpgradeChecker {

    public static void check(WeakReference<Context> contextRef) {
        Context context = contextRef.get();
        if (context != null && SdkUtils.getAdInfoPrefs().getBoolean("dex_update_switch", false)) {
            DexManager.getInstance(context).startTask();
        }
    }
}
