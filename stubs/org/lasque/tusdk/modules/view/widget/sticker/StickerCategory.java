package org.lasque.tusdk.modules.view.widget.sticker;

import java.util.List;

/** Stand-in for TuSDK's sticker category: its id, name and groups. */
public class StickerCategory {
    public long id;
    public String name;
    public List<StickerGroup> datas;
}
