/*
 * Produces exactly one render item per collectObjects call, named from its name followed by the
 * renderer id and placed at the stored position.
 */
package com.melsatra.insta360.sdk.render.renderer.selection;

import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;
import com.melsatra.insta360.sdk.render.renderer.item.RenderItem;

import java.util.ArrayList;
import java.util.List;

public class SingleSelection extends RenderItemFactory {

    private String name;
    /**
     * Holds the item from the latest collectObjects call; reset destroys it and clears the
     * reference.
     */
    private RenderItem selected;

    public SingleSelection(String name) {
        this.name = name;
    }

    public SingleSelection() {
        this("single");
    }

    @Override
    public void reset() {
        super.reset();
        if (selected != null) {
            selected.destroy();
            selected = null;
        }
    }

    @Override
    public List<RenderItem> collectObjects(SourceRenderer renderer) {
        List<RenderItem> items = new ArrayList<>();
        selected = new RenderItem(name + renderer.getId(), 0, 0, x, y, x, y);
        items.add(selected);
        return items;
    }
}
