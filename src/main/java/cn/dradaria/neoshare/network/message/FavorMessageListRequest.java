/*
 * Loads favorite messages from the v2 favorites endpoint, optionally after a last message id.
 * CommentMessageParser, shared with the comment and forward lists, turns them into a
 * MessageListData of MessageItem.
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

public class FavorMessageListRequest extends ApiRequest<MessageListData<MessageItem>> {

    public FavorMessageListRequest(int messageId, ResultCallback<MessageListData<MessageItem>> callback) {
        super(ApiUrls.userFavoritesV2Url(), callback);
        RequestParams params = new RequestParams();
        // A non-positive id leaves last_message_id out. For example, 0 sends an empty parameter
        // set, while 120 sends last_message_id=120.
        if (messageId > 0) {
            params.put("last_message_id", messageId);
        }
        setParams(params);
    }

    @Override
    protected MessageListData<MessageItem> parseResponse(String rawString) {
        // The raw response is logged at debug level.
        Log.d("jdoe", "MessageListData AllFavorMessageRequest2 " + rawString);
        CommentMessageParser parser = new CommentMessageParser();
        parser.onRawResponse(rawString);
        return parser.getMessages();
    }
}
