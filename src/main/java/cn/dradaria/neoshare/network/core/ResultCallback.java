package cn.dradaria.neoshare.network.core;

/**
 * A failure arrives as a NetworkException that wraps the Volley error.
 */
public interface ResultCallback<T> {

    void onFail(NetworkException volleyError);

    /**
     * Success callback of Volley.
     *
     * @param value Result
     */
    void onSuccess(T value);

}
