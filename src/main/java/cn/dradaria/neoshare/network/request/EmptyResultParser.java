/*
 * Parses a standard JSON reply only for the code handling done by its base class and always yields
 * null as the result.
 */
package cn.dradaria.neoshare.network.request;

import org.json.JSONException;

public class EmptyResultParser extends JsonBaseParser<Void> {

    @Override
    public Void getParsedResult() {
        return getEmptyResult();
    }

    @Override
    protected void parseData(String data) throws JSONException {
        super.parseData(data);
    }

    public Void getEmptyResult() {
        return null;
    }
}
