package cn.dradaria.neoshare.database;

/**
 * Receives the outcome of a DatabaseTask on the main thread, through TaskDispatcher's handler.
 */
public interface DataCallback<T> {
    void onSuccess(T result);

    /**
     * Where TaskDispatcher delivers a result; a callback that also takes network results under
     * onSuccess takes its database results here.
     */
    default void onResult(T result) {
        onSuccess(result);
    }
    void onError(AccessError error);
}
