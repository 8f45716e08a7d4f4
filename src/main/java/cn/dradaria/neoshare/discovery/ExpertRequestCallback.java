package cn.dradaria.neoshare.discovery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.service.parser.ExpertInfoParser;
import cn.dradaria.neoshare.service.parser.ExpertReviewsParser;

/**
 * The experts' review home's one callback for its two requests: "expert_info" answers a page of
 * the experts, "experts_reviewed_works" a page of the works they reviewed. Each answer is parsed
 * here and handed to the screen's handler, which changes the lists on the main thread; a failed
 * request is handed on by its request type.
 */
class ExpertRequestCallback implements HttpCallback {

    private final ExpertReviewActivity activity;

    ExpertRequestCallback(ExpertReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(ResultType resultType, String requestType, String requestStr, String data,
            String errorCode) {
        Object result = resultType == ResultType.SUCCESS ? parse(requestType, data) : null;
        if (result == null) {
            activity.mHandler.obtainMessage(ExpertReviewHandler.REQUEST_FAILED, requestType).sendToTarget();
        } else if ("expert_info".equals(requestType)) {
            activity.mHandler.obtainMessage(ExpertReviewHandler.EXPERTS_LOADED, result).sendToTarget();
        } else {
            activity.mHandler.obtainMessage(ExpertReviewHandler.WORKS_LOADED, result).sendToTarget();
        }
    }

    /** The experts or the reviewed works of an answer, or null when it can't be read. */
    private static Object parse(String requestType, String data) {
        if ("expert_info".equals(requestType)) {
            try {
                JSONArray items = new JSONObject(data).getJSONArray("data");
                ArrayList<Expert> experts = new ArrayList<Expert>();
                for (int i = 0; i < items.length(); i++) {
                    experts.add(ExpertInfoParser.parseExpert(items.getJSONObject(i)));
                }
                return experts;
            } catch (JSONException e) {
                return null;
            }
        }
        ExpertReviewsParser parser = new ExpertReviewsParser();
        parser.parse(data);
        return parser.getReviews();
    }
}
