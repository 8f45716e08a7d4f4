/*
 * Adapts a SearchAdLoader to the SearchAd interface in the same way NativeAdImpl adapts its
 * loader. requestAd sets a SearchAdListenerWrapper as the loader's callback. Loaded SearchAdItem
 * lists come back wrapped one-to-one as SearcheResponseWrapper objects, and failures arrive as
 * onAdError. Caller BindDataProxy objects are wrapped as SearchMapper for the items. getOrigin
 * returns the loader, and free releases it.
 */
package com.zendalia.ssp.sdk.inf;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.View;

import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.sdk.ad.SearchAdLoader;
import com.zendalia.ssp.sdk.listener.AdRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchAdImpl implements SearchAd {
    private SearchAdLoader delegate;

    /**
     * The slot id and session id both go to the loader's constructor. setSessionId later passes
     * its value to setSlotId instead.
     */
    @Keep
    public SearchAdImpl(Activity activity, String slotId, String sessionId) {
        this.delegate = new SearchAdLoader(activity, slotId, sessionId);
    }

    /**
     * Registers the callback only. Ads and errors reach the caller through
     * SearchAdListenerWrapper.
     */
    @Override
    public void requestAd(SearchAdListener listener) {
        this.delegate.setCallback(new SearchAdListenerWrapper(listener));
    }

    @Override
    public void free() {
        Logger.log("SearchAdImpl.free");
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

    @Override
    public Object getOrigin() {
        return this.delegate;
    }

    /**
     * Null-tolerant view over one SearchAdItem. With a null item, getters answer null, 0 or false
     * and every action is skipped. This is needed because onAdLoaded wraps null entries as well.
     */
    private static class SearcheResponseWrapper implements SearcheResponse {
        private SearchAdLoader.SearchAdItem response;

        private SearcheResponseWrapper(SearchAdLoader.SearchAdItem response) {
            this.response = response;
        }

        /**
         * Stores the view id through setTitleId. The three binding methods below map to setDescId,
         * setLabelId and setImageIds.
         */
        @Override
        public void bindingTitle(int xLayoutId) {
            if (this.response != null) {
                Logger.log("SearcheResponseWrapper.bindingTitle " + xLayoutId);
                this.response.setTitleId(xLayoutId);
            }
        }

        @Override
        public void bindingSub_title(int xLayoutId) {
            if (this.response != null) {
                Logger.log("SearcheResponseWrapper.bindingSub_title " + xLayoutId);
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
         * A call with no ids passes a zero-length array to setImageIds.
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
                string = this.response.getTitle();
            }
            return string;
        }

        @Override
        public String getSubTitle() {
            String string = null;
            if (this.response != null) {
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
         * Image views are bound through bindClickViews, with the proxy wrapped as a SearchMapper.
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
         * Records an impression by binding the view to the item.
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
         * Forwards the view, id and string unchanged to handleDownloadClickAt.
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
     * Raw BindDataProxy: map hands any Object to BindData with no compile-time check. Data of a
     * type other than the proxy's D fails with ClassCastException inside the proxy. Returns null
     * when no proxy was set.
     */
    private static class BindDataProxyWrapper implements SearchAdLoader.SearchMapper {
        private BindDataProxy proxy;

        private BindDataProxyWrapper(BindDataProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public Object map(Object data) {
            return this.proxy != null ? this.proxy.BindData(data) : null;
        }
    }

    static class SearchAdListenerWrapper implements AdRequestListener {
        private SearchAdListener listener;

        SearchAdListenerWrapper(SearchAdListener wrapped) {
            this.listener = wrapped;
        }

        /**
         * For example, a list of 2 items yields a list of 2 wrappers in the same order, and a null
         * list is passed through as null. With no listener, nothing is built or delivered.
         */
        @Override
        public void onAdLoaded(List<SearchAdLoader.SearchAdItem> response) {
            if (this.listener != null) {
                List<SearcheResponse> items = null;
                if (response != null) {
                    items = new ArrayList<>(response.size());
                    for (SearchAdLoader.SearchAdItem item : response) {
                        Logger.log("SearchAdListenerWrapper.onAdReach: transform " + (item != null ? item.getTitle() + "/" + item.getDesc() : ""));
                        items.add(new SearcheResponseWrapper(item));
                    }
                }
                this.listener.onAdReach(items);
            }
        }

        /**
         * Forwards the message and code unchanged. The failure is dropped without logging when no
         * listener is set.
         */
        @Override
        public void onAdFailed(String errorMsg, int code) {
            if (this.listener != null) {
                Logger.log("SearchAdListenerWrapper.onAdError " + errorMsg + ", " + code);
                this.listener.onAdError(errorMsg, code);
            }
        }
    }
}
