/*
 * Loads follow messages for the current user, continuing after an optional last message id. The
 * reply is logged and then parsed by MessageListParser into a MessageListData of MessageHolder
 * items.
 */
package cn.dradaria.neoshare.network.message;

import android.util.Log;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.MessageListParser;

public class AllFollowMessageRequest extends ApiRequest<MessageListData<MessageHolder>> {

    public AllFollowMessageRequest(int messageId, ResultCallback<MessageListData<MessageHolder>> callback) {
        super(ApiUrls.userFollowsV2Url(), callback);
        RequestParams params = new RequestParams();
        // An id of zero or less leaves the key out. For example, 0 sends no last_message_id, while
        // 57 sends last_message_id=57.
        if (messageId > 0) {
            params.put("last_message_id", messageId);
        }
        setParams(params);
    }

    @Override
    protected MessageListData<MessageHolder> parseResponse(String rawString) {
        // The full raw response is logged at error level on every call.
        Log.e("jdoe", "AllFollowMessageRequest2 " + rawString);
        MessageListParser parser = new MessageListParser();
        parser.onRawResponse(rawString);

        return parser.getResult();
    }

}
