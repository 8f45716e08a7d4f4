/*
 * Declares the public native-ad contract. A NativeAd requests ads into a NativeAdListener, and
 * each returned NativeResponse exposes ad fields, view-id binding, click handling and impression
 * recording. BindDataProxy lets callers map ad data of type D to a result of type T.
 */
package com.zendalia.ssp.sdk.inf;

import android.support.annotation.Keep;
import android.view.View;

import java.util.Map;

@Keep
public interface NativeAd {
    void free();

    Object getOrigin();

    void requestAd(NativeAdListener nativeAdListener);

    void setExtend(Map<String, Object> map);

    void setSessionId(String str);

    @Keep
    public interface BindDataProxy<T, D> {
        T BindData(D d);
    }

    @Keep
    public interface NativeResponse {
        /**
         * Interface fields are implicitly public static final ints.
         */
        int BIG_IMAG = 3;
        int IMAGS = 1;
        int SMALL_IMAG = 2;

        void bindingImgUrl(int... i);

        void bindingSource(int i);

        void bindingSub_title(int i);

        void bindingTitle(int i);

        void closeClick(View view, int i, String str);

        void downloadClick(View view);

        String getDownloadAppName();

        int getH();

        String getSource();

        String getSubTitle();

        String getTitle();

        int getType();

        int getW();

        void handleClick(View view);

        boolean isDownloadApp();

        void loadImage(View view, String url);

        void recordImpression(View view);

        void setImagsBindDataProxy(BindDataProxy<View[], String[]> bindDataProxy);

        void setTitlBindDataProxy(BindDataProxy<View, String> bindDataProxy);
    }
}
