/*
 * Keeps a lock-screen ad refreshed whenever the screen turns on or connectivity changes. start
 * stores the listener, slot id and netType, registers one receiver for both broadcasts, and builds
 * the ad object through the factory. Each broadcast posts message 0 to a private background
 * handler thread. That thread checks the network and asks the ad object to request an ad with the
 * stored listener, unless netType is 0. setNetType can change the type at any time and passes it
 * on to the ad object if one exists.
 */
package com.zendalia.ssp.base.core.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.NetworkUtils;
import com.zendalia.ssp.sdk.inf.AdInfFactory;
import com.zendalia.ssp.sdk.inf.LockScreenAd;
import com.zendalia.ssp.sdk.inf.LockScreenAdListener;

public class LockScreenManager {

    /**
     * Set to true by start and not cleared anywhere in this class; while true, start returns at
     * once.
     */
    public boolean started;
    private String slotId;
    private LockScreenAd lockScreenAd;
    private Handler handler;
    private Context context;
    private LockScreenAdListener adListener;
    private BroadcastReceiver screenReceiver;
    /**
     * Starts at 1; a value of 0 makes refreshAd skip the ad request.
     */
    private int netType = 1;

    public LockScreenManager(Context context) {
        this.context = context;
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any exception from handling is swallowed, so a failed refresh never escapes
                    // onReceive.
                    handleBroadcast(intent);
                } catch (Exception e) {
                }
            }
        };
        //在子线程中刷新广告
        HandlerThread ht = new HandlerThread("handler_thread_ssp_ad");
        // The thread must be started before getLooper is called, so the handler can bind to its
        // looper.
        ht.start();
        handler = new Handler(ht.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Every message, whatever its what value, triggers one refreshAd on the background
                // thread, off the main thread.
                refreshAd();
                return true;
            }
        });
    }

    /**
     * 重新开始
     */
    public void restart() {
        // Only restarts after a start has already stored a listener and a non-empty slot id, and
        // it reuses the last netType.
        if (adListener == null || TextUtils.isEmpty(slotId)) {
            return;
        }
        start(adListener, slotId, netType, true);
    }

    /**
     * 开始
     */
    public void start(LockScreenAdListener adListener, String slotId, int netType, boolean isReinit) {
        if (started) {
            Logger.i("Has already started!");
            return;
        }

        //[1]注册ConnectivityAction的广播接收器
        registerConnectivityReceiver();
        //[2]注册SCREEN_ON的广播接收器
        registerScreenOnReceiver();

        this.adListener = adListener;
        started = true;
        this.slotId = slotId;
        this.netType = netType;

        // One ad object is created per start for the given slot id, and it gets the context and
        // netType before any refresh can use it.
        AdInfFactory factory = AdInfFactory.getInstance();
        Logger.d("---this:" + this.getClass().getClassLoader());
        lockScreenAd = factory.createLockScreenAd(slotId);
        lockScreenAd.setContext(context);
        lockScreenAd.setNetType(netType);
        Logger.d("---start succ");
    }

    public void setNetType(int netType) {
        Logger.i("mLockAdManager  setmNetType  netType:" + netType);
        this.netType = netType;
        if (lockScreenAd != null) {
            lockScreenAd.setNetType(netType);
        }
    }

    private void handleBroadcast(Intent intent) {
        Logger.d("---doReceive:" + intent);
        String action = intent.getAction();
        Logger.d("---doReceive action:" + action);
        // A screen-on broadcast and a connectivity broadcast lead to the same refresh.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            scheduleRefresh();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            //网络连接通知，立即检査网络情祝
            scheduleRefresh();
        }
    }

    /**
     * 检査状态
     */
    private void refreshAd() {
        // 是否有网络
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // With no network the refresh is dropped; the next broadcast tries again.
            Logger.d("---checkRefresh no network");
            return;
        }
        if (lockScreenAd != null) {
            // Context and netType are pushed again on every refresh, so a setNetType call made
            // since start takes effect here.
            lockScreenAd.setContext(context);
            lockScreenAd.setNetType(netType);
            Logger.d("mRequestNetType:" + netType);
            if (netType != 0) {
                lockScreenAd.requestAd(adListener);
            }
        }
    }

    /**
     * 调度
     */
    private void scheduleRefresh() {
        // Dropping any pending message 0 before sending collapses a burst of broadcasts into one
        // queued refresh; for example, screen-on followed quickly by a connectivity change gives
        // one request if the first has not run yet.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    /**
     * 注册屏幕点亮广播
     */
    private void registerScreenOnReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The same receiver object serves both filters, which is why handleBroadcast tells them
        // apart by action.
        context.registerReceiver(screenReceiver, filter);
    }

    /**
     * 注册网络状态改变广播
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(screenReceiver, filter);
    }
}
