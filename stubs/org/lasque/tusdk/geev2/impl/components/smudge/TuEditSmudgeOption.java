package org.lasque.tusdk.geev2.impl.components.smudge;

/** Stand-in for TuSDK geev2's option of the smudge page (not in the tree). */
public class TuEditSmudgeOption {
    private boolean saveToTemp;

    public void setSaveToTemp(boolean saveToTemp) {
        this.saveToTemp = saveToTemp;
    }
}
