package com.melsatra.arcompose;

/**
 * Where a texture filter draws: into a new texture, or into the frame buffer that is bound.
 */
public enum FilterType {
    RenderToTexture,
    RenderToCurrentFb
}
