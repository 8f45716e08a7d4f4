/*
 * Lazily created singleton that sends text shares through a TextRemoteDataSource and returns a
 * cancellable wrapper.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.network.core.ApiRequest;

public class TextRepository {
    private static TextRepository instance = null;

    private TextRemoteDataSource remoteDataSource = null;

    private TextRepository() {
        remoteDataSource = new TextRemoteDataSource();
    }

    public static TextRepository getInstance() {
        // Creation happens under the class lock, so concurrent first calls still build only one
        // instance.
        synchronized (TextRepository.class) {
            if (instance == null) {
                instance = new TextRepository();
            }
        }
        return instance;
    }

    public CancelableRequest requestText(String token, String description, String image, int type,
                                  String topic, DataCallback<String> callback) {
        // NetworkCallback wraps the DataCallback; the request is attached only after
        // requestTextData has executed it, and the caller cancels through this wrapper.
        NetworkCallback<String> resultCallback = new NetworkCallback<>(callback);

        ApiRequest<String> request = remoteDataSource.requestTextData(token,
                description, image, type, topic, resultCallback);
        resultCallback.setRequest(request);
        return resultCallback;
    }
}
