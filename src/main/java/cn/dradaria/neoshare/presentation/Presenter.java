/*
 * Takes a PresenterView subtype through setPresenter and reports attachment through isAttached.
 */
package cn.dradaria.neoshare.presentation;

public interface Presenter<T extends PresenterView> {
    public void setPresenter(T view);
    public boolean isAttached();
}
