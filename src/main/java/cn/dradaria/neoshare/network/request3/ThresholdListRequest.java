/*
 * Requests a page of posts from userMettlePostUrl with the stored token id, and TotalPhotosParser
 * turns the reply into a FeedList. The page size, the optional user, the optional threshold and
 * the total flag are all set before applyParams runs.
 */
package cn.dradaria.neoshare.network.request3;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.profile.TotalPhotosParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.profile.model.FeedList;

public class ThresholdListRequest extends ParamsRequest<FeedList> {

	public ThresholdListRequest(int pageSize, int destUserId,
			boolean includeTotal, int thresholdId,
			ResultCallback<FeedList> callback) {
		super(ApiUrls.userMettlePostUrl, callback);
		setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));
		// The page size goes through setPageSize instead of a page_size parameter as in the other
		// requests here.
		setPageSize(pageSize);

		// A destUserId of -1 leaves the parameter out.
		if (destUserId != -1) {
			addIntParam("dest_user_id", destUserId);
		}

		// The flag goes out as the text "true" or "false".
		addStringParam("is_include_total", String.valueOf(includeTotal));

		// A thresholdId of -1 leaves threshold_id out.
		if (thresholdId != -1) {
			addIntParam("threshold_id", thresholdId);
		}
		applyParams();
	}

	@Override
	protected ResultParser<FeedList> createParser() {
		return new TotalPhotosParser();
	}
}
