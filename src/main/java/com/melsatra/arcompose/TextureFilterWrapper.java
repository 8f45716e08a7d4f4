/*
 * Wraps one texture filter for calls from native code. The constructor chosen fixes whether filter
 * renders into a new texture or into the current framebuffer. The private init, filter and deInit
 * methods delegate to the wrapped object.
 */
package com.melsatra.arcompose;

import java.util.Locale;

/**
 * 供native层调用的BaseTextureFilter包装类
 */

public class TextureFilterWrapper {
    private BaseTextureFilter mFilterObject;

    private FilterType mFilterType;

    public TextureFilterWrapper(PipeTextureFilter filterObject) {
        mFilterObject = filterObject;
        mFilterType = FilterType.RenderToTexture;
    }

    public TextureFilterWrapper(DirectTextureFilter filterObject) {
        mFilterObject = filterObject;
        mFilterType = FilterType.RenderToCurrentFb;
    }

    //texture type values passed in from native code
    private static final int GL2_OES_TEXTURE = 0;
    private static final int GL2_2D_TEXTURE = 1;

    /**
     * Maps the native integer codes to TextureType: 0 gives GL2_OES, 1 gives GL2_2D, and any other
     * value, for example 2, throws IllegalArgumentException with the message "native texture type:
     * 2".
     */
    private static TextureType jniTextureTypeToEnum(int type) {
        if (type == GL2_OES_TEXTURE) {
            return TextureType.GL2_OES;
        } else if (type == GL2_2D_TEXTURE) {
            return TextureType.GL2_2D;
        } else {
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                    "native texture type: %d", type));
        }
    }

    /**
     * The cast matches the constructor that set mFilterType, and the filter's int result is
     * returned unchanged.
     */
    private int filter(int textureId) {

        if (mFilterType == FilterType.RenderToTexture) {
            return ((PipeTextureFilter) mFilterObject).filterTonNewTexture(textureId);
        } else {
            return ((DirectTextureFilter) mFilterObject).filterToCurrentFb(textureId);
        }
    }

    /**
     * An unknown texture type throws before the wrapped filter's init is called.
     */
    private int init(int width, int height, int jniTextureType,
                     int aijMatrixHandle, boolean isInputFlipped) {

        TextureType type = jniTextureTypeToEnum(jniTextureType);
        return mFilterObject.init(width, height, type, aijMatrixHandle, isInputFlipped);
    }

    private void deInit() {
        mFilterObject.deInit();
    }

}
