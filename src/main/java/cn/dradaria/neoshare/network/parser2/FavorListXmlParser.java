/*
 * Walks an XML favor-list response with a pull parser and builds a MessageListData of MessageItem,
 * one per item element. The currentTag string records which section is open (photoitem, user or
 * message), so that shared child names such as id are routed to the feed, the user or the message.
 * Items are typed favor_type on close. They are kept only when their user id differs from the
 * stored app uid.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.network.request.XmlResponseParser;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import org.xmlpull.v1.XmlPullParser;

public class FavorListXmlParser extends XmlResponseParser {

	private static final String TAG = FavorListXmlParser.class.getSimpleName();
	private MessageListData<MessageItem> messages;

	@Override
	public Object getParsedResult() {
		return getMessages();
	}

	public MessageListData<MessageItem> getMessages() {
		return messages;
	}

	@Override
	protected void parseXml(XmlPullParser parser) {
		try {
			MessageItem msg = null;
			String currentTag = "";
			NeoLog.info(TAG, "parseData");
			int evt = parser.getEventType();
			while (evt != XmlPullParser.END_DOCUMENT) {
				switch (evt) {
				case XmlPullParser.START_DOCUMENT:
					// messages is created only on START_DOCUMENT, so it stays null if that event
					// is never seen.
					messages = new MessageListData<MessageItem>();
					break;
				case XmlPullParser.START_TAG:
					if ("code".equals(parser.getName())) {
						setResultCode(Integer.valueOf(parser.nextText()));
						messages.setCursor(String.valueOf(getResultCode()));
					}
					// resultCode is the inherited field, already set by the code branch when code
					// came earlier. errorcode is read only while it is not 1.
					if (resultCode != 1 && "errorcode".equals(parser.getName())) {
						setErrorCode(parser.nextText());
						messages.setCursor(getErrorCode());
					}
					if ("has_next_page".equals(parser.getName())) {
						// A text of 0 means another page exists; any other value gives false.
						messages.setHasNextPage("0".equals(parser.nextText()));
						NeoLog.info(TAG, "has_next_page:" + messages.isHasNextPage());
					}
					if ("item".equals(parser.getName())) {
						msg = new MessageItem();
					}
					if ("photoitem".equals(parser.getName())) {
						currentTag = "photoitem";
						// The photoitem, user and message sections rely on an enclosing item
						// having already created msg.
						msg.feed = new Feed();
					}
					if ("photoitem".equals(currentTag)) {
						// Inside photoitem, id is the post id; inside message, id becomes the
						// message id.
						if ("id".equals(parser.getName())) {
							msg.feed.setPostId(parser.nextText());
						}
						if ("url".equals(parser.getName())) {
							msg.feed.getCover().setUrl(parser.nextText());
						}
						if ("type".equals(parser.getName())) {
							msg.feed.setMediaType(Integer.parseInt(parser.nextText()));
						}
						if ("videoTime".equals(parser.getName())) {
							msg.feed.setVideoTime(Integer.parseInt(parser.nextText()));
						}
						if ("videoUrl".equals(parser.getName())) {
							msg.feed.setVideoUrl(parser.nextText());
						}
					}

					if ("user".equals(parser.getName())) {
						currentTag = "user";
						msg.setUser(new User());
					}
					if ("user".equals(currentTag)) {
						if ("userid".equals(parser.getName())) {
							msg.getUser().setUserId(parser.nextText());
						}
						if ("username".equals(parser.getName())) {
							msg.getUser().setName(parser.nextText());
						}
						if ("usersign".equals(parser.getName())) {
							msg.getUser().setSign(parser.nextText());
						}
						if ("userimage".equals(parser.getName())) {
							msg.getUser().setAvatarUrl(parser.nextText());
						}
						if ("nickname".equals(parser.getName())) {
							msg.getUser().setNickname(parser.nextText());
						}
						if ("isV".equals(parser.getName())) {
							msg.getUser().setLevel(Integer.parseInt(parser.nextText()));
						}
					}

					if ("message".equals(parser.getName())) {
						currentTag = "message";
					}
					if ("message".equals(currentTag)) {
						if ("id".equals(parser.getName())) {
							msg.setId(parser.nextText());
						}
						if ("content".equals(parser.getName())) {
							msg.setContent(EmojiUtils.decodeEmoji(parser.nextText()));
						}
						if ("datetime".equals(parser.getName())) {
							msg.setDatetime(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// A closing code tag with result code 0 ends parsing at once, leaving messages
					// with no items.
					if ("code".equals(parser.getName()) && (0 == resultCode)) {
						return;
					}
					if ("photoitem".equals(parser.getName()) || "user".equals(parser.getName())
							|| "message".equals(parser.getName())) {
						// Closing any section clears currentTag, so later tags are not routed into
						// it.
						currentTag = "";
					}

					if ("item".equals(parser.getName())) {
						msg.setType("favor_type");
						// favors made by the current user are skipped
						if (AccountPrefs.getAppUid(XApplication.getContext()) != null
								&& !AccountPrefs.getAppUid(XApplication.getContext()).equals(msg.getUser().getUserId())) {
							messages.add(msg);
						}
						msg = null;
						currentTag = "";
					}

					break;
				default:
					break;
				}
				evt = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			NeoLog.info(TAG, e.getMessage());
		}
	}

}
