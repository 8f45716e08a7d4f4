/*
 * Loads comment messages of a given type, optionally after a last message id. CommentMessageParser
 * parses them into a MessageListData of MessageItem; the same parser also serves the favorite and
 * forward message lists.
 */
package cn.dradaria.neoshare.network.message;

import android.util.Log;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.CommentMessageParser;

public class CommentMessageRequest extends ApiRequest<MessageListData<MessageItem>> {

    public CommentMessageRequest(int messageId, int type, ResultCallback<MessageListData<MessageItem>> callback) {
        super(ApiUrls.userCommentsUrl(), callback);
        RequestParams params = new RequestParams();
        // Zero or negative ids omit last_message_id, but type is sent in every case.
        if (messageId > 0) {
            params.put("last_message_id", messageId);
        }
        params.put("type", type);
        setParams(params);
    }

    @Override
    protected MessageListData<MessageItem> parseResponse(String rawString) {
        // Every raw response is logged at error level before parsing.
        Log.e("jdoe", "comment msg request " + rawString);
        CommentMessageParser parser = new CommentMessageParser();
        parser.onRawResponse(rawString);
        return parser.getMessages();
    }

}
