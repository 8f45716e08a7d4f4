/*
 * Searches photo feeds for query q with optional paging. It returns the parsed Feed list, or an
 * empty list when the reply carried an error.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.FeedListParser;

import java.util.ArrayList;
import java.util.List;

public class FeedSearchRequest extends SearchBaseRequest<List<Feed>> {
	public FeedSearchRequest(String q, int from, int size,
			ResultCallback<List<Feed>> callback) {
		super(0, ApiUrls.photoModuleUrl(), q, from, size,
				callback);

		// Signing must come after the base constructor has filled in every parameter and before
		// setParameters. That way the signature is computed over, and sent with, the same map.
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<Feed> parseFeeds(String response) {
		super.parseResponse(response);
		List<Feed> feeds;
		if(!hasError && !hasSensitiveError){
			FeedListParser parser = new FeedListParser(Feed.Remark.NEWS.name());
			parser.onRawResponse(response);
			feeds = parser.getFeeds();
		}else{
			feeds = new ArrayList<Feed>();
		}
		return feeds;
	}

	@Override
	protected List<Feed> parseResponse(String response) {
		return parseFeeds(response);
	}
}
