/*
 * Declares the banner handle that callers hold; BannerAdImpl backs it with an SDK banner, and
 * getOrigin exposes that object so it can be unwrapped.
 */
package com.zendalia.ssp.sdk.inf;

import android.support.annotation.Keep;
import android.view.View;

import com.zendalia.ssp.base.core.frame.callback.ImageLoadCallback;
import com.zendalia.ssp.sdk.listener.AdEventListener;

@Keep
public interface BannerAd {
    void setHjAdListener(AdEventListener listener);

    void setAdShareClickListener(ImageLoadCallback helper);

    void setViewScale(Double scale);

    View getAdView();

    void recycleBannerView(View view);

    void setCloseBtnVisible(View view, boolean visible);

    Object getOrigin();
}
