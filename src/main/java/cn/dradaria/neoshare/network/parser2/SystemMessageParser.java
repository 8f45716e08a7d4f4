/*
 * Parses a system_message JSON array into SystemMessage objects. parseData turns each entry's
 * content object back into a string and passes it to parseSystemMessage. That method asks
 * MessageFactory for an instance by sub_type and leaderboard_type, copies the common fields, and
 * attaches a BreathingInfo when breathing_icon is present. Entries without content, without
 * sub_type, or with a sub_type the factory rejects are skipped.
 */
package cn.dradaria.neoshare.network.parser2;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.model.BreathingInfo;
import cn.dradaria.neoshare.message.model.MessageFactory;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class SystemMessageParser extends JsonBaseParser {
    private List<SystemMessage> systemMessages;

    @Override
    public Object getParsedResult() {
        return getSystemMessages();
    }

    public List<SystemMessage> getSystemMessages() {
        return systemMessages;
    }

    @Override
    public void parseData(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // Without a system_message key the list stays null rather than empty.
        if (json.has("system_message")) {
            systemMessages = new ArrayList<SystemMessage>();
            JSONArray array = json.getJSONArray("system_message");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.has("content")) {
                    JSONObject object = obj.getJSONObject("content");
                    // getJSONObject returns a JSONObject, so the instanceof test holds and the
                    // JSONObjectInstrumentation.toString branch is the one taken.
                    SystemMessage msg = parseSystemMessage(!(object instanceof JSONObject) ? object.toString() : JSONObjectInstrumentation.toString(object));
                    if (msg != null) {
                        systemMessages.add(msg);
                    }
                }
            }
        }
    }

    public SystemMessage parseSystemMessage(String body) throws JSONException {
        SystemMessage result = null;
        SystemMessage sysMessage = null;
        try {
            JSONObject object = new JSONObject(body);
            if (!object.has("sub_type")) {
                return result;
            }
            int subType = object.getInt("sub_type");
            // A null from the factory means this sub_type gets no message, and the entry is
            // dropped.
            sysMessage = MessageFactory.createHandler(subType, object.optInt("leaderboard_type"));
            if (sysMessage == null) {
                return result;
            }
            sysMessage.setSubType(subType);
            sysMessage.setMsgId(object.optString("msg_id"));
            sysMessage.setText(object.optString("text"));
            sysMessage.setTime(object.optString("time"));
            // The full content string is kept on the message alongside the extracted fields.
            sysMessage.setRawJson(body);
            if (object.has("breathing_icon")) {
                String iconJson = object.getString("breathing_icon");
                BreathingInfo info = new BreathingInfo();
                info.parse(iconJson);
                info.setType(sysMessage.getSubType());
                if (object.has("msg_digest")) {
                    info.setMsgdigest(object.getString("msg_digest"));
                }
                if (object.has("object_id")) {
                    info.setObjectId(object.getString("object_id"));
                }
                // When the icon JSON gives no message, type 4 falls back to a localized string and
                // every other type gets an empty string.
                if (info.getIconMsg() == null) {
                    info.setIconMsg(getFallbackIconMsg(info.getType()));
                }
                sysMessage.setBreathingInfo(info);
            }
            result = sysMessage;
        } catch (JSONException e) {
            NeoLog.error("msgdebug", "JSONException e " + e.getMessage());
            e.printStackTrace();
            // keep the partly filled message
            result = sysMessage;
        }
        if (result != null) {
            // Every returned message is stamped with the stored app uid, parsed as an int. A
            // missing or non-numeric uid throws NumberFormatException out of this method.
            result.setAppUid(Integer.parseInt(AccountPrefs.getAppUid(XApplication.getContext())));
        }
        return result;
    }

    private String getFallbackIconMsg(int type) {
        String fallback="";
        if(type == 4){
            fallback = XApplication.getContext().getString(R.string.fancy_new_activity);
        }
        return fallback;
    }

}
