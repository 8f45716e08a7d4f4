/*
 * Requests circle messages with the token, the messageId argument under page_size, and an optional
 * since time. The reply is parsed by CircleMessageListParser2 into a MessageListData of
 * CircleMessage.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleMessageListParser2;

public class SinceMessageRequest extends ApiRequest<MessageListData<CircleMessage>> {

    public SinceMessageRequest(String token, int messageId, long time,
            ResultCallback<MessageListData<CircleMessage>> callback) {
        super(ApiUrls.circleMessageUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("token_id", token);
        params.put("page_size", messageId);
        // since_time is sent only for a positive time. For example, 0 omits the key, while 1500
        // sends since_time=1500.
        if (time > 0) {
            params.put("since_time", time);
        }

        setParams(params);
    }

    @Override
    protected MessageListData<CircleMessage> parseResponse(String rawString) {
        // CircleMessageListParser2 yields a MessageListData, whereas CircleMessageListRequest uses
        // CircleMessageListParser and gets a plain list.
        CircleMessageListParser2 parser = new CircleMessageListParser2();
        parser.onRawResponse(rawString);
        return parser.getMessages();
    }

}
