/*
 * Defines the contract for objects that drive scene objects and react to typed render events.
 */
package com.melsatra.insta360.sdk.render.orientation;

import org.rajawali3d.ATransformable3D;

public interface SceneController {

    void release();

    void onEvent(int type, Object... args);

    ATransformable3D[] getSceneObjects();

    boolean isEnabled();
}
