package cn.dradaria.neoshare.view;

/** Told that a view asks its host to close it (a drawer over the view, say). */
public interface CloseCallback {
    void onClose();
}
