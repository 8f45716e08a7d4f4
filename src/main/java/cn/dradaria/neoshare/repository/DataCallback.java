package cn.dradaria.neoshare.repository;

/**
 * Receives the outcome of a repository request, with success and failure as separate callbacks.
 */
public interface DataCallback<T> {
    /**
     * The result, as the repositories deliver it; callers implement it as onSuccess3 or as
     * onSuccess.
     */
    default void onSuccess3(T data) {
        onSuccess(data);
    }

    default void onSuccess(T data) {
    }

    void onFailure(Exception e);
}
