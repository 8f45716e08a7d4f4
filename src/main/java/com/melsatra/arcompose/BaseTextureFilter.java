package com.melsatra.arcompose;

/**
 * A filter that the native pipeline runs over each texture, set up for one size and texture type.
 */
public interface BaseTextureFilter {

    int init(int width, int height, TextureType type, int aijMatrixHandle, boolean isInputFlipped);

    void deInit();
}
