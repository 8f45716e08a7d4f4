/*
 * Declares a lock-screen ad handle. Its nested LockScreenResponse exposes the creative's size,
 * type, text, image and click data along with a request id, and getOrigin returns the underlying
 * object.
 */
package com.zendalia.ssp.sdk.inf;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.View;

import java.util.Map;

@Keep
public interface LockScreenAd {
    LockScreenResponse getAd();

    void requestAd(LockScreenAdListener listener);

    void setContext(Context mContext);

    void setExtend(Map<String, Object> params);

    void setSessionId(String sessionId);

    Object getOrigin();

    /**
     * Read-only view of one ad, with getters only and no setters.
     */
    @Keep
    interface LockScreenResponse {
        int getH();

        int getW();

        int getType();

        String getClickUrl();

        String getSource();

        String getSubTitle();

        String getImgPath();

        String getImgUrl();

        String getTitle();

        int getInteractionType();

        String getRequestId();
    }

    void handleClick(View view);

    //设置网络状态
    void setNetType(int type);

    void subClick(View view);

    void adShow();

    void free();
}
