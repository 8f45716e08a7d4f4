package org.lasque.tusdk.geev2.impl.components.filter;

/** Stand-in for TuSDK geev2's option of the skin-smoothing page (not in the tree). */
public class TuEditSkinOption {
    private boolean saveToTemp;

    public void setSaveToTemp(boolean saveToTemp) {
        this.saveToTemp = saveToTemp;
    }
}
