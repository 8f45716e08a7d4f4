/*
 * Walks an XML response with a pull parser, reading the "code" and "errorcode" elements and
 * building one User per "item" element. A user starts at an "item" start tag and is filled by the
 * child tags seen while it is open. It is added to the list at the matching end tag.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.request.XmlResponseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class UserXmlListParser extends XmlResponseParser {

	private static final String TAG = UserXmlListParser.class.getSimpleName();

	private List<User> users;

	@Override
	public Object getParsedResult() {
		return getUsers();
	}

	public List<User> getUsers() {
		return users;
	}

	@Override
	protected void parseXml(XmlPullParser parser) {
		try {
			User user = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The parser must be handed in at START_DOCUMENT. Otherwise users stays null,
					// and the first completed item throws and ends the walk.
					users = new ArrayList<User>();
					break;
				case XmlPullParser.START_TAG:
					if ("item".equals(parser.getName())) {
						user = new User();
					}
					if ("code".equals(parser.getName())) {
						String code = parser.nextText();
						setResultCode(Integer.valueOf(code));
					}
					// errorcode is only read while resultCode is not 1, so "code" must come
					// before "errorcode" in the document for this check to see it.
					if (resultCode != 1) {
						if ("errorcode".equals(parser.getName())) {
							setErrorCode(parser.nextText());
						}
					}

					// Child tags outside an open item set no user fields, and a nested "item"
					// start tag replaces the open user before it is added.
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
							// "isV" must be integer text; anything else throws
							// NumberFormatException. That ends the walk and drops the item being
							// built, while earlier items stay in the list.
							user.setLevel(Integer.parseInt(parser.nextText()));
						}
						
						if ("attentionTime".equals(parser.getName())) {
							user.setAttentionTime(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("item".equals(parser.getName())) {
						users.add(user);
						// Resetting to null keeps tags between items from changing the user just
						// added.
						user = null;
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// The error is logged, and the users collected so far remain in the list.
			NeoLog.i(TAG, e.getMessage());
		}
	}

}
