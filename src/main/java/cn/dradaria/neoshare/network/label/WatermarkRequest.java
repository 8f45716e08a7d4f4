/*
 * Sends the app token and a watermark_state int to the authentication URL and turns the reply into
 * an ApiResponse carrying a FileRecord. It overrides parseResponse instead of supplying a
 * ResultParser. The raw reply goes to SenderAuthParser, and its error code, message and parsed
 * result are repackaged.
 */
package cn.dradaria.neoshare.network.label;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.service.parser.SenderAuthParser;
import cn.dradaria.neoshare.share.model.FileRecord;

public class WatermarkRequest extends ParamsRequest {

    public WatermarkRequest(int state,
            ResultCallback<ApiResponse<FileRecord>> callback) {
        super(ApiUrls.authenticationUrl(), callback);
        final String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        addStringParam("token_id", tokenId);
        addIntParam("watermark_state", state);
        applyParams();
    }

    @Override
    protected Object parseResponse(String response) {
        return parse(response);
    }
    
    protected ApiResponse<FileRecord> parse(String responseString) {
        SenderAuthParser parser = new SenderAuthParser();
        parser.onRawResponse(responseString);
        // The parsed result is cast to FileRecord, the type the callback's ApiResponse expects.
        return ApiResponse.of(parser.getErrorCode(),
                parser.getMessage(), (FileRecord)parser.getParsedResult());
    }

}
