/*
 * Fetches recommended tags as a list of NeoLabel using the shared signed search parameters. The
 * query is "StartRecommend", and from and size are omitted.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.SearchLabelParser;

import java.util.List;

public class LabelRecommendRequest extends SearchBaseRequest<List<NeoLabel>> {
	public LabelRecommendRequest(ResultCallback<List<NeoLabel>> callback) {
		super(0, ApiUrls.tagRecommendUrl(),
				"StartRecommend", -1, -1, callback);
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<NeoLabel> parseLabels(String response) {
		// The null result of this call is ignored; only the flags and searchVersion it sets
		// matter. Those flags do not stop the label parser from running.
		super.parseResponse(response);
		SearchLabelParser parser = new SearchLabelParser();
		parser.onRawResponse(response);
		return parser.getLabels();
	}

	@Override
	protected List<NeoLabel> parseResponse(String response) {
		return parseLabels(response);
	}
}
