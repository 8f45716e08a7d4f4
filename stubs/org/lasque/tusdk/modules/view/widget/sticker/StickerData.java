package org.lasque.tusdk.modules.view.widget.sticker;

/** Stand-in for TuSDK's sticker: its group and category. */
public class StickerData {
    public long groupId;
    public long categoryId;
}
