/*
 * Contract for GL renderers: set up, draw a texture with its matrix, tear down, set a target
 * framebuffer.
 */
package com.melsatra.arcompose;

public interface Renderer {

    int init();

    void deInit();

    int render(int textureId, float[] matrix);

    void setTargetFb(int targetFb);

}
