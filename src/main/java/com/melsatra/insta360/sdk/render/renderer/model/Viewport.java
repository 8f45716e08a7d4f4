package com.melsatra.insta360.sdk.render.renderer.model;

/**
 * The size of the render surface, as the renderer last saw it change.
 */
public class Viewport {
    public static int width;
    public static int height;
}
