/*
 * Keeps the response text unparsed and returns it unchanged from getParsedResult.
 */
package cn.dradaria.neoshare.service.parser;

import org.json.JSONException;

public class RawStringParser extends JsonBaseParser {

    String value;

    @Override
    public void parseData(String data) throws JSONException {
        value = data;
    }

    @Override
    public Object getParsedResult() {

        return value;
    }

}
