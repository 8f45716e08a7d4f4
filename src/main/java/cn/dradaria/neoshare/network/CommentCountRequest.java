/*
 * Asks the server for a count by comment id and reduces the reply to an Integer.
 */
package cn.dradaria.neoshare.network;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class CommentCountRequest extends ApiRequest {
    private final static String commentCountUrl = ApiUrls.albumReportCommentUrl();

    @Override
    protected Object parseResponse(String response) {
        return parseCount(response);
    }

    public CommentCountRequest(int commentId, ResultCallback<Integer> callback) {
        super(commentCountUrl, callback);

        final RequestParams params = new RequestParams();
        params.put("comment_id", commentId);

        setParams(params);
    }

    /**
     * Returns 0 when the error code is 1, the data parsed as an int when data is present, and -1
     * when data is null. For example, data "12" gives 12. A data string that is not numeric makes
     * Integer.valueOf throw NumberFormatException.
     */
    protected Integer parseCount(String response) {
        final int errorCount = -1;
        final JsonBaseParser parser = new JsonBaseParser();
        parser.onRawResponse(response);
        if (parser.getErrorCode() == 1) {
            return 0;
        }

        final String count = parser.getData();
        if (count != null) {
            return Integer.valueOf(count);
        }

        return errorCount;
    }
}
