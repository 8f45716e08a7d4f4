package com.melsatra.arcompose;

/**
 * A filter that draws into a texture of its own and hands that texture on.
 */
public interface PipeTextureFilter extends BaseTextureFilter {

    /**
     * Applies the filter to the given texture and returns the id of the texture it drew into.
     */
    int filterTonNewTexture(int textureId);
}
