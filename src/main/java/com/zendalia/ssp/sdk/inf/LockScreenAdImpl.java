/*
 * Adapts a LockScreenAd2 loader to the LockScreenAd interface, passing each call straight to the
 * single delegate created in the constructor. requestAd registers a LockScreenAdListenerWrapper
 * with the delegate, and the delegate later calls its onImageLoaded. That callback and getAd both
 * turn a LockScreenAdInfo into a LockScreenResponseWrapper, so callers only ever see
 * LockScreenAd.LockScreenResponse. The delegate is the only state, and it is never replaced after
 * construction.
 */
package com.zendalia.ssp.sdk.inf;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.sdk.ad.LockScreenAd2;
import com.zendalia.ssp.sdk.listener.LockScreenListener;

import java.util.Map;

public class LockScreenAdImpl implements LockScreenAd {
    private LockScreenAd2 delegate;

    /**
     * The delegate is built with a null first argument; setContext is the only method here that
     * hands it a Context afterwards. The log line records which class loader loaded this class.
     */
    @Keep
    public LockScreenAdImpl(String slotId) {
        Log.i("AdModule", "NativeAdImpl " + this + " @ " + getClass().getClassLoader());
        this.delegate = new LockScreenAd2(null, slotId);
    }

    /**
     * Does not return an ad. The wrapped listener receives it through onImageLoaded when the
     * delegate calls back.
     */
    @Override
    public void requestAd(LockScreenAdListener listener) {
        this.delegate.init(new LockScreenAdListenerWrapper(listener));
    }

    @Override
    public void free() {
    }

    /**
     * Always returns null for this ad type, so code that unwraps getOrigin must handle null here.
     */
    @Override
    public Object getOrigin() {
        return null;
    }

    @Override
    public void handleClick(View view) {
        this.delegate.handleClick(view);
    }

    @Override
    public void subClick(View view) {
        this.delegate.onViewClick(view);
    }

    @Override
    public void adShow() {
        this.delegate.showLockAd();
    }

    /**
     * Builds a new wrapper on each call. A null ad yields null rather than a wrapper around null,
     * because the wrapper's accessors do no null checks.
     */
    @Override
    public LockScreenAd.LockScreenResponse getAd() {
        LockScreenAd2.LockScreenAdInfo adInfo = this.delegate.getAd();
        return adInfo != null ? new LockScreenResponseWrapper(adInfo) : null;
    }

    @Override
    public void setNetType(int netType) {
        Logger.logInfo("setNetType:" + netType);
        this.delegate.setNetType(netType);
    }

    @Override
    public void setContext(Context ctx) {
        this.delegate.setContext(ctx);
    }

    @Override
    public void setSessionId(String sessionId) {
        // The session id is handed to the delegate's setSlotId.
        this.delegate.setSlotId(sessionId);
    }

    @Override
    public void setExtend(Map<String, Object> extend) {
        this.delegate.setExtras(extend);
    }

    /**
     * Read-only view over one LockScreenAdInfo. No accessor checks adData for null, so it must be
     * built with a non-null ad. getType also dereferences the nested getAd() result.
     */
    private static class LockScreenResponseWrapper implements LockScreenAd.LockScreenResponse {
        private LockScreenAd2.LockScreenAdInfo adData;

        private LockScreenResponseWrapper(LockScreenAd2.LockScreenAdInfo response) {
            this.adData = response;
        }

        /**
         * The title is the info's material id, and getSubTitle below reports its material URL.
         */
        @Override
        public String getTitle() {
            return this.adData.getMaterialId();
        }

        @Override
        public String getSubTitle() {
            return this.adData.getMaterialUrl();
        }

        @Override
        public String getSource() {
            return this.adData.getAdLabel();
        }

        @Override
        public String getRequestId() {
            return this.adData.getRequestId();
        }

        @Override
        public String getImgUrl() {
            return this.adData.getImageUrl();
        }

        @Override
        public String getImgPath() {
            return this.adData.getLocalPath();
        }

        @Override
        public int getType() {
            return this.adData.getAd().adType;
        }

        @Override
        public int getW() {
            return this.adData.getWidth();
        }

        @Override
        public int getH() {
            return this.adData.getHeight();
        }

        @Override
        public int getInteractionType() {
            return this.adData.getActionType();
        }

        @Override
        public String getClickUrl() {
            return this.adData.getClickUrl();
        }
    }

    /**
     * Adapts the listener passed to requestAd to the delegate's LockScreenListener callback. A
     * null caller listener is allowed, and results are then dropped.
     */
    static class LockScreenAdListenerWrapper implements LockScreenListener {
        private LockScreenAdListener listener;

        LockScreenAdListenerWrapper(LockScreenAdListener wrapped) {
            this.listener = wrapped;
        }

        /**
         * The wrapper is built before the null-listener check and without checking response. A
         * null response therefore reaches the caller as a wrapper whose accessors throw
         * NullPointerException.
         */
        @Override
        public void onImageLoaded(LockScreenAd2.LockScreenAdInfo response, Bitmap bitmap, boolean isvideo) {
            LockScreenResponseWrapper item = new LockScreenResponseWrapper(response);
            if (this.listener != null) {
                this.listener.onAdLoaded(item, bitmap, isvideo);
            }
        }
    }
}
