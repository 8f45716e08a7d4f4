/*
 * Parses a JSON array of session summaries into a list of Conversation, one per element, in array
 * order. Each top-level key is copied only when present. The nested msgDigest string is parsed
 * again as JSON to fill the talker through UserParser, the emoji-decoded snippet, the latest
 * message id and the send time.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListParser extends JsonBaseParser {
    List<Conversation> conversations;

    @Override
    public Object getParsedResult() {
        return getConversations();
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    @Override
    protected void parseData(String body) throws JSONException {
        NeoLog.debug("msgdebug", "conversationsParseData" + body);
        JSONArray array = new JSONArray(body);
        int length = array.length();
        // conversations is replaced on every parseData call, so an empty array yields an empty
        // list, not null.
        conversations = new ArrayList<Conversation>(length);
        for (int i = 0; i < length && length > 0; i++) {
            JSONObject obj = array.getJSONObject(i);
            Conversation conv = new Conversation();
            if (obj.has("sessionId")) {
                NeoLog.debug("msgdebug", "sessionId" + i);
                conv.setSessionId(obj.getInt("sessionId"));
            }
            if (obj.has("maxMsgId")) {
                conv.setMaxMsgId(obj.getInt("maxMsgId"));
            }
            if (obj.has("obtainMsgId")) {
                conv.setLastSyncState(obj.getInt("obtainMsgId"));
            }
            if (obj.has("unreadMsgCount")) {
                conv.setUnreadCount(obj.getInt("unreadMsgCount"));
            }
            if (obj.has("msgDigest")) {
                // msgDigest arrives as a string holding JSON, so it is read with getString and
                // parsed a second time. An invalid digest throws JSONException and aborts the
                // whole list.
                String json = obj.getString("msgDigest");
                NeoLog.debug("msgdebug", "msgDigest" + json);
                JSONObject msgDigestObj = new JSONObject(json);

                if (msgDigestObj.has("sender")) {
                    UserParser userParser = new UserParser();
                    userParser.parseData(msgDigestObj.getString("sender"));
                    User user = userParser.getUser();
                    conv.setTalker(user);
                    NeoLog.debug("msgdebug", "user" + user.toString());
                }
                if (msgDigestObj.has("content_link")) {
                    conv.setSnippet(EmojiUtils.decodeEmoji(msgDigestObj.getString("content_link")));
                }
                // msgId from the digest overrides any maxMsgId set above, because it is applied
                // later. It is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException.
                if (msgDigestObj.has("msgId")) {
                    conv.setMaxMsgId(Integer.parseInt(msgDigestObj.getString("msgId")));
                }
                if (msgDigestObj.has("sendTime")) {
                    java.util.Date dt = null;

                    // sendTime is parsed in the default time zone as year-month-day
                    // hour:minute:second. An unparseable value is printed and leaves the date
                    // unset.
                    SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        dt = sfd.parse(msgDigestObj.getString("sendTime"));
                        conv.setDate(dt.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
            NeoLog.debug("msgdebug", "conversation" + conv.toString());
            conversations.add(conv);
        }
    }

}
