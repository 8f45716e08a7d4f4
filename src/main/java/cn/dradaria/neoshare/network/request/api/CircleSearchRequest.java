/*
 * Searches circles for query q with optional paging and returns the matching CircleItem list. Its
 * parameters are signed the same way as in the other search requests.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.CircleListParser;

import java.util.ArrayList;
import java.util.List;

public class CircleSearchRequest extends SearchBaseRequest<List<CircleItem>> {
	public CircleSearchRequest(String q, int from, int size,
			ResultCallback<List<CircleItem>> callback) {
		// The base constructor leaves out a from or size of zero or less.
		super(0, ApiUrls.circleModuleUrl(), q, from, size,
				callback);

		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<CircleItem> parseCircleItems(String response) {
		super.parseResponse(response);
		List<CircleItem> circles;
		// The base parse above sets both flags. On any error the caller gets an empty list rather
		// than null, so a reply whose error type is "sensitive_error" yields zero circles.
		if(!hasError && !hasSensitiveError){
			CircleListParser parser = new CircleListParser();
			parser.onRawResponse(response);
			circles = parser.getCircleItems();
		}else{
			circles = new ArrayList<CircleItem>();
		}
		return circles;
	}

	@Override
	protected List<CircleItem> parseResponse(String response) {
		return parseCircleItems(response);
	}
}
