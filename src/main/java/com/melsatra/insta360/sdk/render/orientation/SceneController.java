package com.melsatra.insta360.sdk.render.orientation;

import org.rajawali3d.a_2;

/**
 * Controller that drives rendered scene objects from events.
 */
public interface SceneController {

    void release();

    void onEvent(int type, Object... args);

    a_2[] getSceneObjects();

    boolean isEnabled();
}
