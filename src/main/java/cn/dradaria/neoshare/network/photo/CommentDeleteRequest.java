/*
 * Deletes a comment. The stored app token id, the comment id and the photo owner's id go out as
 * form fields, and ResultWrapperParser reports the outcome as an ApiResponse<Void>.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;

public class CommentDeleteRequest extends ParamsRequest<ApiResponse<Void>> {
    public CommentDeleteRequest(String commentId, String photoUserId, ResultCallback<ApiResponse<Void>> callback) {
        super(ApiUrls.deleteCommentUrl(), callback);

        // Unlike the other ParamsRequest subclasses here, it fills a RequestParams and calls
        // setParams instead of addStringParam and applyParams. The token goes out as a "token_id"
        // field.
        final RequestParams params = new RequestParams();
        final String appTokenId = AccountPrefs.getAppTokenId(XApplication.getContext());
        params.put("token_id", appTokenId);
        params.put("comment_id", commentId);
        params.put("photo_user_id", photoUserId);

        setParams(params);
    }

    @Override
    protected ResultParser<ApiResponse<Void>> createParser() {
        return new ResultWrapperParser();
    }
}
