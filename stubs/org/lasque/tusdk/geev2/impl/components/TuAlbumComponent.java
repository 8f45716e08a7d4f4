package org.lasque.tusdk.geev2.impl.components;

import android.app.Activity;

import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * Stand-in for TuSDK geev2's single-photo album component. The SDK's album screens are not in the
 * tree and are not rebuilt: showing it reports to the delegate that no album is available.
 */
public class TuAlbumComponent extends TuSdkComponent {
    public TuAlbumComponent(Activity activity) {
        super(activity);
    }

    public static TuAlbumComponent component(Activity activity, TuSdkComponentDelegate delegate) {
        TuAlbumComponent component = new TuAlbumComponent(activity);
        component.setDelegate(delegate);
        return component;
    }

    @Override
    protected void initComponent() {
    }

    @Override
    public TuSdkComponent showComponent() {
        notifyResult(null, new Error("TuSDK album is not available"), null);
        return this;
    }
}
