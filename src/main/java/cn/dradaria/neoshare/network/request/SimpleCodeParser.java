/*
 * Reduces a standard reply to a single code string.
 */
package cn.dradaria.neoshare.network.request;

import org.json.JSONException;

public class SimpleCodeParser extends JsonBaseParser<String> {

    @Override
    public String getParsedResult() {
        return getCodeOrError();
    }

    /**
     * Gives "1" on success, otherwise the server's code, which is null if the reply had no code
     * key or did not parse.
     */
    public String getCodeOrError() {
        return (getResultCode() == 1) ? "1" : getErrorCode();
    }

    @Override
    protected void parseData(String data) throws JSONException {
        super.parseData(data);
    }
}
