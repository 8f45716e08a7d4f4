/*
 * Fisheye lens preset with field of view 220 and blend width 25, logging its type and offset
 * version.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Logger;

public class HongJingLens extends FishEyeLens {
    public HongJingLens(int lenVersion, int offsetVersion) {
        super(lenVersion, offsetVersion, 220, 25);
        Logger.info("XYM", "HJ LEN lenVersion:" + lenVersion + " offsetVersion:" + offsetVersion);
    }
}
