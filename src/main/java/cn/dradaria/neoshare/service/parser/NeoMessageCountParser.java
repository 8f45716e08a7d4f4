/*
 * Reads only the updatenumber count from a JSON object into a NoopMessage typed NEO_FEED_COUNT,
 * which the inherited getParsedResult returns. Without that key, the message field is left as it
 * was.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.NoopMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NeoMessageCountParser extends NeoMessageParser {

    @Override
    public void parseData(String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);

            if (jsonObject.has("updatenumber")) {
                message = new NoopMessage(NeoMessage.MessageType.NEO_FEED_COUNT);
                message.setMessageCount(jsonObject.getInt("updatenumber"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
