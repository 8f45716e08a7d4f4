/*
 * Holds what every scene controller shares: the objects it drives, an enabled switch and an event
 * bit mask. Event handling does nothing here until a subclass overrides it.
 */
package com.melsatra.insta360.sdk.render.orientation;

import org.rajawali3d.ATransformable3D;

public abstract class BaseSceneController implements SceneController {

	protected ATransformable3D[] sceneObjects;

	protected boolean enabled = false;
	/**
	 * 	事件屏蔽 位图
	 */
	protected int flags = 0;

	public BaseSceneController() {
		super();
	}

	@Override
	public void release() {
		sceneObjects = null;
	}

	public void setSceneObjects(ATransformable3D... sceneObjs) {
		this.sceneObjects = sceneObjs;
	}

	@Override
	public ATransformable3D[] getSceneObjects() {
		return sceneObjects;
	}

	public ATransformable3D getSceneObject(int index) {
		// A null array, or an index at or past the end, gives null instead of an element.
		if (sceneObjects != null && index < sceneObjects.length) {
			return sceneObjects[index];
		}
		return null;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void onEvent(int type, Object... args) {

	}

	/**
	 * True when f shares any bit with flags; with flags left at 0, every check is false.
	 */
	protected boolean hasFlag(int f) {
		return (flags & f) != 0;
	}
}
