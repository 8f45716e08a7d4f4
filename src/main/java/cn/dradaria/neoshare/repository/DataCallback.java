package cn.dradaria.neoshare.repository;

/**
 * Receives the outcome of a repository request, with success and failure as separate callbacks.
 */
public interface DataCallback<T> {
    void onSuccess3(T data);

    void onFailure(Exception e);
}
