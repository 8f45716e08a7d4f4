/*
 * Fisheye lens preset with field of view 236 and blend width 30, logging its type and offset
 * version.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Logger;

public class HuaKeBLens extends FishEyeLens {
    public HuaKeBLens(int lenVersion, int offsetVersion) {
        super(lenVersion, offsetVersion, 236, 30);
        Logger.info("XYM", "华科B端LEN lenVersion:" + lenVersion + " offsetVersion:" + offsetVersion);
    }
}
