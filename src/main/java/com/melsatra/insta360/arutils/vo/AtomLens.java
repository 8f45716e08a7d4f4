/*
 * Fisheye lens preset with field of view 220 and blend width 10, logging its type and offset
 * version.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Logger;

public class AtomLens  extends  FishEyeLens {
    public AtomLens(int lenVersion, int offsetVersion) {
        super(lenVersion, offsetVersion, 220, 10);
        Logger.info("XYM", "Atom LEN lenVersion:" + lenVersion + " offsetVersion:" + offsetVersion);
    }
}
