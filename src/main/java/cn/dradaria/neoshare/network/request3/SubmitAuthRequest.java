/*
 * Submits a new certificate application to authenticateAddUrl, copying each shown
 * CertificateApplyInfo field into a request parameter. ResultWrapperParser turns the reply into an
 * ApiResponse with no payload. The parameter keys and their order match ResubmitAuthRequest
 * exactly; only the URL differs.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;
import cn.dradaria.neoshare.profile.model.CertificateApplyInfo;

public class SubmitAuthRequest extends ParamsRequest<ApiResponse<Void>> {
    public SubmitAuthRequest(CertificateApplyInfo info, ResultCallback<ApiResponse<Void>> callback) {
        super(ApiUrls.authenticateAddUrl, callback);
        // info must not be null, since its fields are dereferenced here; each value is read once,
        // when the request is built.
        addStringParam("realName", info.realName);
        addStringParam("phoneNumber", info.phoneNumber);
        // credentialsType is sent as an int parameter; the other identity fields are sent as
        // strings.
        addIntParam("credentialsType", info.credentialsType);
        addStringParam("credentialsNumber", info.credentialsNumber);
        addStringParam("authenticateData", info.authenticateData);
        addStringParam("authentication", info.authentication);
        addStringParam("credentialsPhoto", info.credentialsPhoto);
        addStringParam("proveDataPhotos", info.proveDataPhotos);
        // The saleAuthorization field is sent under the key isSale.
        addIntParam("isSale", info.saleAuthorization);
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<Void>> createParser() {
        return new ResultWrapperParser();
    }
}
