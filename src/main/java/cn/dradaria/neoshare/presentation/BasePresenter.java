/*
 * Holds a presenter's view weakly, so the presenter does not keep that view alive.
 */
package cn.dradaria.neoshare.presentation;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class BasePresenter<T> {
    protected Reference<T> viewRef;

    public void setView(T view) {
        viewRef = new WeakReference<T>(view);
    }

    /**
     * Throws NullPointerException before setView or after clearView, so check isViewAttached
     * first.
     */
    protected T getView() {
        return viewRef.get();
    }

    public boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    public void clearView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }
}
