package cn.dradaria.upgrade.http;

import cn.dradaria.upgrade.model.VersionData;

/**
 * Exactly one of these is called per completed version check.
 */
public interface VersionCallback {

	void onSuccess(VersionData data);

	void onNoUpdate();

	void onError(int code);
}
