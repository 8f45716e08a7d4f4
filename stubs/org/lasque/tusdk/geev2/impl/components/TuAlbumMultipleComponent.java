package org.lasque.tusdk.geev2.impl.components;

import android.app.Activity;

import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * Stand-in for TuSDK geev2's multi-photo album component. The SDK's album screens are not in the
 * tree and are not rebuilt: showing it reports to the delegate that no album is available.
 */
public class TuAlbumMultipleComponent extends TuSdkComponent {
    private TuAlbumMultipleComponentOption componentOption;

    public TuAlbumMultipleComponent(Activity activity) {
        super(activity);
    }

    public static TuAlbumMultipleComponent component(Activity activity, TuSdkComponentDelegate delegate) {
        TuAlbumMultipleComponent component = new TuAlbumMultipleComponent(activity);
        component.setDelegate(delegate);
        return component;
    }

    @Override
    protected void initComponent() {
    }

    public TuAlbumMultipleComponentOption componentOption() {
        if (componentOption == null) componentOption = new TuAlbumMultipleComponentOption();
        return componentOption;
    }

    public void setComponentOption(TuAlbumMultipleComponentOption componentOption) {
        this.componentOption = componentOption;
    }

    @Override
    public TuSdkComponent showComponent() {
        notifyResult(null, new Error("TuSDK album is not available"), null);
        return this;
    }
}
