/*
 * Builds a FishEyeTexture holding count lenses, all of the subclass that matches a LENSTYPE code.
 * Each lens is created with that code and the given offset version. Only the first matching branch
 * runs.
 */
package com.melsatra.insta360.arutils.vo;

import android.util.Log;

public class LensFactory {
    public static FishEyeTexture create(int count, int type, int offsetVersion) {
        // count must not be negative, or this allocation throws NegativeArraySizeException.
        FishEyeLens[] lenSetters = new FishEyeLens[count];
        if (type == LENSTYPE.B_HUAKE.getType()) {
            for (int i = 0; i < count; i++) {
                lenSetters[i] = new HuaKeBLens(type, offsetVersion);
            }
        } else if (type == LENSTYPE.C_HUAKE.getType()) {
            for (int i = 0; i < count; i++) {
                lenSetters[i] = new HuaKeCLens(type, offsetVersion);
            }
        } else if (type == LENSTYPE.ATOM.getType()) {
            for (int i = 0; i < count; i++) {
                lenSetters[i] = new AtomLens(type,offsetVersion);
            }
        } else if (type == LENSTYPE.HONGJING.getType()) {
            for (int i = 0; i < count; i++) {
                lenSetters[i] = new HongJingLens(type,offsetVersion);
            }
        } else if ( type == LENSTYPE.AIR.getType()) {
            for (int i = 0; i < count; i++) {
                lenSetters[i] = new AirLens(type,offsetVersion);
            }
        } else if ( type == LENSTYPE.AIR2.getType()) {
            for (int i = 0; i < count; i++) {
                lenSetters[i] = new Air2Lens(type,offsetVersion);
            }
        }else {
            Log.e("error","unsupport type!!");
        }
        return new FishEyeTexture(count, lenSetters);
    }
}
