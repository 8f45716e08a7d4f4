/*
 * Sends a reason string to authenticateDeleteUrl, and ResultWrapperParser turns the reply into an
 * ApiResponse with no payload.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;

public class ReportRequest extends ParamsRequest<ApiResponse<Void>> {

    public ReportRequest(String reason, ResultCallback<ApiResponse<Void>> callback) {
        super(ApiUrls.authenticateDeleteUrl, callback);
        // The reason is passed on unchanged, with no check for null or empty text.
        addStringParam("reason", reason);
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<Void>> createParser() {
        return new ResultWrapperParser();
    }
}
