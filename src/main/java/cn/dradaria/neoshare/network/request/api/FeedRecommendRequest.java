/*
 * Fetches recommended photo feeds as a list of Feed. It uses the same signed parameter setup as
 * the other recommend requests, with "StartRecommend" as the query.
 */
package cn.dradaria.neoshare.network.request.api;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser3.FeedListParser;

import java.util.List;

public class FeedRecommendRequest extends SearchBaseRequest<List<Feed>> {
	public FeedRecommendRequest(ResultCallback<List<Feed>> callback) {
		super(0, ApiUrls.photoRecommendUrl(),
				"StartRecommend", -1, -1, callback);
		String signatureString = buildEncodedParams();
		addParam("signature", sign(signatureString));
		setParameters();
	}

	protected List<Feed> parseFeeds(String response) {
		super.parseResponse(response);
		// Each feed is parsed with the NEWS remark name. Unlike FeedSearchRequest, no error check
		// guards this step.
		FeedListParser parser = new FeedListParser(Feed.Remark.NEWS.name());
		parser.onRawResponse(response);
		return parser.getFeeds();
	}

	@Override
	protected List<Feed> parseResponse(String response) {
		return parseFeeds(response);
	}
}
