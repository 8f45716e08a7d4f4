package org.lasque.tusdk.geev2.impl.components.widget.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.view.recyclerview.TuSdkTableView;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

/** Stand-in for TuSDK geev2's sticker bar: a table of one group's stickers under the image. */
public class StickerBarView extends LinearLayout {
    /** Told of a chosen sticker, or that the full sticker list was asked for. */
    public interface StickerBarViewDelegate {
        void onStickerBarViewSelected(StickerBarView view, StickerData data);

        void onStickerBarViewChooseStickerItemSelected(StickerBarView view);
    }

    private final TuSdkTableView<StickerData, View> tableView;
    private StickerBarViewDelegate delegate;
    private int gridLayoutId;
    private int gridWidth;
    private int gridPadding;
    private int gridHeight;
    private StickerGroup stickerGroup;

    public StickerBarView(Context context) {
        this(context, null);
    }

    public StickerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableView = new TuSdkTableView<StickerData, View>(context);
        addView(tableView);
    }

    public TuSdkTableView<StickerData, View> getTableView() {
        return tableView;
    }

    public void setDelegate(StickerBarViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setGridLayoutId(int gridLayoutId) {
        this.gridLayoutId = gridLayoutId;
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
    }

    public void setGridPadding(int gridPadding) {
        this.gridPadding = gridPadding;
    }

    public void setGridHeight(int gridHeight) {
        this.gridHeight = gridHeight;
    }

    public void setStickerGroup(StickerGroup stickerGroup) {
        this.stickerGroup = stickerGroup;
    }
}
