/*
 * Fetches recommended circles as a list of CircleItem. It signs the base search parameters, using
 * "StartRecommend" as the query and no paging.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.CircleListParser;

import java.util.List;

public class CircleRecommendRequest extends SearchBaseRequest<List<CircleItem>> {
	public CircleRecommendRequest(ResultCallback<List<CircleItem>> callback) {
		super(0, ApiUrls.circleRecommendUrl(),
				"StartRecommend", -1, -1, callback);
		// The signature covers every parameter added so far. It is therefore computed before being
		// added itself, and before setParameters hands the map to the request.
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<CircleItem> parseCircleItems(String response) {
		// This call only updates hasError and searchVersion, and its null result is dropped. The
		// circle parser runs even if an error was flagged.
		super.parseResponse(response);
		CircleListParser parser = new CircleListParser();
		parser.onRawResponse(response);
		return parser.getCircleItems();
	}

	@Override
	protected List<CircleItem> parseResponse(String response) {
		return parseCircleItems(response);
	}
}
