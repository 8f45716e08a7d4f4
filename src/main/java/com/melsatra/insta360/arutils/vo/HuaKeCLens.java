/*
 * Fisheye lens preset with field of view 210 and blend width 25, logging its type and offset
 * version.
 */
package com.melsatra.insta360.arutils.vo;

import com.melsatra.insta360.arutils.utils.Logger;

public class HuaKeCLens extends FishEyeLens {
    public HuaKeCLens(int lenVersion, int offsetVersion) {
        super(lenVersion, offsetVersion, 210, 25);
        Logger.info("XYM", "C端LEN lenVersion:" + lenVersion + " offsetVersion:" + offsetVersion);
    }
}
