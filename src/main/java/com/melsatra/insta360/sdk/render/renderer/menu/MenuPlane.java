/*
 * A plane that advances through focus and selection states each time update is called and falls
 * back to unfocused on blur, reporting each change to its listeners.
 */
package com.melsatra.insta360.sdk.render.renderer.menu;

import android.util.Log;

public class MenuPlane extends org.rajawali3d.primitives.Plane {

    enum STATE {
        UNFOUCS, ONFOUCS, SELECTED
    }

    private FocusListener focusListener;
    private SelectListener selectListener;
    private STATE state = STATE.UNFOUCS;
    /**
     * Timestamp in milliseconds of entering focus or of the latest selection event.
     */
    private double lastTime;

    public void clearListeners() {
        selectListener = null;
        focusListener = null;
    }

    /**
     * Timing advances only when update is called. For example: focused at 0 ms, nothing at 1999,
     * selected at 2000, reselected at 4000, and again every further 2000 ms.
     */
    public void update() {
        if (state == STATE.UNFOUCS) {
            this.state = STATE.ONFOUCS;
            lastTime = System.currentTimeMillis();
            if (focusListener != null) {
                Log.i("MenuPlane", "foucs");
                focusListener.onFocus(this);
            }
        } else if (state == STATE.ONFOUCS) {
            if (System.currentTimeMillis() - lastTime >= 2000) {
                this.state = STATE.SELECTED;
                lastTime = System.currentTimeMillis();
                if (selectListener != null) {
                    Log.i("MenuPlane", "onSelected");
                    selectListener.onSelected(this);
                }
            }
        } else if (state == STATE.SELECTED) {
            if (System.currentTimeMillis() - lastTime >= 2000) {
                lastTime = System.currentTimeMillis();
                if (selectListener != null) {
                    Log.i("MenuPlane", "onReselected");
                    selectListener.onReselected(this);
                }
            }
        }
    }

    /**
     * From focus it reports lost focus, and from selected it reports unselected. An unfocused
     * plane stays unchanged and reports nothing.
     */
    public void blur() {
        if (state == STATE.ONFOUCS) {
            this.state = STATE.UNFOUCS;
            if (focusListener != null) {
                Log.i("MenuPlane", "onLostFoucs");
                focusListener.onLostFocus(this);
            }
        } else if (state == STATE.SELECTED) {
            this.state = STATE.UNFOUCS;
            if (selectListener != null) {
                Log.i("MenuPlane", "onUnselected");
                selectListener.onUnselected(this);
            }
        }
    }
}
