/*
 * Searches tags for query q with optional paging. It returns the matching NeoLabel list, or an
 * empty list when the reply reported an error.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.SearchLabelParser;

import java.util.ArrayList;
import java.util.List;

public class LabelSearchRequest extends SearchBaseRequest<List<NeoLabel>> {
	public LabelSearchRequest(String q, int from, int size,
			ResultCallback<List<NeoLabel>> callback) {
		super(0, ApiUrls.tagModuleUrl(), q, from, size,
				callback);

		// The signed string is built from the parameters as they stand now. Any parameter added
		// after this line is sent but not covered by the signature.
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<NeoLabel> parseLabels(String response) {
		super.parseResponse(response);
		List<NeoLabel> labels;
		if(!hasError && !hasSensitiveError){
			SearchLabelParser parser = new SearchLabelParser();
			parser.onRawResponse(response);
			labels = parser.getLabels();
		}else{
			labels = new ArrayList<NeoLabel>();
		}
		return labels;
	}

	@Override
	protected List<NeoLabel> parseResponse(String response) {
		return parseLabels(response);
	}
}
