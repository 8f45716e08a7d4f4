/*
 * Reads a circle message response envelope, sets the result or error state from its code, and
 * turns the data array into CircleMessage objects collected in a MessageListData. onRawResponse
 * creates the list, records the status and then calls parseData, which appends to that list.
 * parseData therefore depends on onRawResponse having run first.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.network.request.NetworkJsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleMessageListParser2 extends NetworkJsonParser {
    private MessageListData<CircleMessage> messages;

    @Override
    public Object getParsedResult() {
        return getMessages();
    }

    @Override
    public void onRawResponse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // Without a code key nothing is set, and messages keeps its previous value.
            if (json.has("code")) {

                messages = new MessageListData<CircleMessage>();
                String code = json.getString("code");
                if ("0".equals(code)) {
                    setResultCode(1);
                    // On success the cursor is the literal "1"; on failure it holds the error
                    // code. A missing has_next_page defaults to -1 and gives false, and only 0
                    // gives true.
                    messages.setCursor(String.valueOf(1));
                    // has next page
                    messages.setHasNextPage(json.optInt("has_next_page", -1) == 0 ? true : false);
                } else {
                    setErrorCode(code);
                    setMessage(json.optString("message"));
                    messages.setCursor(code);
                }
                // data is parsed for error codes too, so an error response can still yield
                // messages.
                if (json.has("data")) {
                    data = json.getString("data");
                    parseData(data);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseData(String data) throws JSONException {
        // Errors are swallowed here, so a bad element stops the loop and keeps the messages added
        // before it.
        try {
            JSONArray json = new JSONArray(data);
            int length = json.length();

            for (int i = 0; i < length; i++) {
                JSONObject v = json.getJSONObject(i);
                CircleMessage m = new CircleMessage(
                        NeoMessage.MessageType.NEO_CIRCLE);
                m.parse(v);
                messages.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MessageListData<CircleMessage> getMessages() {
        return messages;
    }
}
