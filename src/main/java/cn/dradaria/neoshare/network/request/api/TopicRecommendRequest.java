/*
 * Fetches recommended topics as a list of CircleTopic. It uses the same signed search parameters,
 * with "StartRecommend" as the query and no paging.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.SearchTopicParser;

import java.util.List;

public class TopicRecommendRequest extends SearchBaseRequest<List<CircleTopic>> {
	public TopicRecommendRequest(ResultCallback<List<CircleTopic>> callback) {
		super(0, ApiUrls.subjectRecommendUrl(),
				"StartRecommend", -1, -1, callback);
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<CircleTopic> parseTopics(String response) {
		// This call sets only the error flags and searchVersion. The topic parser runs on the raw
		// reply regardless of them.
		super.parseResponse(response);
		SearchTopicParser parser = new SearchTopicParser();
		parser.onRawResponse(response);
		return parser.getTopics();
	}

	@Override
	protected List<CircleTopic> parseResponse(String response) {
		return parseTopics(response);
	}
}
