/*
 * Parses a JSON array of feedback items into Feedback objects. It wraps them, together with the
 * base parser's result code, in an ApiResponse. parseData builds that result, and getResult or
 * getParsedResult read it afterwards.
 */
package cn.dradaria.neoshare.network.feedback.parser;

import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.Feedback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackListParser extends JsonBaseParser {

    /**
     * Stays null until a call to parseData completes.
     */
    private ApiResponse<List<Feedback>> result;

    @Override
    public Object getParsedResult() {
        return getResult();
    }

    public ApiResponse<List<Feedback>> getResult() {
        return result;
    }

    @Override
    protected void parseData(String response) throws JSONException {
        // Base parsing runs before the array is read, and getResultCode is only read after both
        // have run.
        super.parseData(response);
        // The whole response must be a JSON array; anything else makes the JSONArray constructor
        // throw JSONException, and result is not assigned.
        JSONArray jsonArray = new JSONArray(response);
        List<Feedback> feedbacks = new ArrayList<Feedback>();
        final int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            // getJSONObject throws if an element is not an object, which aborts the whole list
            // instead of skipping that item.
            feedbacks.add(parseFeedback(jsonArray.getJSONObject(i)));
        }
        result = ApiResponse.of(getResultCode(), feedbacks);
    }

    /**
     * Maps "type" into content, "title" into contact info, "sub_title" into image URLs, and
     * is_show_time == 1 into the authentication flag. optString gives "" and optInt gives 0 for a
     * missing key, so a missing is_show_time yields false.
     */
    private Feedback parseFeedback(JSONObject item) {
        Feedback feedback = new Feedback();
        feedback.setContent(item.optString("type"));
        feedback.setContactInfo(item.optString("title"));
        feedback.setImgUrls(item.optString("sub_title"));
        feedback.setAuthentication(item.optInt("is_show_time") == 1);
        return feedback;
    }
}
