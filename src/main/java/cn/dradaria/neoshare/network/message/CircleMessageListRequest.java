/*
 * Pages through circle messages. The token and an optional last message id are added through
 * ParamsRequest's helpers. CircleMessageListParser, supplied by createParser, turns the reply into
 * a list of CircleMessage.
 */
package cn.dradaria.neoshare.network.message;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.service.parser.CircleMessageListParser;

import java.util.List;

public class CircleMessageListRequest extends ParamsRequest<List<CircleMessage>> {

    /**
     * The URL is built once, when the class is initialised, from ApiConfig's base URL, so a base
     * URL returned differently afterwards is not reflected here.
     */
    private static final String CIRCLE_MESSAGE_URL = ApiConfig.getApiUrl() +
            "userMsg/get_circle_message_v2.action";

    public CircleMessageListRequest(String tokenId, String messageId,
            ResultCallback<List<CircleMessage>> callback) {
        super(CIRCLE_MESSAGE_URL, callback);
        setTokenId(tokenId);
        // TextUtils.isEmpty treats null and "" alike, so either one sends the request without
        // last_message_id.
        if (!TextUtils.isEmpty(messageId)) {
            addStringParam("last_message_id", messageId);
        }
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleMessage>> createParser() {
        return new CircleMessageListParser();
    }

}
