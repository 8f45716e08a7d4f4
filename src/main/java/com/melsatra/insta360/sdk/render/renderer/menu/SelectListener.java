/*
 * Receives MenuPlane selection events: selection after 2000 ms of focus, a repeat every further
 * 2000 ms, and release on blur.
 */
package com.melsatra.insta360.sdk.render.renderer.menu;

public interface SelectListener {

    public void onSelected(MenuPlane object);

    public void onReselected(MenuPlane object);

    public void onUnselected(MenuPlane object);
}
