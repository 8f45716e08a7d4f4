package com.zendalia.ssp.base.module;

import android.content.Context;

import com.zendalia.ssp.base.core.AdClickHandler;
import com.zendalia.ssp.base.core.frame.render.FrameListener;
import com.zendalia.ssp.base.dexupdate.DexSwitchRequest;
import com.zendalia.ssp.base.dexupdate.DexUpdateRequest;
import com.zendalia.ssp.sdk.inf.AdUpgradeListener;

import java.lang.ref.WeakReference;

/**
 * 广告核心模块管理: hands out the ad core (the built-in AdClickHandler) and runs the module
 * update check (dex config and switch requests).
 */
public class DexManager {
    private static DexManager instance;

    private AdUpgradeListener upgradeListener;

    private DexManager() {
    }

    public static synchronized DexManager getInstance(Context context) {
        if (instance == null) {
            instance = new DexManager();
        }
        return instance;
    }

    public void setUpgradeListener(AdUpgradeListener listener) {
        upgradeListener = listener;
    }

    /**
     * 创建广告核心.
     */
    public FrameListener loadCore(WeakReference<Context> contextRef) {
        return new AdClickHandler(contextRef);
    }

    /**
     * 检查模块更新.
     */
    public void startTask() {
        new DexSwitchRequest().execute();
        new DexUpdateRequest().execute();
    }
}
