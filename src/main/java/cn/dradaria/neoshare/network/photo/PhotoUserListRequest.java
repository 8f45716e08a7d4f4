/*
 * Loads one page of the users linked to a photo from the favourite-user endpoint. The stored token
 * id, the photo id and the paging values are sent, and UserListParser turns the reply into a
 * List<User>.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.parser.UserListParser;

import java.util.List;

public class PhotoUserListRequest extends ParamsRequest<List<User>> {
    public PhotoUserListRequest(String photoId, int pageIndex, int pageSize, ResultCallback<List<User>> callback) {
        super(ApiUrls.favoriteUserUrl(), callback);
        setTokenId(AccountPrefs.getAppTokenId(XApplication.getContext()));

        addStringParam("photo_id", photoId);
        // Paging goes out as int parameters, whereas CommentListRequest converts its paging to
        // strings.
        addIntParam("page_index", pageIndex);
        addIntParam("page_size", pageSize);
        applyParams();
    }

    @Override
    protected ResultParser<List<User>> createParser() {
        return new UserListParser();
    }
}
