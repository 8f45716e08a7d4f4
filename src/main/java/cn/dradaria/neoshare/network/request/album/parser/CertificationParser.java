/*
 * Parses responses whose data is a single integer into an ApiResponse<Integer>. On the way it
 * caches the certification URLs that appear at the top level of the raw JSON.
 */
package cn.dradaria.neoshare.network.request.album.parser;

import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationParser extends JsonBaseParser {

    /**
     * Null until an integer is parsed; getWrappedId fills it with an error response when parsing
     * did not set it.
     */
    private ApiResponse<Integer> wrappedId;

    @Override
    public Object getParsedResult() {
        return getWrappedId();
    }

    @Override
    public void onRawResponse(String response) {
        // The base handling runs first; the URL caching is only an extra step.
        super.onRawResponse(response);

        // Store the certification urls when the response carries them
        try {
            JSONObject data = new JSONObject(response);
            if (data.has("more_url")) {
                CommonUtils.saveCertificationUrl("key_certification_more", data.getString("more_url"));
            }
            if (data.has("bind_url")) {
                CommonUtils.saveCertificationUrl("key_certification_bind", data.getString("bind_url"));
            }
        } catch (JSONException e) {
            // if not json data, skip cache step
        }
    }

    @Override
    protected void parseData(String data) throws JSONException {

        int commentId;
        try {
            // data must be a plain integer string: "123" gives ApiResponse.of(resultCode, 123),
            // while "abc" throws NumberFormatException, which is logged, and wrappedId stays null.
            commentId = Integer.parseInt(data);

            wrappedId = ApiResponse.of(getResultCode(), commentId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public ApiResponse<Integer> getWrappedId() {
        // The fallback carries the error code and message instead of an id. It is stored, so later
        // calls return the same object.
        if (wrappedId == null) {
            wrappedId = ApiResponse.of(getErrorCode(), getMessage());
        }

        return wrappedId;
    }
}
