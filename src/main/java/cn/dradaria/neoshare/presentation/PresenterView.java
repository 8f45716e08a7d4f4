/*
 * Declares two no-argument hooks, onUpdate and onReset, for a view.
 */
package cn.dradaria.neoshare.presentation;

public interface PresenterView {
    public void onUpdate();
    public void onReset();
}
