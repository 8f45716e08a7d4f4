package cn.dradaria.neoshare.database;

/**
 * A {@link DataCallback} as the repositories name it; a result that a database task loads may also
 * be handed to onLoaded, which by default treats it as the task's success.
 */
public interface DatabaseCallback<T> extends DataCallback<T> {

    @Override
    default void onResult(T data) {
        onLoaded(data);
    }

    default void onLoaded(T data) {
        onSuccess(data);
    }
}
