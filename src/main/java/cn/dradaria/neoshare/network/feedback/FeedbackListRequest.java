/*
 * Fetches the list of feedback types and sends no parameters of its own. Parsing is left to
 * ParamsRequest through the FeedbackListParser from createParser, which yields an ApiResponse
 * holding the result code and the list.
 */
package cn.dradaria.neoshare.network.feedback;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feedback.parser.FeedbackListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.Feedback;

import java.util.List;

public class FeedbackListRequest extends ParamsRequest<ApiResponse<List<Feedback>>> {

    public FeedbackListRequest(ResultCallback<ApiResponse<List<Feedback>>> responseCallback) {
        super(ApiUrls.feedbackTypesUrl, responseCallback);
        // applyParams is called even with nothing added, as every ParamsRequest constructor in
        // these files does.
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<List<Feedback>>> createParser() {
        return new FeedbackListParser();
    }
}
