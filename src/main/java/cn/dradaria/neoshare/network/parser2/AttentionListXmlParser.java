/*
 * Walks an XML pull-parser stream once and builds a MessageListData of MessageHolder, one per item
 * element, each holding a User filled from its child tags. The result code, and on failure the
 * error code, are stored both on the parser and as the list's cursor. getParsedResult returns the
 * same list as getMessages.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.network.request.XmlResponseParser;

import org.xmlpull.v1.XmlPullParser;

public class AttentionListXmlParser extends XmlResponseParser {

	private MessageListData<MessageHolder> messages;

	@Override
	public Object getParsedResult() {
		return getMessages();
	}

	@Override
	protected void parseXml(XmlPullParser parser) {
		try {
			MessageHolder msg = null;
			User user = null;
			int evt = parser.getEventType();
			while (evt != XmlPullParser.END_DOCUMENT) {
				switch (evt) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created only on START_DOCUMENT, so getMessages returns null
					// until that event has been seen.
					messages = new MessageListData<MessageHolder>();
					break;
				case XmlPullParser.START_TAG:
					if ("item".equals(parser.getName())) {
						msg = new MessageHolder();
						user = new User();
					}
					if ("code".equals(parser.getName())) {
						int resultCode = Integer.valueOf(parser.nextText());
						setResultCode(resultCode);
						messages.setCursor(String.valueOf(resultCode));
					}
					// resultCode here is the inherited field, not the local from the code branch
					// above, whose scope has ended. errorcode is read only while that field is not
					// 1.
					if (resultCode != 1 && "errorcode".equals(parser.getName())) {
						setErrorCode(parser.nextText());
						messages.setCursor(getErrorCode());
					}
					if ("has_next_page".equals(parser.getName())) {
						// A text of 0 sets hasNextPage to true; any other value, such as 1, sets
						// it false.
						messages.setHasNextPage("0".equals(parser.nextText()));
					}

					// User tags are read only between an item's start and end, while user is
					// non-null. Inside an item, id goes to the holder's content, not to the user.
					if (user != null) {
						if ("userid".equals(parser.getName())) {
							user.setUserId(parser.nextText());
						}
						if ("username".equals(parser.getName())) {
							user.setName(parser.nextText());
						}
						if ("nickname".equals(parser.getName())) {
							user.setNickname(parser.nextText());
						}
						if ("usersign".equals(parser.getName())) {
							user.setSign(parser.nextText());
						}
						if ("userimage".equals(parser.getName())) {
							user.setAvatarUrl(parser.nextText());
						}
						if ("usersex".equals(parser.getName())) {
							user.setSex(parser.nextText());
						}
						if ("relation".equals(parser.getName())) {
							user.setRelation(parser.nextText());
						}
						if ("isV".equals(parser.getName())) {
							user.setLevel(Integer.parseInt(parser.nextText()));
						}
						if ("attentionTime".equals(parser.getName())) {
							user.setAttentionTime(parser.nextText());
						}
						if ("id".equals(parser.getName())) {
							msg.setContent(parser.nextText());
						}
					}

					break;
				case XmlPullParser.END_TAG:
					// Closing an item attaches the user and appends the holder. Resetting user to
					// null stops later tags from being written into it.
					if ("item".equals(parser.getName())) {
						msg.setUser(user);
						messages.add(msg);
						user = null;
					}
					break;
				default:
					break;
				}
				evt = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MessageListData<MessageHolder> getMessages() {
		return messages;
	}

}
