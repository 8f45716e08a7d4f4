/*
 * Reads the size field of a JSON object as a long, and getParsedResult boxes it to a Long. A
 * missing key or bad JSON leaves the previous value, which is 0 before any successful read.
 */
package cn.dradaria.neoshare.service.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSizeParser extends JsonBaseParser {
    private long size;

    @Override
    public Object getParsedResult() {
        return size;
    }

    @Override
    public void parseData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("size")) {
                size = json.getLong("size");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
