package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.network.contest.ContestDetailParser;
import cn.dradaria.neoshare.service.callback.ParsedResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a contest detail request, read by {@link ContestDetailParser}: status 1 with the
 * contest in {@link #detail}, else the server's error code.
 */
public class ContestDetailResponse {

    public ContestDetail detail;

    private int status;
    private String errorCode;

    public void parse(String response) {
        ContestDetailParser parser = new ContestDetailParser();
        parser.onRawResponse(response);
        status = parser.getErrorCode();
        errorCode = parser.getMessage();
        if (parser.getContest() != null) {
            String awardsLink = null;
            try {
                awardsLink = new JSONObject(parser.getData()).optString("awards_link", null);
            } catch (JSONException e) {
                // the parser read the same data: it is an object
            }
            detail = new ContestDetail(parser.getContest(), awardsLink);
        }
    }

    public int getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ParsedResult getResult() {
        return new ParsedResult(this);
    }
}
