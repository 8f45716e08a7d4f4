/*
 * Loads system messages, optionally after a given system message id. It calls
 * SystemMessageParser.parseData directly instead of onRawResponse and catches the JSONException
 * itself.
 */
package cn.dradaria.neoshare.network.message;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.SystemMessageParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

import org.json.JSONException;

public class SystemMessageListRequest extends ApiRequest<List<SystemMessage>> {

    public SystemMessageListRequest(String token,String messageId, ResultCallback<List<SystemMessage>> callback) {
        super(ApiUrls.systemMessageUrl(), callback);
        RequestParams params = new RequestParams();
        // A null or empty id leaves system_message_id out; token_id is sent in every case.
        if (!TextUtils.isEmpty(messageId)) {
            params.put("system_message_id", messageId);
        }
        params.put("token_id", token);
        setParams(params);
    }

    @Override
    protected List<SystemMessage> parseResponse(String result) {
        // The full raw response is logged at error level.
        NeoLog.error("jdoe", "AllSystemMessage " + result);
        SystemMessageParser parser = new SystemMessageParser();
        // A JSONException is printed and not rethrown, so the caller still receives whatever
        // getSystemMessages holds after the failed parse, not an error.
        try {
            parser.parseData(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parser.getSystemMessages();
    }

}
