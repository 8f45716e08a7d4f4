/*
 * Plain lifecycle flags for one ad slot, written by AbstractAd's callbacks, main-thread runnables
 * and its AdView.
 */
package com.zendalia.ssp.base.core.lockscreen;

/**
 * 该广告位对应的广告数据的状态数据
 */

public class AdState {
    public boolean isReady;
    public boolean isShow;
    /**
     * 当广告Detach时会设置为true, 一般移除广告View的地方也会设置为true
     */
    public boolean isDismissed;
    public boolean isEnabled = true;
    public boolean isVisible = true;
    boolean isAttached, canClose = true;
    public boolean isClickable = true;

}
