/*
 * Gives players a Context and receives prepared and error notifications.
 */
package com.melsatra.insta360.sdk.render.player;

import android.content.Context;

/**
 * 播放器对外状态回调
 */
public interface PlayerListener {

    Context getContext();

    void onPrepared();

    void onError(int what, int extra);
}
