/*
 * Receives focus changes from MenuPlane: onFocus on its first update, and onLostFocus when it is
 * blurred before being selected.
 */
package com.melsatra.insta360.sdk.render.renderer.menu;

public interface FocusListener {

    public void onFocus(MenuPlane object);

    public void onLostFocus(MenuPlane object);
}
