/*
 * Deletes a user message by id, sending the value from RemoveType.getType() as the type. It logs
 * both the request type and the reply, and returns the JsonBaseParser that read the response so
 * the caller can check the outcome.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class DeleteMessageRequest extends ApiRequest<JsonBaseParser> {

    /**
     * removeType must not be null, because getType is called on it twice in this constructor.
     */
    public DeleteMessageRequest(String messageId, Constant.RemoveType removeType , ResultCallback<JsonBaseParser> callback) {
        super(ApiUrls.deleteUserMessageUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("message_id", messageId);
        params.put("type", removeType.getType());
        setParams(params);
        NeoLog.error("jdoe", "DeleteMessageReuqest removetype " +removeType.getType());
    }

    @Override
    protected JsonBaseParser parseResponse(String rawString) {
        // The raw reply is logged at error level before parsing.
        NeoLog.error("jdoe", "DeleteMessageReuqest JsonBaseParser " + rawString);
        JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(rawString);

        return parser;
    }

}
