/*
 * Pages through a user's list from the fans endpoint with the token, user id and paging values,
 * using keys without underscores. AttentionListXmlParser parses the reply into a MessageListData
 * of MessageHolder.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.AttentionListXmlParser;

public class UserMessageListRequest extends ApiRequest<MessageListData<MessageHolder>> {

    public UserMessageListRequest(String token, String userid,
            int pageindex, int pagesize, ResultCallback<MessageListData<MessageHolder>> callback) {
        super(ApiUrls.fansUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("tokenid", token);
        params.put("userid", userid);
        // pageindex and pagesize are sent as ints here, while TokenMessageRequest sends strings
        // under the same keys.
        params.put("pageindex", pageindex);
        params.put("pagesize", pagesize);
        setParams(params);
    }

    @Override
    protected MessageListData<MessageHolder> parseResponse(String rawString) {

        AttentionListXmlParser parser = new AttentionListXmlParser();
        parser.onRawResponse(rawString);
        return parser.getMessages();
    }

}
