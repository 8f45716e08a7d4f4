/*
 * Turns one JSON message into a NeoMessage. MessageFactory picks the subclass from the integer
 * type field, the message fills itself from the object, and invalid system messages are dropped.
 * The result stays in the protected message field, which subclasses such as the count parser also
 * set.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.message.model.MessageFactory;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.SystemMessage2;

import org.json.JSONException;
import org.json.JSONObject;

public class NeoMessageParser extends JsonBaseParser {

    protected NeoMessage message;

    @Override
    public Object getParsedResult() {
        return parseMessage();
    }

    public NeoMessage parseMessage() {
        return message;
    }

    @Override
    public void parseData(String data) {
        LogUtil2.logInfoTag("NeoMessageParser", "NeoMessageParser:" + data);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);

            // Without a type key, the field keeps its earlier value. If the factory returns null
            // for the type, the field becomes null.
            if (jsonObject.has("type")) {

                message = MessageFactory.createMessage(jsonObject
                        .getInt("type"));

                if (message != null) {
                    message.parse(jsonObject);

                    // Invalid system messages are discarded
                    if (message.isSystemMessage()) {
                        // The cast relies on every message that reports isSystemMessage being a
                        // SystemMessage2.
                        SystemMessage2 sysMsg = (SystemMessage2) message;
                        if (!sysMsg.isValid())
                            message = null;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
