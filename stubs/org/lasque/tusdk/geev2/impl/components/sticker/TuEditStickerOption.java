package org.lasque.tusdk.geev2.impl.components.sticker;

/** Stand-in for TuSDK geev2's option of the sticker page (grid padding, temporary result). */
public class TuEditStickerOption {
    private int gridPaddingDP;

    public void setGridPaddingDP(int gridPaddingDP) {
        this.gridPaddingDP = gridPaddingDP;
    }

    private boolean saveToTemp;

    public void setSaveToTemp(boolean saveToTemp) {
        this.saveToTemp = saveToTemp;
    }
}
