/*
 * Requests certificate information from authenticateGetUrl for the signed-in account. It sends the
 * app uid stored in AccountPrefs as user_id, and CertificateInfoParser turns the reply into a
 * CertificateInfo.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.CertificateInfoParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.CertificateInfo;

public class CertificateInfoRequest extends ParamsRequest<CertificateInfo> {

    public CertificateInfoRequest(ResultCallback<CertificateInfo> callback) {
        super(ApiUrls.authenticateGetUrl, callback);
        // The uid is read from the application context when the request is built, so it reflects
        // the account current at that moment.
        addStringParam("user_id", AccountPrefs.getAppUid(XApplication.getContext()));
        applyParams();
    }

    @Override
    protected ResultParser<CertificateInfo> createParser() {
        return new CertificateInfoParser();
    }
}
