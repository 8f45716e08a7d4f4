/*
 * Builds one emoji grid page: a vertical GridLayoutManager RecyclerView inside a FrameLayout,
 * backed by a BigEmojiRecyclerAdapter. Big pages use 4 columns and 8 cells; small pages use 7
 * columns and 21 cells.
 */
package cn.dradaria.neoshare.view.emoji;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.List;

public class EmojiPage {
    /**
     * Public so the pager adapter can attach and detach this view.
     */
    public FrameLayout layout;
    private RecyclerView recyclerView;

    public EmojiPage(Context context, List<EmojiItem> items, EmojiClickListener listener, boolean isBigEmoji) {
        int spanCount = isBigEmoji ? 4 : 7;
        int itemCount = isBigEmoji ? 8 : 21;
        int padding = 0;
        if (isBigEmoji) {
            // Side margin centres the columns. For a 1080 px wide device at density 3: 48dp is 144
            // px, 4 × 144 = 576, (1080 − 576) / 10 = 50 px on each side.
            padding = (XApplication.getDeviceWidth() - CommonUtils.dipToPx(XApplication.getContext(), 48.0F) * 4) / 10;
        } else {
            // Same device: 30dp is 90 px, 7 × 90 = 630, (1080 − 630) / 16 = 28 px after integer
            // division.
            padding = (XApplication.getDeviceWidth() - CommonUtils.dipToPx(XApplication.getContext(), 30.0F) * 7) / 16;
        }

        layout = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false));
        layout.addView(recyclerView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(padding, 0, padding, 0);
        recyclerView.setLayoutParams(params);
        recyclerView.setHorizontalFadingEdgeEnabled(false);
        recyclerView.setVerticalFadingEdgeEnabled(false);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Valid because the adapter reports a constant cell count.
        recyclerView.setHasFixedSize(true);
        BigEmojiRecyclerAdapter adapter = new BigEmojiRecyclerAdapter(context, listener, itemCount);
        recyclerView.setAdapter(adapter);
        // Called right after the adapter is attached, before the first layout, so getItemViewType
        // finds the item list filled.
        adapter.setItems(items);
    }
}
