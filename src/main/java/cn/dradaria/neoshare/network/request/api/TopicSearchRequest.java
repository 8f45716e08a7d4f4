/*
 * Searches topics for query q with optional paging and returns the matching CircleTopic list. It
 * falls back to an empty list when the base parse saw an error.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.SearchTopicParser;

import java.util.ArrayList;
import java.util.List;

public class TopicSearchRequest extends SearchBaseRequest<List<CircleTopic>> {
	public TopicSearchRequest(String q, int from, int size,
			ResultCallback<List<CircleTopic>> callback) {
		super(0, ApiUrls.subjectModuleUrl(), q, from, size,
				callback);
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<CircleTopic> parseTopics(String response) {
		super.parseResponse(response);
		List<CircleTopic> topics;
		// A sensitive_error reply always sets hasError too, so hasError alone decides this branch.
		if(!hasError && !hasSensitiveError){
			SearchTopicParser parser = new SearchTopicParser();
			parser.onRawResponse(response);
			topics = parser.getTopics();
			
		}else{
			topics = new ArrayList<CircleTopic>();
		}
		return topics;
	}

	@Override
	protected List<CircleTopic> parseResponse(String response) {
		return parseTopics(response);
	}
}
