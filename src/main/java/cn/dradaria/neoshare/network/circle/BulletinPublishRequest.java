/*
 * Sends bulletin text for a circle along with the caller's token, and SimpleCodeParser reduces the
 * reply to a String. The token is set and both params are added before applyParams() is called.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class BulletinPublishRequest extends ParamsRequest<String> {

    /**
     * This field is static and is built once when the class initializes, so every later instance
     * uses the base URL that ApiConfig.getApiUrl() returned at that moment.
     */
    private static String publishUrl =
            ApiConfig.getApiUrl() + "circle/bulletin/publish_bulletin.action";

    public BulletinPublishRequest(String token, String circleId, String content,
                                  ResultCallback<String> listener) {
        super(publishUrl, listener);
        setTokenId(token);

        addStringParam("circle_id", circleId);
        addStringParam("content", content);
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
