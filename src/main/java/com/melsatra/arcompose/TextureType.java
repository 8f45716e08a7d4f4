package com.melsatra.arcompose;

/**
 * The GL target of a texture: an external (OES) texture, such as a camera or player surface, or a
 * plain 2D texture.
 */
public enum TextureType {
    GL2_OES,
    GL2_2D
}
