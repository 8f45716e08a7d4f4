/*
 * Fisheye lens preset with field of view 210 and blend width 10, logging its type and offset
 * version.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Logger;

public class Air2Lens extends FishEyeLens {
    public Air2Lens(int lenVersion, int offsetVersion) {
        super(lenVersion, offsetVersion, 210, 10);
        Logger.info("XYM", "Air2 LEN lenVersion:" + lenVersion + " offsetVersion:" + offsetVersion);
    }
}
