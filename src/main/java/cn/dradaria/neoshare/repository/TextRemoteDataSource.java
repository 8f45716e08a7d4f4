/*
 * Builds a SinaRepostRequest from the token, description, image, type and topic, executes it at
 * once and returns it; the method is package-private, so only code in this package can call it.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.network.share.SinaRepostRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;

public class TextRemoteDataSource {

    ApiRequest<String> requestTextData(String token, String description, String image, int type,
                                       String topic, ResultCallback<String> callback) {
        ApiRequest<String> request = new SinaRepostRequest(token,
                description, image, type, topic, callback);
        request.execute();

        return request;
    }
}
