package org.lasque.tusdk.modules.view.widget.sticker;

/** Stand-in for TuSDK's sticker group: its id and name (and the key of its translated name). */
public class StickerGroup {
    public long groupId;
    public String name;

    public String getNameOfLanguage() {
        return "lsq_sticker_group_" + groupId;
    }
}
