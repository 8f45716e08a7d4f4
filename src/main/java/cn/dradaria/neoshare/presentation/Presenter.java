package cn.dradaria.neoshare.presentation;

public interface Presenter<T extends PresenterView> {
    public void attachView(T view);
    public boolean isAttached();
}
