package org.lasque.tusdk.geev2.impl.components.sticker;

import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;

/** Stand-in for TuSDK geev2's online sticker store page (TuSDK's servers are not reachable here). */
public class TuStickerOnlineFragment extends TuFragment {
    /** Told of the chosen sticker. */
    public interface TuStickerOnlineFragmentDelegate {
        void onTuStickerOnlineFragmentSelected(TuStickerOnlineFragment fragment, StickerData data);
    }

    private TuStickerOnlineFragmentDelegate delegate;

    public void setDelegate(TuStickerOnlineFragmentDelegate delegate) {
        this.delegate = delegate;
    }
}
