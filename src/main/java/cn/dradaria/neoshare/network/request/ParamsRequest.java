/*
 * Base for requests whose subclasses add parameters through typed helpers that drop invalid values
 * and that parse replies with a parser from createParser. Parameters build up in a private
 * RequestParams and are set on the request only when applyParams is called.
 */
package cn.dradaria.neoshare.network.request;

import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.MentionJsonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

public abstract class ParamsRequest<T> extends ApiRequest<T> {

    private static final String TAG = "ParamsRequest";
    private RequestParams params;

    public ParamsRequest(String url, ResultCallback<T> callback) {
        super(url, callback);
        params = new RequestParams();
    }

    /**
     * Invalid values are logged and dropped, so the key is not added at all.
     */
    protected void addStringParam(String key, String value) {
        if (isValidStringParam(key, value)) {
            params.put(key, value);
        } else {
            NeoLog.info(TAG, "invalidate param key: " + key + " value: " + value);
        }
    }

    protected void addLongParam(String key, long value) {
        if (isValidLongParam(key, value)) {
            params.put(key, value);
        } else {
            NeoLog.info(TAG, "invalidate param key: " + key + " value: " + value);
        }
    }

    protected void addIntParam(String key, int value) {
        if (isValidIntParam(key, value)) {
            params.put(key, value);
        } else {
            NeoLog.info(TAG, "invalidate param key: " + key + " value: " + value);
        }
    }

    /**
     * Must be called after the add calls for the collected values to be set on the request.
     */
    protected void applyParams() {
        setParams(params);
    }

    protected void setPageSize(int count) {
        addIntParam("page_size", count);
    }

    protected void setSinceTime(long time) {
        addLongParam("since_time", time);
    }

    protected void setTokenId(String tokenId) {
        addStringParam("token_id", tokenId);
    }

    /**
     * Zero and negative values fail, so setPageSize(0) sends no page_size and setSinceTime(-1)
     * sends no since_time.
     */
    protected boolean isValidIntParam(String key, int value) {
        return value > 0;
    }

    protected boolean isValidStringParam(String key, String value) {

        return !MentionJsonUtils.isEmpty(value);
    }

    protected boolean isValidLongParam(String key, long value) {
        return value > 0;
    }

    /**
     * Returns null by default, which makes parseResponse yield null; subclasses supply a parser.
     */
    protected ResultParser<T> createParser() {
        return null;
    }

    @Override
    protected T parseResponse(String response) {
        ResultParser<T> parser = createParser();
        T result = null;
        // A missing parser or an empty reply gives null without parsing; a new parser is created
        // for each response.
        if (parser != null && !MentionJsonUtils.isEmpty(response)) {
            parser.onRawResponse(response);
            result = parser.getParsedResult();
        }
        return result;
    }
}
