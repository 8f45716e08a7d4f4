package org.lasque.tusdk.geev2.impl.components.sticker;

import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;

/** Stand-in for TuSDK geev2's page listing the downloaded stickers (none are, here). */
public class TuStickerChooseFragment extends TuFragment {
    /** Told of the chosen sticker. */
    public interface TuStickerChooseFragmentDelegate {
        void onTuStickerChooseFragmentSelected(TuStickerChooseFragment fragment, StickerData data);
    }

    private TuStickerChooseFragmentDelegate delegate;

    public void setDelegate(TuStickerChooseFragmentDelegate delegate) {
        this.delegate = delegate;
    }
}
