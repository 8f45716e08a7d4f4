package org.lasque.tusdk.modules.components.sticker;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.view.widget.TuMaskRegionView;
import org.lasque.tusdk.impl.activity.TuResultFragment;
import org.lasque.tusdk.impl.components.widget.sticker.StickerView;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;

/**
 * Stand-in for TuSDK's sticker page base: stickers are placed on the page's sticker layer; done
 * hands on the page's image (no engine draws the stickers into it), back closes the page.
 */
public abstract class TuEditStickerFragmentBase extends TuResultFragment {
    public abstract StickerView getStickerView();

    public abstract TuMaskRegionView getCutRegionView();

    public void appendStickerItem(StickerData data) {
        if (data != null && getStickerView() != null) getStickerView().appendSticker(data);
    }

    protected void handleBackButton() {
        dismissActivity();
    }

    protected void handleCompleteButton() {
        TuSdkResult result = new TuSdkResult();
        result.image = getImage();
        result.imageSqlInfo = getImageSqlInfo();
        result.imageFile = getTempFilePath();
        asyncProcessingIfNeedSave(result);
    }
}
