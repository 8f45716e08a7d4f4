/*
 * Declares two callbacks, onShow and onHide, that take no arguments and return nothing.
 */
package cn.dradaria.neoshare.contest;

public interface ContestVisibilityListener {

    public void onShow();

    public void onHide();

}
