package org.lasque.tusdk.impl.activity;

import org.lasque.tusdk.core.utils.ReflectUtils;

/**
 * Stand-in for TuSDK's page option base: which page class a component makes, with which root
 * layout, and whether its result is kept in a temporary file or saved to the album.
 */
public abstract class TuImageResultOption {
    private boolean saveToTemp;
    private boolean saveToAlbum;
    private boolean autoRemoveTemp;

    protected abstract Class<?> getDefaultComponentClazz();

    protected abstract int getDefaultRootViewLayoutId();

    public void setSaveToTemp(boolean saveToTemp) {
        this.saveToTemp = saveToTemp;
    }

    public void setSaveToAlbum(boolean saveToAlbum) {
        this.saveToAlbum = saveToAlbum;
    }

    public void setAutoRemoveTemp(boolean autoRemoveTemp) {
        this.autoRemoveTemp = autoRemoveTemp;
    }

    /** A new page of the option's class, on the option's root layout. */
    protected TuFragment fragmentInstance() {
        TuFragment fragment = (TuFragment) ReflectUtils.classInstance(getDefaultComponentClazz());
        fragment.setRootViewLayoutId(getDefaultRootViewLayoutId());
        return fragment;
    }
}
