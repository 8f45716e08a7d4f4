/*
 * Requests a page of favorites from the userFavoritesUrl endpoint, using the keys tokenid,
 * pageindex and pagesize with string values. FavorListXmlParser parses the reply into a
 * MessageListData of MessageItem.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.FavorListXmlParser;

public class TokenMessageRequest extends ApiRequest<MessageListData<MessageItem>> {

    public TokenMessageRequest(String token,
            String pageindex, String pagesize, ResultCallback<MessageListData<MessageItem>> callback) {
        super(ApiUrls.userFavoritesUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("tokenid", token);
        // The paging values are strings and are passed through as given, so the caller formats the
        // numbers.
        params.put("pageindex", pageindex);
        params.put("pagesize", pagesize);
        setParams(params);
    }

    @Override
    protected MessageListData<MessageItem> parseResponse(String rawString) {

        // A new parser is made per response, and its messages are the only thing returned.
        FavorListXmlParser parser = new FavorListXmlParser();
        parser.onRawResponse(rawString);
        return parser.getMessages();
    }

}
