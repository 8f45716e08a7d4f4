package cn.dradaria.neoshare.upload;

/**
 * Every callback receives the uuid of the info being uploaded as the channel, and is called on the
 * main thread.
 */
public interface UploadListener {
    void onAuthFailed(String channel, String reason);

    void onUploadSuccess(String channel, Object data);

    void onUploadFailed(String channel, String reason);
    void onConfirmSuccess(String channel, Object data);
    void onConfirmFailed(String channel, String reason);

    /** The start of an upload and its authorisation: this queue reports neither. */
    default void onUploadStart(String channel) {
    }

    default void onAuthSucc(String channel, Object data) {
    }
}
