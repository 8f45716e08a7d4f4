/*
 * Requests circle categories with the stored token and no other params. CircleCategoryParser maps
 * the reply into a list of CircleSummary.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleSummary;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.circle.parser.CircleCategoryParser;

import java.util.List;

public class CircleListRequest2 extends ParamsRequest<List<CircleSummary>> {

	public CircleListRequest2(ResultCallback<List<CircleSummary>> listener) {
        super(ApiUrls.circleTypeFirstUrl(), listener);
		// The token comes from AccountPrefs at construction, so the request keeps whatever token
		// was stored when it was built.
		setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleSummary>> createParser() {
        return new CircleCategoryParser();
    }

}
