/*
 * Looks up one tag by name. The constructor reads the app token from AccountPrefs and sends it
 * with "tag_name" to the tag-detail URL. NeoLabelParser wraps the result as an ApiResponse holding
 * a single NeoLabel.
 */
package cn.dradaria.neoshare.network.label;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.label.parser.NeoLabelParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

public class LabelDetailRequest extends ParamsRequest<ApiResponse<NeoLabel>> {

    public LabelDetailRequest(String tag, ResultCallback<ApiResponse<NeoLabel>> callback) {
        super(ApiUrls.tagDetailUrl(), callback);
        // The token is read once at construction, so a request built earlier keeps whatever token
        // was stored then.
        final String tokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        setTokenId(tokenId);
        addStringParam("tag_name", tag);
        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<NeoLabel>> createParser() {
        return new NeoLabelParser();
    }
}
