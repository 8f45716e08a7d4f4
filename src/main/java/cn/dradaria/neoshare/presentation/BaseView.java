package cn.dradaria.neoshare.presentation;

/**
 * The view side of a screen contract: its presenter is handed to it once the presenter is made.
 */
public interface BaseView<T> {
    void setPresenter(T presenter);
}
