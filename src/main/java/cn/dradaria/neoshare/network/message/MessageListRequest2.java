/*
 * Builds a paged request for conversation sessions. The constructor points it at the
 * unread-sessions URL and attaches the token plus the page index and size. createParser hands the
 * reply to ConversationListParser, whose List of Conversation matches the callback's type.
 */
package cn.dradaria.neoshare.network.message;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser2.ConversationListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class MessageListRequest2 extends ParamsRequest<List<Conversation>> {

	public MessageListRequest2(String tokenId, int pageIndex, int pageSize, ResultCallback<List<Conversation>> callback) {
		super(ApiUrls.unreadSessionsUrl(), callback);
		setTokenId(tokenId);
		addIntParam("page_index", pageIndex);
		addIntParam("page_size", pageSize);
		applyParams();
	}

	@Override
	protected ResultParser<List<Conversation>> createParser() {
		return new ConversationListParser();
	}

}
