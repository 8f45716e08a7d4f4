package com.melsatra.arcompose;

/**
 * The caller binds the destination frame buffer before this call.
 */
public interface DirectTextureFilter extends BaseTextureFilter {
    /**
     * Applies the filter to the given texture, drawing into the currently bound frame buffer.
     *
     * @param textureId             The OpenGL texture id to filter
     */
    int filterToCurrentFb(int textureId);
}
