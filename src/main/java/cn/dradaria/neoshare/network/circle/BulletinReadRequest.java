/*
 * Marks one bulletin of a circle as read for the token holder. The token, circle_id and
 * bulletin_id go into the params before applyParams(), and SimpleCodeParser yields the String
 * result.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class BulletinReadRequest extends ParamsRequest<String> {

    /**
     * The URL is concatenated once at class initialization, so it reflects ApiConfig.getApiUrl()
     * as it stood then.
     */
    private static final String readUrl =
            ApiConfig.getApiUrl() + "circle/bulletin/read_bulletin.action";

    public BulletinReadRequest(String token, String circleId, String bulletinId,
                               ResultCallback<String> listener) {
        super(readUrl, listener);
        setTokenId(token);

        addStringParam("circle_id", circleId);
        addStringParam("bulletin_id", bulletinId);
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
