/*
 * Callbacks an upload reports: success, failure and fractional progress.
 */
package cn.dradaria.neoshare.feed.upload;

public interface UploadListener {
    void onSuccess();
    void onFailure();
    void onProgress2(float percentage);
}
