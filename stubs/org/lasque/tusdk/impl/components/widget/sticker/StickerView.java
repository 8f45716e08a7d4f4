package org.lasque.tusdk.impl.components.widget.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.modules.view.widget.sticker.StickerData;

/** Stand-in for TuSDK's sticker layer over an image: the stickers placed on it. */
public class StickerView extends RelativeLayout {
    public enum StickerType {
        Image, Text
    }

    /** Told when a sticker is placed. */
    public interface StickerViewDelegate {
        void onStickerAppended(StickerView view, StickerData data);
    }

    private StickerViewDelegate delegate;
    private StickerType stickerType = StickerType.Image;
    private final List<StickerData> stickers = new ArrayList<StickerData>();

    public StickerView(Context context) {
        super(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(StickerViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void changeOrUpdateStickerType(StickerType stickerType) {
        this.stickerType = stickerType;
    }

    public void appendSticker(StickerData data) {
        stickers.add(data);
        if (delegate != null) delegate.onStickerAppended(this, data);
    }
}
