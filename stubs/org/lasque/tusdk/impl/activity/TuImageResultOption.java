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
    private Class<?> componentClazz;
    private int rootViewLayoutId;

    protected abstract Class<?> getDefaultComponentClazz();

    protected abstract int getDefaultRootViewLayoutId();

    public boolean isSaveToTemp() {
        return saveToTemp;
    }

    public void setSaveToTemp(boolean saveToTemp) {
        this.saveToTemp = saveToTemp;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    public void setSaveToAlbum(boolean saveToAlbum) {
        this.saveToAlbum = saveToAlbum;
    }

    public boolean isAutoRemoveTemp() {
        return autoRemoveTemp;
    }

    public void setAutoRemoveTemp(boolean autoRemoveTemp) {
        this.autoRemoveTemp = autoRemoveTemp;
    }

    public void setComponentClazz(Class<?> componentClazz) {
        this.componentClazz = componentClazz;
    }

    public void setRootViewLayoutId(int rootViewLayoutId) {
        this.rootViewLayoutId = rootViewLayoutId;
    }

    /** A new page of the option's class, on the option's root layout. */
    protected TuFragment fragmentInstance() {
        TuFragment fragment = (TuFragment) ReflectUtils.classInstance(
                componentClazz != null ? componentClazz : getDefaultComponentClazz());
        fragment.setRootViewLayoutId(rootViewLayoutId != 0 ? rootViewLayoutId : getDefaultRootViewLayoutId());
        return fragment;
    }
}
