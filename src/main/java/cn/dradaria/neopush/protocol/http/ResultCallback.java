/*
 * Receives onStart, then either onError with a status code or onSuccess with the body.
 */
package cn.dradaria.neopush.protocol.http;

/**
 * HTTP回调
 */
public interface ResultCallback {
	void onStart();

	void onError(int errorcode);

	void onSuccess(String result);
}
