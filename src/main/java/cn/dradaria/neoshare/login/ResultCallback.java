package cn.dradaria.neoshare.login;

/** The result of a task that {@link ActivityUtils} runs off the main thread, delivered on it. */
public interface ResultCallback<T> {
    void onResult(T result);
}
