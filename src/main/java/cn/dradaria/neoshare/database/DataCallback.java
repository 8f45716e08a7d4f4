package cn.dradaria.neoshare.database;

/**
 * Receives the outcome of a DatabaseTask on the main thread, through TaskDispatcher's handler.
 */
public interface DataCallback<T> {
    void onSuccess(T result);
    void onError(AccessError error);
}
