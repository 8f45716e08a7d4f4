/*
 * Turns a JSON array of circle messages into a list of CircleMessage objects. Each one is created
 * with the NEO_CIRCLE type and filled from its array element.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.network.request.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleMessageListParser extends ResponseParser {

    private List<CircleMessage> messages;

    public CircleMessageListParser() {
        // The list is created once and never cleared. Parsing twice with the same parser appends
        // the second batch after the first.
        messages = new ArrayList<CircleMessage>();
    }

    @Override
    public Object getParsedResult() {

        return getMessages();
    }

    @Override
    protected void parseData(String data) throws JSONException {

        final JSONArray jsonArray = new JSONArray(data);

        final int length = jsonArray.length();

        for (int i = 0; i < length; i++) {
            // getJSONObject throws if an element is not an object, which ends parsing with the
            // earlier messages already added.
            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            final CircleMessage message = new CircleMessage(
                    NeoMessage.MessageType.NEO_CIRCLE);
            message.parse(jsonObject);
            messages.add(message);
        }
    }

    public List<CircleMessage> getMessages() {
        return messages;
    }

}
