/*
 * Fetches a page of SimplePost items for the feed. The constructor reads the app token from
 * AccountPrefs and adds the caller's id, an optional since_id cursor and the page size.
 * SimplePostListParser turns the reply into the list handed to the callback.
 */
package cn.dradaria.neoshare.network.feed;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.SimplePostListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class FeedListRequest extends ParamsRequest<List<SimplePost>> {

    public FeedListRequest(String cellphoneID, String lastID, int numPerPage,
            ResultCallback<List<SimplePost>> callback) {
        super(ApiUrls.unauthPostsUrl(), callback);
        // The token comes from the application context at construction time, not from a
        // constructor argument.
        final String tokenId = AccountPrefs.getAppTokenId(XApplication
                .getContext());
        addStringParam("token_id", tokenId);
        addStringParam("user_id", cellphoneID);
        // TextUtils.isEmpty is true for both null and "", so a call without a last id sends no
        // since_id at all.
        if (!TextUtils.isEmpty(lastID)) {
            addStringParam("since_id", lastID);
        }
        // The int is sent as text, e.g. 20 becomes "20".
        addStringParam("page_size", String.valueOf(numPerPage));
        applyParams();
    }

    @Override
    protected ResultParser<List<SimplePost>> createParser() {
        return new SimplePostListParser();
    }

}
