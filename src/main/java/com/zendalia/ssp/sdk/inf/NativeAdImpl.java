/*
 * Wraps a NativeAdLoader so callers only deal with the NativeAd, NativeResponse and
 * NativeAdListener types. requestAd installs a NativeAdListenerWrapper on the loader. When the
 * loader reports ads, each NativeAdItem is wrapped in a NativeResponseWrapper and the list is
 * handed to the caller; failures are forwarded as onAdError. Caller-supplied BindDataProxy objects
 * travel the other way, wrapped as NativeMapper instances that the items call into. getOrigin
 * exposes the loader itself, and free releases it.
 */
package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.sdk.ad.NativeAdLoader;
import com.zendalia.ssp.sdk.listener.AdDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeAdImpl implements NativeAd {
    private NativeAdLoader delegate;

    /**
     * Logs this instance and its class loader, then creates the one loader that every other method
     * forwards to.
     */
    @Keep
    public NativeAdImpl(Activity activity, String slotId) {
        Log.d("AdModule", "NativeAdImpl " + this + " @ " + getClass().getClassLoader());
        this.delegate = new NativeAdLoader(activity, slotId);
    }

    /**
     * Only installs the listener on the loader. Results and errors reach the caller through
     * NativeAdListenerWrapper.
     */
    @Override
    public void requestAd(NativeAdListener listener) {
        this.delegate.setFrameListener(new NativeAdListenerWrapper(listener));
    }

    @Override
    public Object getOrigin() {
        return this.delegate;
    }

    /**
     * Releases the loader. getOrigin keeps returning that same object afterwards.
     */
    @Override
    public void free() {
        Logger.log("NativeAdImpl.free");
        this.delegate.release();
    }

    @Override
    public void setSessionId(String sessionId) {
        this.delegate.setSlotId(sessionId);
    }

    @Override
    public void setExtend(Map<String, Object> extend) {
        this.delegate.setExtras(extend);
    }

    /**
     * Every method guards against a null item. A wrapper around null answers null, 0 or false and
     * ignores binding and click calls instead of throwing. This matters because onAdLoaded wraps
     * null list entries too.
     */
    private static class NativeResponseWrapper implements NativeResponse {
        private NativeAdLoader.NativeAdItem response;

        private NativeResponseWrapper(NativeAdLoader.NativeAdItem response) {
            this.response = response;
        }

        /**
         * Stores the given view id on the item through setTitleId. The next three methods do the
         * same for the description, label and image ids.
         */
        @Override
        public void bindingTitle(int xLayoutId) {
            if (this.response != null) {
                Logger.log("NativeResponseWrapper.bindingTitle " + xLayoutId);
                this.response.setTitleId(xLayoutId);
            }
        }

        @Override
        public void bindingSub_title(int xLayoutId) {
            if (this.response != null) {
                Logger.log("NativeResponseWrapper.bindingSub_title " + xLayoutId);
                this.response.setDescId(xLayoutId);
            }
        }

        @Override
        public void bindingSource(int xLayoutId) {
            if (this.response != null) {
                this.response.setLabelId(xLayoutId);
            }
        }

        /**
         * The varargs array is passed as it is, so a call with no ids gives the item a zero-length
         * array, not null.
         */
        @Override
        public void bindingImgUrl(int... xLayoutId) {
            if (this.response != null) {
                this.response.setImageIds(xLayoutId);
            }
        }

        @Override
        public String getTitle() {
            String string = null;
            if (this.response != null) {
                Logger.log("NativeResponseWrapper.getTitle");
                string = this.response.getTitle();
            }
            return string;
        }

        @Override
        public String getSubTitle() {
            String string = null;
            if (this.response != null) {
                Logger.log("NativeResponseWrapper.getSubTitle");
                string = this.response.getDesc();
            }
            return string;
        }

        @Override
        public String getSource() {
            String string = null;
            if (this.response != null) {
                string = this.response.getLabel();
            }
            return string;
        }

        @Override
        public int getType() {
            return this.response != null ? this.response.getAdType() : 0;
        }

        @Override
        public int getW() {
            return this.response != null ? this.response.getWidth() : 0;
        }

        @Override
        public int getH() {
            return this.response != null ? this.response.getHeight() : 0;
        }

        /**
         * Reports the item's link URL.
         */
        @Override
        public String getDownloadAppName() {
            String string = null;
            if (this.response != null) {
                string = this.response.getLinkUrl();
            }
            return string;
        }

        /**
         * The image proxy is registered through bindClickViews and the title proxy through
         * bindTitleMapper. Each is wrapped, so the item sees only NativeMapper.
         */
        @Override
        public void setImagsBindDataProxy(BindDataProxy<View[], String[]> bindDataProxy) {
            if (this.response != null) {
                this.response.bindClickViews(new BindDataProxyWrapper(bindDataProxy));
            }
        }

        @Override
        public void setTitlBindDataProxy(BindDataProxy<View, String> bindDataProxy) {
            if (this.response != null) {
                this.response.bindTitleMapper(new BindDataProxyWrapper(bindDataProxy));
            }
        }

        /**
         * An impression is recorded by binding the view to the item through bindView.
         */
        @Override
        public void recordImpression(View v) {
            if (this.response != null) {
                this.response.bindView(v);
            }
        }

        @Override
        public void handleClick(View v) {
            if (this.response != null) {
                this.response.handleClick(v);
            }
        }

        @Override
        public void downloadClick(View v) {
            if (this.response != null) {
                this.response.handleDownloadClick(v);
            }
        }

        /**
         * Forwards the view, id and string unchanged to the item's handleDownloadClickAt.
         */
        @Override
        public void closeClick(View view, int xLayoutId, String string) {
            if (this.response != null) {
                this.response.handleDownloadClickAt(view, xLayoutId, string);
            }
        }

        @Override
        public boolean isDownloadApp() {
            return this.response != null ? this.response.isDownloadAd() : false;
        }

        @Override
        public void loadImage(View imageView, String url) {
            if (this.response != null) {
                this.response.loadImage(imageView, url);
            }
        }
    }

    /**
     * Holds the proxy as a raw type, so map hands any Object to BindData with no compile-time
     * check. If the data is not of the proxy's declared D, the cast fails inside the proxy with
     * ClassCastException. A null proxy makes map return null.
     */
    private static class BindDataProxyWrapper implements NativeAdLoader.NativeMapper {
        private BindDataProxy proxy;

        private BindDataProxyWrapper(BindDataProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public Object map(Object data) {
            return this.proxy != null ? this.proxy.BindData(data) : null;
        }
    }

    static class NativeAdListenerWrapper implements AdDataListener {
        private NativeAdListener listener;

        NativeAdListenerWrapper(NativeAdListener wrapped) {
            this.listener = wrapped;
        }

        /**
         * A null list is passed on as null, not as an empty list. Every entry, null or not,
         * becomes one wrapper. For example, 3 items with one null give 3 responses, and the null
         * one reports null text and 0 sizes. Nothing is built or delivered when no listener was
         * given.
         */
        @Override
        public void onAdLoaded(List<NativeAdLoader.NativeAdItem> response) {
            if (this.listener != null) {
                List<NativeResponse> items = null;
                if (response != null) {
                    items = new ArrayList<>(response.size());
                    for (NativeAdLoader.NativeAdItem item : response) {
                        Logger.log("NativeAdListenerWrapper.onAdReach: transform " + (item != null ? item.getTitle() + "/" + item.getDesc() : ""));
                        items.add(new NativeResponseWrapper(item));
                    }
                }
                this.listener.onAdReach(items);
            }
        }

        /**
         * The message and code pass through unchanged. With a null listener the failure is dropped
         * without logging.
         */
        @Override
        public void onAdFailed(String errorMsg, int code) {
            if (this.listener != null) {
                Logger.log("NativeAdListenerWrapper.onAdError " + errorMsg + ", " + code);
                this.listener.onAdError(errorMsg, code);
            }
        }
    }
}
