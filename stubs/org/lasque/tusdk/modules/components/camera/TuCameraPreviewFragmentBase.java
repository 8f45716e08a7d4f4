package org.lasque.tusdk.modules.components.camera;

import org.lasque.tusdk.core.view.TuSdkImageView;
import org.lasque.tusdk.impl.activity.TuResultFragment;

/** Stand-in for TuSDK's base of the page that shows a taken picture before it is used. */
public abstract class TuCameraPreviewFragmentBase extends TuResultFragment {
    public abstract TuSdkImageView getPreview();
}
