/*
 * Base for producers of render items. A subclass builds items for a renderer in collectObjects,
 * while the hover, touch, order and reset hooks default to doing little or nothing.
 */
package com.melsatra.insta360.sdk.render.renderer.selection;

import android.view.MotionEvent;

import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;
import com.melsatra.insta360.sdk.render.renderer.item.RenderItem;

import java.util.List;

public abstract class RenderItemFactory {

    /**
     * Set by setPosition; subclasses read it when building items.
     */
    protected double x, y;

    public interface ItemErrorListener {
    }

    protected ItemErrorListener listener = null;

    abstract public List<RenderItem> collectObjects(SourceRenderer renderer);

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void reset() {
    }

    /**
     * The default hover entry only calls applyViewport on the item; eye and camera are ignored.
     */
    public void onHoverEnter(int eye, RenderItem item, org.rajawali3d.cameras.Camera pickedInfoStereo) {
        item.applyViewport();
    }

    public void onHoverExit(int eye, RenderItem item, org.rajawali3d.cameras.Camera pickedInfoStereo) {
    }

    public int getOrder() {
        return 0;
    }

    public void setListener(ItemErrorListener listener) {
        this.listener = listener;
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }
}
