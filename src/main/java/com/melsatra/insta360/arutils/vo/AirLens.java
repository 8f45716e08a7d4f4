/*
 * Fisheye lens preset with field of view 200 and blend width 10, logging its type and offset
 * version.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Logger;

public class AirLens extends FishEyeLens {
    public AirLens(int lenVersion, int offsetVersion) {
        super(lenVersion, offsetVersion, 200, 10);
        Logger.info("XYM", "Air LEN lenVersion:" + lenVersion + " offsetVersion:" + offsetVersion);
    }
}
