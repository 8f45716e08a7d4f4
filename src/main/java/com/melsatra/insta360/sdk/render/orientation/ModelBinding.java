package com.melsatra.insta360.sdk.render.orientation;

import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;

/**
 * A scene controller that needs the renderer it is registered with; RenderModuleManager hands it
 * over on registration.
 */
public interface ModelBinding {

    void bindRenderer(SourceRenderer renderer);
}
