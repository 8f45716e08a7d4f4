/*
 * Wraps the codes a reply carries into an ApiResponse.
 */
package cn.dradaria.neoshare.network.request;

import cn.dradaria.neoshare.network.core.ApiResponse;

/**
 * 此类用于解析没有实际返回数据的服务器应答
 */

public class ResultWrapperParser extends JsonBaseParser<ApiResponse<Void>> {

    @Override
    public ApiResponse<Void> getParsedResult() {
        return getVoidResult();
    }

    /**
     * Built from what onRawResponse stored: result 1 with a null error code on success, or 0 with
     * the server's code on failure.
     */
    public ApiResponse<Void> getVoidResult() {
        return ApiResponse.of(getResultCode(), getErrorCode());
    }
}
